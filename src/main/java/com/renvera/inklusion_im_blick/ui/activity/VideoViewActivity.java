/*
 * Plays a sign-language video described by a PlaybackObjectWrapper parsed from JSON, with optional
 * WebVTT captions. onCreate restores the wrapper, position and caption flag from saved state or
 * from the launching intent, then wires the caption switch and a MediaController to the VideoView.
 * Each onStart loads the video through startPlayback, which seeks to currentPosition once prepared
 * and starts. Each onStop, and each caption toggle, captures the position and stops first. The
 * activity finishes when the video completes.
 */
package com.renvera.inklusion_im_blick.ui.activity;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.CompoundButton;
import android.widget.MediaController;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.renvera.inklusion_im_blick.R;
import com.renvera.inklusion_im_blick.data.wrapper.PlaybackObjectWrapper;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoViewActivity extends AbstractActivity {

    /**
     * Null when the JSON could not be parsed; startPlayback and stopPlayback then return without
     * touching the video.
     */
    private PlaybackObjectWrapper playbackObjectWrapper;

    private VideoView videoView;
    private TextView labelVideoTitle;

    /**
     * Playback position in milliseconds, applied by the prepared listener.
     */
    private int currentPosition;
    private boolean captionsEnabled;

    @Override
    protected boolean usePlaybackLayout() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);

        // If the saved JSON cannot be parsed, the caught exception leaves the wrapper null.
        if (savedInstanceState != null) {
            try {
                playbackObjectWrapper = new PlaybackObjectWrapper(this, new JSONObject(savedInstanceState.getString("jsonPlaybackObjectWrapperSerialized")));
            } catch (JSONException | NullPointerException ignored) {
            }

            currentPosition = savedInstanceState.getInt("currentPosition");
            captionsEnabled = savedInstanceState.getBoolean("captionsEnabled");
        } else {
            try {
                // A missing extras bundle or an unparsable string is caught here and leaves the
                // wrapper null.
                playbackObjectWrapper = new PlaybackObjectWrapper(this, new JSONObject(getIntent().getExtras().getString("jsonPlaybackObjectWrapperSerialized", "")));
            } catch (JSONException | NullPointerException ignored) {
            }

            currentPosition = 0;
            // A fresh launch starts from the beginning and follows the system-wide caption
            // preference.
            captionsEnabled = ((CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE)).isEnabled();
        }

        labelVideoTitle = (TextView) findViewById(R.id.labelVideoTitle);
        // The parse-error text stays unless startPlayback replaces it with the video name, which
        // happens only when the wrapper exists.
        labelVideoTitle.setText(getResources().getString(R.string.messagePlaybackObjectParsingError));

        Switch switchEnableCaptions = (Switch) findViewById(R.id.switchEnableCaptions);

        // Set before the listener is attached, so this initial state does not trigger a restart.
        switchEnableCaptions.setChecked(captionsEnabled);

        switchEnableCaptions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Subtitles are attached only when a video is loaded, so a real change captures
                // the position and reloads; the guard skips restarts when the state is unchanged.
                if (isChecked != captionsEnabled) {
                    currentPosition = videoView.getCurrentPosition();
                    captionsEnabled = isChecked;
                    stopPlayback();
                    startPlayback();
                }
            }
        });

        videoView = (VideoView) findViewById(R.id.videoView);

        MediaController mc = new MediaController(this);

        mc.setMediaPlayer(videoView);
        videoView.setMediaController(mc);

        // The switch is shown only when there is a subtitle path to load.
        if (playbackObjectWrapper == null || TextUtils.isEmpty(playbackObjectWrapper.getPlaybackObject().getSubtitleURLForSignLanguageVideo())) {
            switchEnableCaptions.setVisibility(View.GONE);
        } else {
            switchEnableCaptions.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (playbackObjectWrapper != null) {
            try {
                outState.putString("jsonPlaybackObjectWrapperSerialized", playbackObjectWrapper.toJson().toString());
            } catch (JSONException ignored) {
            }
        }

        outState.putInt("currentPosition", videoView.getCurrentPosition());
        outState.putBoolean("captionsEnabled", captionsEnabled);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // From Android N a paused activity can stay visible in multi-window mode, so the video
        // keeps running there until onStop; older versions pause here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            videoView.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Paired with startPlayback in onStart, which reloads the video and seeks to
        // currentPosition, so the position is captured first.
        currentPosition = videoView.getCurrentPosition();
        stopPlayback();
    }

    @Override
    protected void onStart() {
        super.onStart();

        startPlayback();
    }

    private void startPlayback() {
        if (playbackObjectWrapper == null) {
            return;
        }

        labelVideoTitle.setText(playbackObjectWrapper.getPlaybackObject().getName());

        videoView.setVideoPath(playbackObjectWrapper.getPlaybackObject().getSignLanguageURL());

        FileInputStream fIS = null;

        try {
            // The subtitle value is opened as a local file path; a null or unreadable path leaves
            // fIS null, and the video plays without captions.
            fIS = new FileInputStream(playbackObjectWrapper.getPlaybackObject().getSubtitleURLForSignLanguageVideo());
        } catch (IOException | NullPointerException ignored) {

        }

        // The stream is kept open only when it is handed to the VideoView; otherwise it is closed
        // right away.
        if (fIS != null && captionsEnabled) {
            // Tagged with the language returned by the settings manager's assets locale.
            videoView.addSubtitleSource(fIS, MediaFormat.createSubtitleFormat("text/vtt", settingsManagerInstance.getAssetsDataLocale()));
        } else if (fIS != null) {
            try {
                fIS.close();
            } catch (IOException ignored) {
            }
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                /* Resume at the saved position, otherwise at the first millisecond */
                if (currentPosition > 0) {
                    videoView.seekTo(currentPosition);
                } else {
                    videoView.seekTo(1);
                }

                videoView.start();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so the completion listener is not
                // called and the activity stays open with this message.
                labelVideoTitle.setText(getResources().getString(R.string.messageUnknownVideoPlaybackError));
                return true;
            }
        });
    }

    private void stopPlayback() {
        if (playbackObjectWrapper == null) {
            return;
        }

        videoView.stopPlayback();
    }
}
