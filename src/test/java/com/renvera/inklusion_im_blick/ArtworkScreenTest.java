/*
 * Checks the artwork screen against the bundled data. A complete artwork shows all its fields;
 * optional fields and missing media are hidden and answered with toasts; with no artwork in the
 * intent, the screen shows the error text or falls back to the selected artwork. open() builds the
 * activity with a serialized artwork in its intent, as the other screens pass it on. It then
 * clears the services started during setup, so each test sees only the ones its own taps start.
 */
package com.renvera.inklusion_im_blick;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.renvera.inklusion_im_blick.manager.ArtworkManager;
import com.renvera.inklusion_im_blick.ui.activity.ArtworkActivity;
import com.renvera.inklusion_im_blick.ui.activity.VideoViewActivity;
import com.renvera.inklusion_im_blick.ui.dialog.ShowImageDialog;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ArtworkScreenTest extends AppTest {

    private ArtworkActivity open(int id) throws Exception {
        Intent intent = new Intent(app, ArtworkActivity.class)
                .putExtra("jsonPlaybackObjectWrapperSerialized", serialized("artwork", id));
        ArtworkActivity activity = Robolectric.buildActivity(ArtworkActivity.class, intent).setup().get();
        // Without this, getNextStartedService could return an intent from setup instead of the one
        // a click caused.
        shadowOf(app).clearStartedServices();
        return activity;
    }

    private static int visibility(ArtworkActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void artworkShowsAllItsFields() throws Exception {
        ArtworkActivity activity = open(1);

        assertEquals("Sonnenblumen im Wind", text(activity, R.id.labelArtworkName));
        assertEquals("Künstler: Anna Beispiel", text(activity, R.id.labelArtistName));
        assertEquals("Gattung: Malerei", text(activity, R.id.labelArtworkGenre));
        assertEquals("Format: 120 x 80 cm", text(activity, R.id.labelArtworkFormat));
        assertEquals("Hinweis: Bitte nicht berühren.", text(activity, R.id.labelArtworkNote));
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.layoutArtworkDescription)).getChildCount());
        ImageButton signLanguage = activity.findViewById(R.id.buttonSignLanguage);
        // getCreatedFromResId tells which drawable resource the icon came from, here the active
        // variant for an artwork with sign language.
        assertEquals(R.drawable.a11y_sign_language_active, shadowOf(signLanguage.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.imageOfArtwork).performClick();
        // The image dialog is added by a fragment transaction, which runs only once the main
        // looper idles.
        idle();
        ShowImageDialog dialog = (ShowImageDialog) activity.getSupportFragmentManager().findFragmentByTag("ShowImageDialog");
        assertEquals("Sonnenblumen im Wind", dialog.getArguments().getString("name"));

        activity.findViewById(R.id.buttonAudioDescription).performClick();
        // The audio button starts the playback service with action.start_or_resume, and the
        // serialized artwork in the extra keeps id 1.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals("action.start_or_resume", service.getAction());
        assertEquals(1, new JSONObject(service.getStringExtra("jsonPlaybackObjectWrapperSerialized")).getInt("id"));
        signLanguage.performClick();
        assertEquals(VideoViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionalFieldsAndMissingMediaAreLeftOut() throws Exception {
        ArtworkActivity activity = open(3);

        assertEquals("Klangraum", text(activity, R.id.labelArtworkName));
        assertEquals(View.GONE, visibility(activity, R.id.labelArtworkFormat));
        assertEquals(View.GONE, visibility(activity, R.id.labelArtworkNote));
        // Artwork 3 has no image, so the view is hidden; it is still clicked to check that a click
        // answers with a toast.
        assertEquals(View.GONE, visibility(activity, R.id.imageOfArtwork));
        activity.findViewById(R.id.imageOfArtwork).performClick();
        assertEquals(app.getString(R.string.messageNoArtworkImage), ShadowToast.getTextOfLatestToast());
        ImageButton signLanguage = activity.findViewById(R.id.buttonSignLanguage);
        assertEquals(R.drawable.a11y_sign_language_inactive, shadowOf(signLanguage.getDrawable()).getCreatedFromResId());
        signLanguage.performClick();
        assertEquals(app.getString(R.string.messageArtworkHasNoSignLanguageURL), ShadowToast.getTextOfLatestToast());

        // Deleting the audio file after the screen is open checks that the file is looked for at
        // click time, not only when the screen loaded.
        new File(app.getExternalFilesDir(null), "de/artwork/3/audio.ogg").delete();
        activity.findViewById(R.id.buttonAudioDescription).performClick();
        assertEquals(app.getString(R.string.messageArtworkHasNoAudioDescriptionURL), ShadowToast.getTextOfLatestToast());
        // Once the audio file is gone, the click starts no service.
        assertEquals(null, shadowOf(activity).getNextStartedService());
    }

    @Test
    public void withoutAnArtworkInTheIntentTheSelectedOneOrAnErrorIsShown() throws Exception {
        // With no extra and no artwork selected yet, the name label shows the parsing error and
        // the other fields are hidden.
        ArtworkActivity empty = Robolectric.buildActivity(ArtworkActivity.class).setup().get();
        assertEquals(app.getString(R.string.messageArtworkParsingError), text(empty, R.id.labelArtworkName));
        assertEquals(View.GONE, visibility(empty, R.id.labelArtistName));
        assertEquals(View.GONE, visibility(empty, R.id.layoutArtworkDescription));

        ActivityController<ArtworkActivity> shown = Robolectric.buildActivity(ArtworkActivity.class,
                new Intent().putExtra("jsonPlaybackObjectWrapperSerialized", serialized("artwork", 2))).setup();
        // After the state is saved, ArtworkManager holds artwork 2 as selected, so a later screen
        // opened without an intent shows "Stille Form" instead of the error.
        shown.saveInstanceState(new Bundle());
        assertEquals(2, ArtworkManager.getInstance(app).getSelectedArtwork().getPlaybackObject().getId());
        ArtworkActivity fallback = Robolectric.buildActivity(ArtworkActivity.class).setup().get();
        assertEquals("Stille Form", text(fallback, R.id.labelArtworkName));
    }
}
