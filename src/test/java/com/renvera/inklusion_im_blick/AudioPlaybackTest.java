/*
 * Drives audio playback end to end, through taps on the main screen and intents sent to
 * AudioPlaybackService, and checks the shadow media player, the play/pause icon and the service
 * notification. Started-service intents are only recorded, so deliver() hands each one to the
 * ServiceController and idles the looper; every helper that sends a command calls it. The player
 * field is reset by the create listener whenever a MediaPlayer is built, so tests that restart
 * playback see the new player.
 */
package com.renvera.inklusion_im_blick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.widget.ImageButton;

import com.renvera.inklusion_im_blick.ui.activity.MainActivity;
import com.renvera.inklusion_im_blick.util.AudioPlaybackService;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The MediaSessionHost shadows give the headset test access to the session callback through
 * MediaSessionHost.callback().
 */
@Config(shadows = {MediaSessionHost.Session.class, MediaSessionHost.Controls.class})
public class AudioPlaybackTest extends AppTest {
    private MainActivity main;
    private ServiceController<AudioPlaybackService> controller;
    // Replaced by the create listener each time a MediaPlayer is built.
    private MediaPlayer player;

    @Before
    public void startScreenAndService() {
        // Media info must be registered for an audio path before a player can load it; the
        // exhibition and the first tour get a track that is ready at once.
        for (String object : new String[]{"exhibition/1", "tour/1"}) {
            oneMinuteAudio(object, 0);
        }
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Only create() runs here; start commands arrive later through deliver().
        controller = Robolectric.buildService(AudioPlaybackService.class).create();
        // Handles whatever the screen started during setup, so each test begins with an empty
        // queue.
        deliver();
    }

    /** The player stand-in plays this object's audio description for 60 s, once it has loaded. */
    private void oneMinuteAudio(String object, int loadingMilliseconds) {
        String path = new File(app.getExternalFilesDir(null), "de/" + object + "/audio.ogg").getAbsolutePath();
        // The track lasts 60000 ms. A load delay above zero keeps the player preparing, so a test
        // can act before it is ready.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, loadingMilliseconds));
    }

