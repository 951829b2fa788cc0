/*
 * Plays one audio description at a time from a URL in a started service, shown as a media
 * notification with quit, back, play/pause and forward buttons. Intents reach onStartCommand, and
 * nearly all of them are forwarded through mediaController to the MediaSession callback. Headset
 * keys, notification buttons, the noisy-output receiver, focus changes and player callbacks
 * therefore share one path. The callback drives the MediaPlayer through mState, which moves among
 * NONE, STOPPED, BUFFERING, PLAYING and PAUSED. play() starts audio only once focus is granted,
 * and onPrepared, onSeekComplete and onAudioFocusChange all lead back into it. Each notification
 * rebuild also broadcasts the state and the serialized item locally for the UI.
 */
package com.renvera.inklusion_im_blick.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.renvera.inklusion_im_blick.R;
import com.renvera.inklusion_im_blick.data.wrapper.PlaybackObjectWrapper;
import com.renvera.inklusion_im_blick.ui.activity.MainActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlaybackService extends Service implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnSeekCompleteListener,
            AudioManager.OnAudioFocusChangeListener
{
    /**
     * Intent actions handled by onStartCommand; the notification buttons send QUIT, PREV, PLAY or
     * PAUSE, and NEXT back to this same service.
     */
    public static final String START_ACTION = "action.start";
    public static final String START_OR_RESUME_ACTION = "action.start_or_resume";
    public static final String PLAY_PAUSE_ACTION = "action.playpause";
    public static final String PLAY_ACTION = "action.play";
    public static final String PAUSE_ACTION = "action.pause";
    public static final String STOP_ACTION = "action.stop";
    public static final String PREV_ACTION = "action.prev";
    public static final String NEXT_ACTION = "action.next";
    public static final String QUIT_ACTION = "action.quit";
    public static final String REQUEST_UI_UPDATE_ACTION = "action.request_ui_update";

    /**
     * Skip step in milliseconds used by onSkipToNext and onSkipToPrevious: 15000 ms is 15 seconds
     * either way.
     */
    private static final int FORWARD_MILLISECONDS = 15000;
    private static final int REWIND_MILLISECONDS = 15000;

    /**
     * One id is shared by startForeground and every notify and cancel call, so each rebuild
     * replaces the same notification.
     */
    private static final int AUDIO_PLAYBACK_SERVICE_ID = 2194;
    
    /**
     * Item being played, replaced only in onStartCommand; getServiceNotification and
     * initMediaPlayer dereference it, so it must be set before either runs.
     */
    private PlaybackObjectWrapper playbackObjectWrapper = null;
    
    /**
     * Holds a PlaybackState constant: NONE before the first start and after onDestroy, STOPPED
     * when no player exists, BUFFERING while preparing or while a prepared player waits for focus.
     */
    private int mState = PlaybackState.STATE_NONE;

    private MediaPlayer mediaPlayer;
    private MediaSession mediaSession;
    private MediaSession.Callback mediaSessionCallback;
    private MediaController mediaController;
    private AudioManager mAudioManager;
    private NotificationManager notificationManager;
    private WifiManager.WifiLock mWifiLock;
    private Vibrator vibrator;

    /**
     * Set by pause() and by the first start, so the next successful play() rebuilds the
     * notification once, swapping its play button for pause.
     */
    private boolean mustUpdateNotification = false;


    /** Guards the audio focus flags below. */
    private final Object mFocusLock = new Object();
    /**
     * mPlaybackDelayed is set when focus was answered as delayed; mResumeOnFocusGain is set on a
     * transient loss. Either one makes the next focus gain resume playback.
     */
    private boolean mPlaybackDelayed = false;
    private boolean mResumeOnFocusGain = false;

    /** Filter and receiver for the audio output becoming noisy (usually because the current
     * output device was disconnected); playback is paused then. */
    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private BecomingNoisyReceiver myNoisyAudioStreamReceiver = new BecomingNoisyReceiver();

    /**
     * The service is driven only by started intents; binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mAudioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getApplicationContext().
                getSystemService(NOTIFICATION_SERVICE);
        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        // Not reference counted: play() runs again after every seek, and one release must free it.
        mWifiLock.setReferenceCounted(false);
        vibrator = (Vibrator) this.getApplicationContext().getSystemService(VIBRATOR_SERVICE);

        mediaSession = new MediaSession(this, "PlayerService");
        // With these flags the session receives media buttons and transport commands, which is how
        // headset keys reach onMediaButtonEvent below.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Every playback state change runs in this callback; each handler switches on mState, and
        // states not listed in a switch make the command do nothing.
        mediaSessionCallback = new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only the headset hook key is taken over, and the click fires on key down alone,
                // so the matching key up is consumed without a second click; other keys go to the
                // default handling, which dispatches to onPlay, onPause and the rest.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                    // The headset button was pressed... handle pause/play here...
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        HeadsetHelper.getInstance(getApplicationContext()).headsetButtonClicked();
                    }
                    return true; // we handled the button press.
                }
                return super.onMediaButtonEvent(mediaButtonIntent);
            }

            @Override
            public void onPlay() {
                super.onPlay();

                // From STOPPED a fresh player is built and the noisy receiver registered (onStop
                // unregisters it); from PAUSED playback just resumes; while BUFFERING, PLAYING or
                // in NONE, play does nothing.
                switch (mState) {
                    case PlaybackState.STATE_STOPPED:
                        registerReceiver(myNoisyAudioStreamReceiver, intentFilter);
                        initMediaPlayer();
                        break;
                    case PlaybackState.STATE_PAUSED:
                        play();
                        break;
                }
            }

            @Override
            public void onPause() {
                super.onPause();

                // Focus is abandoned before pausing, so no later focus change can restart a track
                // the user paused.
                switch (mState) {
                    case PlaybackState.STATE_BUFFERING:
                    case PlaybackState.STATE_PLAYING:
                    case PlaybackState.STATE_CONNECTING:
                        giveUpAudioFocus();
                        pause();
                        break;
                }
            }

            @Override
            public void onStop() {
                super.onStop();

                // From an active state the player is paused first and the case falls into PAUSED,
                // which gives up focus, unregisters the receiver, releases the player and ends in
                // STOPPED; in STOPPED or NONE nothing happens, so the receiver is never
                // unregistered twice.
                switch (mState) {
                    case PlaybackState.STATE_BUFFERING:
                    case PlaybackState.STATE_PLAYING:
                    case PlaybackState.STATE_CONNECTING:
                        pause();
                        // falls through
                    case PlaybackState.STATE_PAUSED:
                        giveUpAudioFocus();
                        // unregister BECOME_NOISY BroadcastReceiver
                        unregisterReceiver(myNoisyAudioStreamReceiver);
                        mediaPlayer.release();
                        mediaPlayer = null;
                        mState = PlaybackState.STATE_STOPPED;
                        break;
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();

                switch (mState) {
                    case PlaybackState.STATE_BUFFERING:
                    case PlaybackState.STATE_PLAYING:
                    case PlaybackState.STATE_PAUSED:
                    case PlaybackState.STATE_CONNECTING:
                        // Rewind is clamped at the start: at 9000 ms the seek goes to 0, at 40000
                        // ms to 25000. onSeekComplete then calls play(), so a paused track also
                        // resumes after a skip; from STOPPED a skip restarts the track.
                        if (mediaPlayer.getCurrentPosition() > REWIND_MILLISECONDS) {
                            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - REWIND_MILLISECONDS);
                        } else {
                            mediaPlayer.seekTo(0);
                        }
                        break;
                    case PlaybackState.STATE_STOPPED:
                        mediaController.getTransportControls().play();
                        break;
                }
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();

                switch (mState) {
                    case PlaybackState.STATE_BUFFERING:
                    case PlaybackState.STATE_PLAYING:
                    case PlaybackState.STATE_PAUSED:
                    case PlaybackState.STATE_CONNECTING:
                        // Forward only when more than 15 s remain: with a duration of 60000 at
                        // 50000 only 10000 ms remain and nothing happens, while at 30000 the seek
                        // goes to 45000.
                        if (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() > FORWARD_MILLISECONDS) {
                            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + FORWARD_MILLISECONDS);
                        }
                        break;
                    case PlaybackState.STATE_STOPPED:
                        mediaController.getTransportControls().play();
                        break;
                }
            }
        };
        mediaSession.setCallback(mediaSessionCallback);

        // The controller talks to this service's own session, so commands issued through it land
        // in the callback above.
        mediaController = new MediaController(getApplicationContext(), mediaSession.getSessionToken());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, or an unknown action changes nothing, and the
        // service still asks to be restarted.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(START_ACTION)
                    || intent.getAction().equals(START_OR_RESUME_ACTION)) {
                PlaybackObjectWrapper newPlaybackObjectWrapper;
                // START and START_OR_RESUME carry the item as JSON; any failure while building the
                // wrapper sends the parsing error message to the UI and leaves current playback
                // untouched.
                try {
                    newPlaybackObjectWrapper = new PlaybackObjectWrapper(this,
                            new JSONObject(intent.getStringExtra("jsonPlaybackObjectWrapperSerialized")));
                }
                catch (JSONException | NullPointerException e) {
                    Intent messageIntent = new Intent(Constants.ACTION.SHOW_MESSAGE);
                    messageIntent.putExtra("message",
                            this.getResources().getString(R.string.messagePlaybackObjectParsingError));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
                    return START_STICKY;
                }
                catch (Throwable e) {
                    Intent messageIntent = new Intent(Constants.ACTION.SHOW_MESSAGE);
                    messageIntent.putExtra("message",
                            this.getResources().getString(R.string.messagePlaybackObjectParsingError));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
                    return START_STICKY;
                }

                // The same item sent with START_OR_RESUME toggles play and pause. START, or a
                // different item, replaces the current one: the first start moves NONE to STOPPED
                // and goes foreground, an active player is stopped, and play then builds a player
                // for the new item.
                if (newPlaybackObjectWrapper.equals(playbackObjectWrapper)
                        && intent.getAction().equals(START_OR_RESUME_ACTION)) {
                    if (isPlaying()) {
                        mediaController.getTransportControls().pause();
                    } else {
                        mediaController.getTransportControls().play();
                    }
                } else {
                    playbackObjectWrapper = newPlaybackObjectWrapper;

                    switch (mState) {
                        case PlaybackState.STATE_NONE:
                            mState = PlaybackState.STATE_STOPPED;
                            // The first play() after this start must redraw the notification with
                            // a pause button.
                            mustUpdateNotification = true;
                            // The notification is built only after playbackObjectWrapper is
                            // assigned, because building it reads the item.
                            startForeground(AUDIO_PLAYBACK_SERVICE_ID, getServiceNotification());
                            break;
                        case PlaybackState.STATE_BUFFERING:
                        case PlaybackState.STATE_PLAYING:
                        case PlaybackState.STATE_PAUSED:
                        case PlaybackState.STATE_CONNECTING:
                            mediaController.getTransportControls().stop();
                            break;
                    }
                    mediaController.getTransportControls().play();
                }
            }
            else if (intent.getAction().equals(PLAY_PAUSE_ACTION)) {
                if (isPlaying()) {
                    mediaController.getTransportControls().pause();
                } else {
                    mediaController.getTransportControls().play();
                }
            }
            else if (intent.getAction().equals(PLAY_ACTION)) {
                mediaController.getTransportControls().play();
            }
            else if (intent.getAction().equals(PAUSE_ACTION)) {
                mediaController.getTransportControls().pause();
            }
            else if (intent.getAction().equals(STOP_ACTION)) {
                mediaController.getTransportControls().stop();
            }
            else if (intent.getAction().equals(PREV_ACTION)) {
                mediaController.getTransportControls().skipToPrevious();
            }
            else if (intent.getAction().equals(NEXT_ACTION)) {
                mediaController.getTransportControls().skipToNext();
            }
            else if (intent.getAction().equals(QUIT_ACTION)) {
                // Quit removes the notification and ends the service; onDestroy then stops
                // playback and releases the session.
                stopForeground(true);
                stopSelf();
            }
            else if (intent.getAction().equals(REQUEST_UI_UPDATE_ACTION)) {
                // Lets the UI ask for the current state and item without changing anything.
                updatePlaybackStateInUI();
            }
        }
        // Let the system restart the service if it gets killed
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // all resources must be released. The callback is called directly: a transport command
        // would arrive only after the session is released below, and would be dropped.
        mediaSessionCallback.onStop();
        // Clearing the item and broadcasting NONE tells the UI that nothing is loaded any more.
        playbackObjectWrapper = null;
        mState = PlaybackState.STATE_NONE;
        updatePlaybackStateInUI();
        if (mediaSession.isActive()) {
            mediaSession.setActive(false);
        }
        mediaSession.release();
        // Notifications posted with notify() use the foreground id, so cancelling that id removes
        // whatever was last shown.
        notificationManager.cancel(AUDIO_PLAYBACK_SERVICE_ID);
    }

    /**
     * Builds the notification for the current mState and the current item. As side effects it
     * refreshes the session metadata and broadcasts the state to the UI. It needs
     * playbackObjectWrapper to be non-null.
     */
    private Notification getServiceNotification() {
        final Notification.Builder builder = new Notification.Builder(this);

        Intent activityIntent = new Intent(this, playbackObjectWrapper.getActivityClass());
        // MainActivity opens in a fresh task; any other activity class reuses an instance already
        // on top of its stack.
        if (playbackObjectWrapper.getActivityClass().equals(MainActivity.class)) {
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        else {
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        try {
            // If serialization fails the extra is simply left out, and the notification still
            // opens the activity.
            activityIntent.putExtra("jsonPlaybackObjectWrapperSerialized",
                    playbackObjectWrapper.toJson().toString());
        }
        catch (JSONException | NullPointerException e) {}
        // This ensures that navigating backward from the Activity leads out of the app to Home page
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(playbackObjectWrapper.getActivityClass());
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(activityIntent);
        // FLAG_UPDATE_CURRENT replaces the extras of the existing pending intent, so tapping the
        // notification opens the item currently loaded.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent quitIntent = new Intent(this, AudioPlaybackService.class);
        quitIntent.setAction(QUIT_ACTION);
        // The order of addAction calls fixes the indexes used below: 0 quit, 1 back, 2 play or
        // pause, 3 forward.
        PendingIntent quitPendingIntent = PendingIntent.getService(this, 0, quitIntent, 0);
        builder.addAction(R.drawable.player_quit, getResources().getString(R.string.buttonQuit),
                quitPendingIntent); 

        Intent prevIntent = new Intent(this, AudioPlaybackService.class);
        prevIntent.setAction(PREV_ACTION);
        PendingIntent prevPendingIntent = PendingIntent.getService(this, 1, prevIntent, 0);
        builder.addAction(R.drawable.player_backwards, getResources().getString(R.string.buttonBackwards),
                prevPendingIntent); 

        // The states isPlaying() counts as playing get a pause button; every other state gets
        // play.
        if (mState == PlaybackState.STATE_PLAYING || mState == PlaybackState.STATE_BUFFERING
                    || mState == PlaybackState.STATE_CONNECTING) {
            Intent pauseIntent = new Intent(this, AudioPlaybackService.class);
            pauseIntent.setAction(PAUSE_ACTION);
            PendingIntent pausePendingIntent = PendingIntent.getService(this, 2, pauseIntent, 0);
            builder.addAction(R.drawable.player_pause, getResources().getString(R.string.buttonPause),
                    pausePendingIntent);
        } else {
            Intent playIntent = new Intent(this, AudioPlaybackService.class);
            playIntent.setAction(PLAY_ACTION);
            PendingIntent playPendingIntent = PendingIntent.getService(this, 2, playIntent, 0);
            builder.addAction(R.drawable.player_play, getResources().getString(R.string.buttonPlay),
                    playPendingIntent); 
        }

        Intent nextIntent = new Intent(this, AudioPlaybackService.class);
        nextIntent.setAction(NEXT_ACTION);
        PendingIntent nextPendingIntent = PendingIntent.getService(this, 3, nextIntent, 0);
        builder.addAction(R.drawable.player_forwards, getResources().getString(R.string.buttonForwards),
                nextPendingIntent); 

        // The compact view shows indexes 1 to 3, so quit appears only in the expanded view.
        // Priority is low from Android O on and high before it, and the notification is ongoing
        // only while isPlaying() is true.
        builder.setStyle(new Notification.MediaStyle()
                .setShowActionsInCompactView(1/*prev*/, 2/*play/pause*/, 3/*next*/)
                .setMediaSession(mediaSession.getSessionToken()))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ?
                        Notification.PRIORITY_LOW : Notification.PRIORITY_HIGH)
                .setShowWhen(false)
                .setUsesChronometer(false)
                .setOngoing(isPlaying())
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(R.drawable.ic_launcher_invers)
                .setContentTitle(playbackObjectWrapper.toString());
        // From Android O a notification must name a channel or it is not shown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId(GlobalInstance.PLAYER_NOTIFICATION_CHANNEL_ID);
        }

        mediaSession.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_ARTIST,
                        this.getResources().getString(R.string.metaDataArtistName))
                .putString(MediaMetadata.METADATA_KEY_ALBUM,
                        this.getResources().getString(R.string.metaDataAlbumName))
                .putString(MediaMetadata.METADATA_KEY_TITLE,
                playbackObjectWrapper.toString())
                .build());

        // Every rebuild also tells the UI about the new state.
        updatePlaybackStateInUI();
        return builder.build();
    }

    /**
     * Sends mState, plus the item's JSON when one is loaded, to local receivers; a serialization
     * failure sends the state alone.
     */
    private void updatePlaybackStateInUI() {
        Intent toUI = new Intent(Constants.ACTION.AUDIO_PLAYBACK_STATE_CHANGED);
        toUI.putExtra("state", mState);
        if (playbackObjectWrapper != null) {
            try {
                toUI.putExtra("jsonPlaybackObjectWrapperSerialized",
                        playbackObjectWrapper.toJson().toString());
            }
            catch (JSONException | NullPointerException e) {}
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(toUI);
    }

    /**
     * From Android O an AudioFocusRequest that accepts delayed gain is used, and before O the
     * listener form. Returns true only on an immediate grant. A delayed answer sets
     * mPlaybackDelayed, so the later AUDIOFOCUS_GAIN starts playback; any other answer leaves the
     * caller not playing.
     */
    private boolean tryToGetAudioFocus() {
        int result;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            result = mAudioManager.requestAudioFocus(buildAudioFocusRequest());
        }
        else {
            // Request audio focus for playback, this registers the afChangeListener
            result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        synchronized (mFocusLock) {
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                return true;
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                    result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                mPlaybackDelayed = true;
                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * Abandons audio focus.
     *
     * Returns true if the request was granted, false if not.
     */
    private boolean giveUpAudioFocus() {
        // Mirrors tryToGetAudioFocus: the request form from Android O on, the listener form before
        // it.
        int result;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            result = mAudioManager.abandonAudioFocusRequest(buildAudioFocusRequest());
        }
        else {
            result = mAudioManager.abandonAudioFocus(this);
        }
        synchronized (mFocusLock) {
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                return true;
            }
            return false;
        }
    }

    /**
     * Uses the same speech and media attributes as the player, allows a delayed grant, and sends
     * focus changes to onAudioFocusChange.
     */
    private AudioFocusRequest buildAudioFocusRequest() {
        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(this)
                .build();
    }

    /**
     * Called by AudioManager on audio focus changes.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // A transient loss pauses only the player and keeps mState PLAYING. On gain such a player
        // is restarted directly, a prepared player that waited for a delayed grant (BUFFERING)
        // starts through play(), and any other state goes through the play transport control. A
        // permanent loss clears both flags, so a later gain does not resume.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // A gain with neither flag set does nothing, so a grant that play() already acted
                // on is not handled twice.
                if (mPlaybackDelayed || mResumeOnFocusGain) {
                    synchronized (mFocusLock) {
                        mPlaybackDelayed = false;
                        mResumeOnFocusGain = false;
                    }
                    if (mState == PlaybackState.STATE_BUFFERING) {
                        play();
                    } else if (mState != PlaybackState.STATE_PLAYING) {
                        mediaController.getTransportControls().play();
                    } else {
                        mediaPlayer.start();
                    }
                }
                break;
            // The pause goes through the transport controls, so onPause also abandons focus and
            // the notification switches to play.
            case AudioManager.AUDIOFOCUS_LOSS:
                synchronized (mFocusLock) {
                    mResumeOnFocusGain = false;
                    mPlaybackDelayed = false;
                }
                mediaController.getTransportControls().pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                synchronized (mFocusLock) {
                    mResumeOnFocusGain = true;
                    mPlaybackDelayed = false;
                }
                if (mState == PlaybackState.STATE_PLAYING) {
                    mediaPlayer.pause();
                }
                break;
        }
    }

    /**
     * Needs playbackObjectWrapper to be set. Releases any earlier player and builds a new one.
     * Then it shows BUFFERING and starts an asynchronous prepare, which ends in onPrepared calling
     * play().
     */
    private void initMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        // The partial wake lock keeps the CPU running for playback while the screen is off.
        mediaPlayer.setWakeMode(getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnCompletionListener(this);

        // BUFFERING is set before notify, so the new notification already shows pause, and so
        // onPrepared knows to start playback.
        mState = PlaybackState.STATE_BUFFERING;
        notificationManager.notify(AUDIO_PLAYBACK_SERVICE_ID, getServiceNotification());

        try {
            // A bad URL or player setup error shows a message, or vibrates the pattern once when
            // no local receiver is registered. Stop then releases the player and returns to
            // STOPPED.
            mediaPlayer.setDataSource(playbackObjectWrapper.getPlaybackObject().getAudioDescriptionURL());
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            Intent messageIntent = new Intent(Constants.ACTION.SHOW_MESSAGE);
            messageIntent.putExtra("message",
                    this.getResources().getString(R.string.messageUnknownAudioPlaybackError));
            // send message to main activity
            if (!LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent)) {
                // EXTRA! if there is no message receivers, vibrate the phone
                vibrator.vibrate(new long[]{250, 150, 250, 150, 250, 150}, -1);
            }
            mediaController.getTransportControls().stop();
        }
    }

    /**
     * Starts only when focus is granted; otherwise mState stays unchanged, and a delayed grant
     * comes back through onAudioFocusChange. The published state carries the position and speed 1,
     * so controllers can extrapolate progress.
     */
    private void play() {
        if (tryToGetAudioFocus()) {
            mState = PlaybackState.STATE_PLAYING;
            // Keeps Wi-Fi up while streaming from the URL. Because the lock is not reference
            // counted, repeated acquires after each seek are undone by the single release in
            // pause().
            mWifiLock.acquire();
            mediaPlayer.start();
            mediaSession.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PAUSE |
                                    PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT |
                                    PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP)
                    .setState(mState, mediaPlayer.getCurrentPosition(), 1, SystemClock.elapsedRealtime())
                    .build());
            // The session becomes active on the first play, from which point media buttons are
            // routed here.
            if (!mediaSession.isActive()) {
                mediaSession.setActive(true);
            }
            if (mustUpdateNotification) {
                notificationManager.notify(AUDIO_PLAYBACK_SERVICE_ID, getServiceNotification());
                mustUpdateNotification = false;
            }
        }
    }

    /**
     * Marks the notification for a refresh on the next play, releases the Wi-Fi lock and publishes
     * PAUSED with a play action. It then redraws the notification immediately, so it shows play.
     */
    private void pause() {
        mustUpdateNotification = true;

        mState = PlaybackState.STATE_PAUSED;
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        // The player may still be preparing when paused from BUFFERING, so it is paused only if it
        // is actually running; onPrepared then sees PAUSED and leaves it stopped.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY |
                        PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT |
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP)
                .setState(mState, mediaPlayer.getCurrentPosition(), 1, SystemClock.elapsedRealtime())
                .build());

        notificationManager.notify(AUDIO_PLAYBACK_SERVICE_ID, getServiceNotification());
    }

    /** Called when media player is done preparing. */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A track paused while it was loading stays paused.
        if (mState == PlaybackState.STATE_BUFFERING) {
            play();
        }
    }

    /** Called when media player is done seeking. */
    @Override
    public void onSeekComplete(MediaPlayer player) {
        // Every seek from the skip buttons ends by resuming playback, even from PAUSED.
        play();
    }

    /**
     * Called when media player is done playing current song.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // At the end of the track the player is released and mState becomes STOPPED, so a later
        // play starts again from the beginning.
        mediaController.getTransportControls().stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Errors in STOPPED or NONE are ignored; in any active state the user is told (by message
        // or vibration) and playback is stopped.
        switch (mState) {
            case PlaybackState.STATE_BUFFERING:
            case PlaybackState.STATE_PLAYING:
            case PlaybackState.STATE_PAUSED:
            case PlaybackState.STATE_CONNECTING:
                Intent messageIntent = new Intent(Constants.ACTION.SHOW_MESSAGE);
                messageIntent.putExtra("message",
                        this.getResources().getString(R.string.messageUnknownAudioPlaybackError));
                // send message to main activity
                if (!LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent)) {
                    // EXTRA! if there is no message receivers, vibrate the phone
                    vibrator.vibrate(new long[]{250, 150, 250, 150, 250, 150}, -1);
                }
                // Release player resources
                mediaController.getTransportControls().stop();
                break;
        }
        // Returning true stops MediaPlayer from also calling onCompletion for this error.
        return true; // true indicates we handled the error
    }

    /**
     * BroadcastReceiver to handle audio becoming noisy due to unplugged headphones
     */
    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The pause goes through the transport controls, so focus is also given up and the
            // notification updated.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // stop playing the audio
                mediaController.getTransportControls().pause();
            }
        }
    }

    /**
     * BUFFERING and CONNECTING count as playing, so the toggle actions send pause to a track that
     * is still loading.
     */
    public boolean isPlaying() {
        switch (mState) {
            case PlaybackState.STATE_BUFFERING:
            case PlaybackState.STATE_PLAYING:
            case PlaybackState.STATE_CONNECTING:
                return true;
            case PlaybackState.STATE_PAUSED:
            default:
                return false;
        }
    }

}
