/*
 * Turns bursts of headset button clicks into playback commands: each click raises a counter and
 * restamps the time, and the instance polls itself on a Handler until 500 ms pass without a click.
 * It then starts AudioPlaybackService with play/pause, next or previous for one, two or three
 * clicks, and resets for the next burst.
 */
package com.renvera.inklusion_im_blick.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class HeadsetHelper implements Runnable {
    private static HeadsetHelper HeadsetHelperInstance = null;
    private static final int INTERVAL_IN_MILLISECONDS = 500;

    private Context context;
    private int numberOfHeadSetButtonClicks;
    private long lastClicked;
    private Handler handler;
    private boolean handlerIsRunning;

    /**
     * The first call creates the single instance with the application context; later calls ignore
     * their argument.
     */
    public static HeadsetHelper getInstance(Context context) {
        if (HeadsetHelperInstance == null) {
            HeadsetHelperInstance = new HeadsetHelper(context.getApplicationContext());
        }

        return HeadsetHelperInstance;
    }

    private HeadsetHelper(Context context) {
        this.context = context;
        numberOfHeadSetButtonClicks = 0;
        lastClicked = 0;

        // The no-argument Handler binds to the Looper of the thread that creates the instance, so
        // polling runs on that thread.
        handler = new Handler();
        handlerIsRunning = false;
    }

    /**
     * Only the first click of a burst posts the poller; later clicks just raise the count and push
     * the deadline out.
     */
    public void headsetButtonClicked() {
        numberOfHeadSetButtonClicks++;
        lastClicked = System.currentTimeMillis();

        /* Start Handler to detect a delay between two clicks on headset's button */
        if (!handlerIsRunning) {
            handler.post(this);
            handlerIsRunning = true;
        }
    }

    @Override
    public void run() {
        // Example: clicks at 0 and 300 ms; a poll near 850 ms sees 550 > 500 and sends
        // "action.next".
        if ((System.currentTimeMillis() - lastClicked) > INTERVAL_IN_MILLISECONDS) {
            switch (numberOfHeadSetButtonClicks) {
                case 1: {
                    Intent intent = new Intent(context, AudioPlaybackService.class);
                    intent.setAction("action.playpause");
                    context.startService(intent);
                    break;
                }

                case 2: {
                    Intent intent = new Intent(context, AudioPlaybackService.class);
                    intent.setAction("action.next");
                    context.startService(intent);
                    break;
                }

                case 3: {
                    Intent intent = new Intent(context, AudioPlaybackService.class);
                    intent.setAction("action.prev");
                    context.startService(intent);
                    break;
                }
            }

            // Four or more clicks match no case and are dropped here, but are still reset.
            numberOfHeadSetButtonClicks = 0;
            handler.removeCallbacks(this);
            handlerIsRunning = false;
        } else
            handler.postDelayed(this, 50);
    }
}
