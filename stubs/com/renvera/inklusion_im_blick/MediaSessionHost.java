package com.renvera.inklusion_im_blick;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowTransportControls;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the part of Android's media session service that Robolectric lacks: on a device
 * the system hands each MediaController.TransportControls command to the session's callback.
 * Robolectric only records the commands. Register both shadows with
 * {@code @Config(shadows = {MediaSessionHost.Session.class, MediaSessionHost.Controls.class})};
 * the commands then reach the callback of the session created last. As on a device, a command
 * arrives later, through the callback's looper, and commands still pending when the callback is
 * replaced or the session released are dropped.
 */
public class MediaSessionHost {
    private static MediaSession.Callback callback;
    private static Handler callbackHandler;

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject private MediaSession realSession;

        @Implementation
        protected void setCallback(MediaSession.Callback newCallback, Handler handler) {
            if (callbackHandler != null) {
                callbackHandler.removeCallbacksAndMessages(null);
            }
            callback = newCallback;
            callbackHandler = new Handler(handler != null ? handler.getLooper() : Looper.myLooper());
            reflector(SessionReflector.class, realSession).setCallback(newCallback, handler);
        }

        @Resetter
        public static void reset() {
            callback = null;
            callbackHandler = null;
            ShadowMediaSession.reset();
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls extends ShadowTransportControls {
        @Implementation
        @Override
        protected void play() {
            super.play();
            callbackHandler.post(callback::onPlay);
        }

        @Implementation
        @Override
        protected void pause() {
            super.pause();
            callbackHandler.post(callback::onPause);
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            callbackHandler.post(callback::onStop);
        }

        @Implementation
        @Override
        protected void skipToPrevious() {
            super.skipToPrevious();
            callbackHandler.post(callback::onSkipToPrevious);
        }

        @Implementation
        @Override
        protected void skipToNext() {
            super.skipToNext();
            callbackHandler.post(callback::onSkipToNext);
        }
    }

    /** The session's own setCallback, past the shadow. */
    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);
    }

    /** The callback of the session created last, as the system would reach it. */
    public static MediaSession.Callback callback() {
        return callback;
    }
}
