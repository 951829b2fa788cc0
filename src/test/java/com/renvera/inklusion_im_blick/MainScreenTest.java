/*
 * Checks the main screen built from the bundled data under de/ in the external files folder. It
 * covers the exhibition texts, banner and media buttons, the ordered tour list, loads restarted
 * after a pause, and the error texts and toasts shown when data or media files are unreadable or
 * missing. start() builds MainActivity, idles the looper so the loads deliver their results, and
 * clears the services started during setup, so each test sees only the intents its own clicks
 * cause. Tests change the data files before calling start(), so the screen reads the changed
 * files.
 */
package com.renvera.inklusion_im_blick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvera.inklusion_im_blick.ui.activity.MainActivity;
import com.renvera.inklusion_im_blick.ui.activity.TourActivity;
import com.renvera.inklusion_im_blick.ui.activity.VideoViewActivity;
import com.renvera.inklusion_im_blick.ui.dialog.ShowImageDialog;
import com.renvera.inklusion_im_blick.util.AudioPlaybackService;
import com.renvera.inklusion_im_blick.util.FileUtility;
import com.renvera.inklusion_im_blick.util.SettingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(app).clearStartedServices();
        return activity;
    }

    private File data(String path) {
        return new File(app.getExternalFilesDir(null), "de/" + path);
    }

    private static JSONObject serialized(Intent intent) throws Exception {
        // Screens pass objects on as JSON in this extra, and parsing it lets tests check the type,
        // id and name.
        return new JSONObject(intent.getStringExtra("jsonPlaybackObjectWrapperSerialized"));
    }

    @Test
    public void exhibitionShowsItsTextsBannerAndMedia() throws Exception {
        MainActivity activity = start();

        assertEquals("Inklusion im Blick", text(activity, R.id.labelExhibitionName));
        assertEquals("Kunst für alle Sinne: sehen, hören, ertasten.", text(activity, R.id.labelExhibitionTeaser));
        LinearLayout description = activity.findViewById(R.id.layoutExhibitionDescription);
        // The exhibition description fills two child views, and the first holds the first
        // paragraph.
        assertEquals(2, description.getChildCount());
        assertEquals("Die Ausstellung zeigt Malerei, Skulptur und Installation.",
                ((TextView) description.getChildAt(0)).getText().toString());
        ImageButton audio = activity.findViewById(R.id.buttonAudioDescription);
        ImageButton signLanguage = activity.findViewById(R.id.buttonSignLanguage);
        assertEquals(R.drawable.a11y_audio_description_active, shadowOf(audio.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.a11y_sign_language_active, shadowOf(signLanguage.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.imageExhibitionBanner).performClick();
        idle();
        ShowImageDialog dialog = (ShowImageDialog) activity.getSupportFragmentManager().findFragmentByTag("ShowImageDialog");
        // A banner click opens ShowImageDialog with the banner file's absolute path in its
        // arguments.
        assertEquals(data("exhibition/1/banner.png").getAbsolutePath(), dialog.getArguments().getString("path"));

        audio.performClick();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(AudioPlaybackService.class.getName(), service.getComponent().getClassName());
        assertEquals("action.start_or_resume", service.getAction());
        assertEquals("exhibition", serialized(service).getString("type"));
        // A long click sends action.start instead of start_or_resume.
        audio.performLongClick();
        assertEquals("action.start", shadowOf(activity).getNextStartedService().getAction());

        signLanguage.performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        // The sign-language button opens VideoViewActivity with the serialized exhibition.
        assertEquals("Inklusion im Blick", serialized(video).getString("name"));
    }

    @Test
    public void toursAreListedByIdAndOpenTheTourScreen() throws Exception {
        // A copy of tour 2 saved with id 0 and a new name checks the order by id: three tours are
        // listed, and tour 1 moves to position 1.
        JSONObject extraTour = FileUtility.readJsonObjectFromFile(data("tour/2/data.json"));
        extraTour.put("id", 0).put("name", "Früher Rundgang");
        FileUtility.writeJsonObjectToFile(data("tour/0/data.json"), extraTour);
        MainActivity activity = start();

        ListView tours = activity.findViewById(R.id.listViewTours);
        assertEquals(3, tours.getAdapter().getCount());
        View row = tours.getAdapter().getView(1, null, tours);
        Spanned label = (Spanned) ((TextView) row.findViewById(R.id.label)).getText();
        assertEquals("Rundgang durch die Ausstellung\nDrei Werke in einer Stunde.", label.toString());
        // The row text is the name, a newline and the teaser. Only the name is bold, since the
        // span ends at the name's length, and one colour span is set.
        StyleSpan bold = label.getSpans(0, label.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("Rundgang durch die Ausstellung".length(), label.getSpanEnd(bold));
        assertEquals(1, label.getSpans(0, label.length(), ForegroundColorSpan.class).length);

        // Position 2 holds tour 2, because tours 0 and 1 come before it.
        tours.performItemClick(row, 2, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("tour", serialized(intent).getString("type"));
        assertEquals(2, serialized(intent).getInt("id"));
    }

    @Test
    public void loadsCancelledByAPauseStartAgainOnResume() {
        // Beacon auto scan is switched off in the settings before the tour screen is opened.
        SettingsManager.getInstance(app).setAutoScanForBeacons(false);
        List<Runnable> queued = new ArrayList<>();
        // Tasks are queued instead of run, so the pause happens while the loads are still pending.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().resume();
        // The queue holds both the loads the pause cancelled and the ones started again on resume.
        // Running all of them still fills the screen with the exhibition and 2 tours.
        queued.forEach(Runnable::run);
        idle();
        assertEquals("Inklusion im Blick", text(main.get(), R.id.labelExhibitionName));
        ListView tours = main.get().findViewById(R.id.listViewTours);
        assertEquals(2, tours.getAdapter().getCount());

        tours.performItemClick(null, 0, 0);
        ActivityController<TourActivity> tour = Robolectric.buildActivity(TourActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        tour.pause().resume();
        queued.forEach(Runnable::run);
        idle();
        // The tour screen recovers from a pause the same way and lists its 3 artworks.
        assertEquals(3, ((ListView) tour.get().findViewById(R.id.listViewArtwork)).getAdapter().getCount());
    }

    @Test
    public void unreadableDataShowsTheErrorsInstead() throws Exception {
        // An exhibition JSON holding only an id cannot be parsed. With the tour folder deleted,
        // the list shows its request-failed text.
        FileUtility.writeJsonObjectToFile(data("exhibition/1/data.json"), new JSONObject("{\"id\": 1}"));
        FileUtility.deleteFolder(data("tour"));
        MainActivity activity = start();

        assertEquals(app.getString(R.string.messageExhibitionParsingError), text(activity, R.id.labelExhibitionName));
        assertEquals(View.GONE, activity.findViewById(R.id.labelExhibitionTeaser).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonAudioDescription).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutExhibitionDescription).getVisibility());
        assertEquals(app.getString(R.string.tourListRequestFailed), text(activity, R.id.labelEmptyTourList));
    }

    @Test
    public void missingMediaFilesShowToasts() {
        for (String file : new String[]{"banner.png", "audio.ogg", "video.mp4"}) {
            // assertTrue on delete fails the test if a bundled file did not exist.
            assertTrue(data("exhibition/1/" + file).delete());
        }
        MainActivity activity = start();

        View banner = activity.findViewById(R.id.imageExhibitionBanner);
        assertEquals(View.GONE, banner.getVisibility());
        banner.performClick();
        assertEquals(app.getString(R.string.messageNoExhibitionBanner), ShadowToast.getTextOfLatestToast());
        ImageButton audio = activity.findViewById(R.id.buttonAudioDescription);
        assertEquals(R.drawable.a11y_audio_description_inactive, shadowOf(audio.getDrawable()).getCreatedFromResId());
        audio.performClick();
        assertEquals(app.getString(R.string.messageExhibitionHasNoAudioDescriptionURL), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.buttonSignLanguage).performClick();
        assertEquals(app.getString(R.string.messageExhibitionHasNoSignLanguageURL), ShadowToast.getTextOfLatestToast());
        // None of these clicks starts the playback service.
        assertEquals(null, shadowOf(activity).getNextStartedService());
    }
}
