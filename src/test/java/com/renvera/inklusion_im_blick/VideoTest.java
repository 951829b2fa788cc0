/*
 * Robolectric tests of VideoViewActivity, which plays the video named by the serialized playback
 * object in its intent extra. open builds the activity with that extra, and video returns the
 * shadow of its VideoView. The tests call that shadow's prepared, completion and error listeners
 * directly to simulate playback events. The first test follows the playback position as captions
 * are turned on, through a stop-start cycle and across a recreation. The second covers a missing
 * subtitle file, a playback error, system captions already enabled, and an extra that cannot be
 * parsed.
 */
package com.renvera.inklusion_im_blick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.Switch;
import android.widget.VideoView;

import com.renvera.inklusion_im_blick.ui.activity.VideoViewActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

public class VideoTest extends AppTest {

    /**
     * setup() runs onCreate, onStart and onResume, so the activity is ready to use when this
     * returns.
     */
    private ActivityController<VideoViewActivity> open(String serialized) {
        Intent intent = new Intent(app, VideoViewActivity.class)
                .putExtra("jsonPlaybackObjectWrapperSerialized", serialized);
        return Robolectric.buildActivity(VideoViewActivity.class, intent).setup();
    }

    /**
     * Looks the VideoView up on every call, so after a recreation it returns the new activity's
     * view.
     */
    private static ShadowVideoView video(VideoViewActivity activity) {
        return shadowOf((VideoView) activity.findViewById(R.id.videoView));
    }

    /**
     * Artwork 1 has a subtitle file, so the captions switch is visible and starts unchecked.
     */
    @Test
    public void signLanguageVideoPlaysWithCaptionsThatSurviveRecreation() throws Exception {
        ActivityController<VideoViewActivity> controller = open(serialized("artwork", 1));
        VideoViewActivity activity = controller.get();

        assertEquals("Sonnenblumen im Wind", text(activity, R.id.labelVideoTitle));
        assertEquals(new File(app.getExternalFilesDir(null), "de/artwork/1/video.mp4").getAbsolutePath(),
                video(activity).getVideoPath());
        Switch captions = activity.findViewById(R.id.switchEnableCaptions);
        assertEquals(View.VISIBLE, captions.getVisibility());
        assertFalse(captions.isChecked());
        // Once the video is prepared, the activity starts playback.
        video(activity).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video(activity).getCurrentVideoState());

        ((VideoView) activity.findViewById(R.id.videoView)).seekTo(700);
        captions.setChecked(true);
        assertEquals(ShadowVideoView.STOP, video(activity).getCurrentVideoState());

        video(activity).getOnPreparedListener().onPrepared(null);
        assertEquals(700, ((VideoView) activity.findViewById(R.id.videoView)).getCurrentPosition());
        ((VideoView) activity.findViewById(R.id.videoView)).seekTo(900);
        // A full pause, stop, start and resume cycle must also keep the position: 900 ms after
        // preparing again.
        controller.pause().stop().start().resume();
        video(activity).getOnPreparedListener().onPrepared(null);
        assertEquals(900, ((VideoView) activity.findViewById(R.id.videoView)).getCurrentPosition());

        // After a recreation the switch stays checked and playback resumes at 900 ms.
        activity = controller.recreate().get();
        assertTrue(((Switch) activity.findViewById(R.id.switchEnableCaptions)).isChecked());
        video(activity).getOnPreparedListener().onPrepared(null);
        assertEquals(900, ((VideoView) activity.findViewById(R.id.videoView)).getCurrentPosition());

        // When the video completes, the activity finishes.
        video(activity).getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorsAndMissingCaptionsShowInTheScreen() throws Exception {
        // Without artwork 1's video.vtt, the captions switch is hidden entirely.
        new File(app.getExternalFilesDir(null), "de/artwork/1/video.vtt").delete();
        VideoViewActivity activity = open(serialized("artwork", 1)).get();
        assertEquals(View.GONE, activity.findViewById(R.id.switchEnableCaptions).getVisibility());
        // An error with what 1 and extra 0 puts messageUnknownVideoPlaybackError in the title, and
        // the activity stays open.
        video(activity).getOnErrorListener().onError(null, 1, 0);
        assertEquals(app.getString(R.string.messageUnknownVideoPlaybackError), text(activity, R.id.labelVideoTitle));
        assertFalse(activity.isFinishing());

        // With system captions enabled in CaptioningManager, artwork 2's screen opens with the
        // switch already checked.
        shadowOf(app.getSystemService(CaptioningManager.class)).setEnabled(true);
        VideoViewActivity withCaptions = open(serialized("artwork", 2)).get();
        assertTrue(((Switch) withCaptions.findViewById(R.id.switchEnableCaptions)).isChecked());

        // An extra of just { cannot be parsed, so the title shows
        // messagePlaybackObjectParsingError and no video path is set.
        VideoViewActivity broken = open("{").get();
        assertEquals(app.getString(R.string.messagePlaybackObjectParsingError), text(broken, R.id.labelVideoTitle));
        assertEquals(null, video(broken).getVideoPath());
    }
}