    /** Hands the service the intents that were started for it, as Android would. */
    private void deliver() {
        Intent intent;
        // Each intent goes in with flags 0 and start id 1. Idling after each one lets posted
        // results reach the screen before the next intent.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            controller.withIntent(intent).startCommand(0, 1);
            idle();
        }
    }

    private void tapAudio() {
        main.findViewById(R.id.buttonAudioDescription).performClick();
        deliver();
    }

    private void send(String action) {
        app.startService(new Intent(app, AudioPlaybackService.class).setAction(action));
        deliver();
    }

    private int playPauseIcon() {
        ImageButton button = main.findViewById(R.id.buttonPlayPause);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2194);
    }

    private void play() {
        tapAudio();
        assertTrue(player.isPlaying());
    }

    @Test
    public void audioDescriptionPlaysPausesAndResumes() {
        // Before any playback, the bar shows the no-selection message.
        assertEquals(app.getString(R.string.messageNoPlaybackObjectSelected), text(main, R.id.labelSelectedPlaybackObject));

        play();
        assertEquals("Ausstellung: Inklusion im Blick", text(main, R.id.labelSelectedPlaybackObject));
        assertEquals(R.drawable.player_pause, playPauseIcon());
        Notification notification = notification();
        assertEquals("Ausstellung: Inklusion im Blick", notification.extras.getString(Notification.EXTRA_TITLE));
        // Action 2 is the play/pause action; its title follows the playback state, Pause while
        // playing.
        assertEquals(app.getString(R.string.buttonPause), notification.actions[2].title);
        // The notification's content intent reopens MainActivity with the exhibition serialized in
        // its extra.
        Intent screen = shadowOf(notification.contentIntent).getSavedIntents()[0];
        assertEquals(MainActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getStringExtra("jsonPlaybackObjectWrapperSerialized").contains("\"exhibition\""));

        // A second tap on the same object's audio button pauses it instead of restarting it.
        tapAudio();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.player_play, playPauseIcon());
        assertEquals(app.getString(R.string.buttonPlay), notification().actions[2].title);

        main.findViewById(R.id.buttonPlayPause).performClick();
        deliver();
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.player_pause, playPauseIcon());

        // action.quit makes the service stop itself. destroy() must then release the player and
        // unregister the becoming-noisy receiver, and the bar returns to its empty state.
        send("action.quit");
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(receiver -> receiver.getIntentFilter().hasAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)));
        assertEquals(app.getString(R.string.messageNoPlaybackObjectSelected), text(main, R.id.labelSelectedPlaybackObject));
        assertEquals(R.drawable.player_play, playPauseIcon());
    }

    @Test
    public void headsetPressesWithin500MillisecondsPickTheCommand() {
        String[] commands = {"action.playpause", "action.next", "action.prev"};
        // For 1, 2 and 3 presses, each press is a down and an up event followed by 400 ms, which
        // is under 500, so nothing is sent yet. After the last press, 400 + 200 = 600 ms pass and
        // the command for that count is sent: playpause, next or prev.
        for (int presses = 1; presses <= 3; presses++) {
            for (int i = 0; i < presses; i++) {
                MediaSessionHost.callback().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
                MediaSessionHost.callback().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
                ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
                assertEquals(null, shadowOf(app).getNextStartedService());
            }
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            assertEquals(commands[presses - 1], shadowOf(app).getNextStartedService().getAction());
            // Each series sends exactly one command.
            assertEquals(null, shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void backAndForwardSkip15SecondsWithinTheTrack() {
        play();
        // Forty seconds of playing puts the position at 40000 ms; the 100 ms tolerance absorbs
        // looper timing.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        send("action.pause");
        assertEquals(40000, player.getCurrentPosition(), 100);

        // prev moves back 15 s, from 40000 to 25000 ms, and the player is playing afterwards even
        // though it was paused.
        send("action.prev");
        assertEquals(25000, player.getCurrentPosition(), 100);
        assertTrue(player.isPlaying());
        send("action.next");
        assertEquals(40000, player.getCurrentPosition(), 100);

        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // From about 50000 ms, a forward skip would reach 65000, past the 60000 ms track, so the
        // position stays at 50000.
        send("action.next");
        assertEquals(50000, player.getCurrentPosition(), 100);

        send("action.stop");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // After a stop, the player has ended and the wifi lock held in the service's mWifiLock
        // field is released.
        WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(controller.get(), "mWifiLock");
        assertFalse(wifiLock.isHeld());
        send("action.play");
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // From 10000 ms, a backward skip would give -5000, so the position goes to 0 instead.
        send("action.prev");
        assertEquals(0, player.getCurrentPosition(), 100);
    }

    @Test
    public void aLoadingTrackStartsUnlessPausedAndOnceAudioFocusIsGranted() {
        // With 1000 ms of loading, the second tap pauses the track before it is ready, so it must
        // not start once it has loaded.
        oneMinuteAudio("exhibition/1", 1000);
        tapAudio();
        tapAudio();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.player_play, playPauseIcon());
        send("action.play");
        assertTrue(player.isPlaying());

        send("action.stop");
        ShadowAudioManager audioManager = shadowOf(app.getSystemService(AudioManager.class));
        // While focus is only delayed, play leaves the player silent; the later AUDIOFOCUS_GAIN
        // callback starts it.
        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        send("action.play");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(player.isPlaying());
        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        controller.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertTrue(player.isPlaying());
    }

    @Test
    public void startRestartsWhileStartOrResumeTogglesTheSameObject() throws Exception {
        play();
        MediaPlayer first = player;
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // A long click sends action.start, which builds a new player and plays from 0 rather than
        // resuming near 5000 ms.
        main.findViewById(R.id.buttonAudioDescription).performLongClick();
        deliver();
        assertNotSame(first, player);
        assertEquals(0, player.getCurrentPosition(), 100);
        assertTrue(player.isPlaying());

        // start_or_resume for a different object, tour 1, starts that object instead of toggling
        // the current one, and the bar names the tour.
        start("action.start_or_resume", serialized("tour", 1));
        assertTrue(player.isPlaying());
        assertEquals("Rundgang: Rundgang durch die Ausstellung", text(main, R.id.labelSelectedPlaybackObject));
    }

    @Test
    public void errorsShowTheMessageDialog() throws Exception {
        // An extra that is not valid JSON shows the parsing error in the message dialog.
        start("action.start", "{");
        assertEquals(app.getString(R.string.messagePlaybackObjectParsingError), shownMessage().getArguments().getString("message"));

        // No media info is registered for artwork 3's audio, and the service answers with the
        // unknown playback error.
        start("action.start", serialized("artwork", 3));
        DialogFragment unknownSource = shownMessage();
        assertEquals(app.getString(R.string.messageUnknownAudioPlaybackError), unknownSource.getArguments().getString("message"));

        play();
        // A player error during playback shows a new dialog instance and puts the icon back to
        // play.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        assertNotSame(unknownSource, shownMessage());
        assertEquals(app.getString(R.string.messageUnknownAudioPlaybackError), shownMessage().getArguments().getString("message"));
        assertEquals(R.drawable.player_play, playPauseIcon());
    }

    private void start(String action, String serialized) {
        app.startService(new Intent(app, AudioPlaybackService.class).setAction(action)
                .putExtra("jsonPlaybackObjectWrapperSerialized", serialized));
        deliver();
    }

    private DialogFragment shownMessage() {
        // The tag must match the one the screen uses when it shows its error dialog.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Error message dialog");
    }
    @Test
    public void focusLossAndUnpluggedHeadphonesPause() {
        play();
        AudioPlaybackService service = controller.get();
        // A transient focus loss pauses playback, and the following gain resumes it.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());

        // A full loss pauses for good: a later gain does not resume, and only an explicit play
        // does.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.player_play, playPauseIcon());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player.isPlaying());

        send("action.play");
        assertTrue(player.isPlaying());
        // The becoming-noisy broadcast pauses playback through the receiver that the quit test
        // sees removed.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(player.isPlaying());

        send("action.play");
        // Once the track completes, the player is no longer playing.
        shadowOf(player).invokeCompletionListener();
        idle();
        assertFalse(player.isPlaying());
    }
}
