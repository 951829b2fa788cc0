package com.renvera.inklusion_im_blick.util;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.renvera.inklusion_im_blick.BuildConfig;
import com.renvera.inklusion_im_blick.R;

import java.io.File;
import java.io.IOException;

/**
 * Application entry point: registers the player notification channel and, when the stored assets
 * version is older than the build's, replaces the files in the external files directory with the
 * contents of "data.zip".
 */
public class GlobalInstance extends Application {
    /**
     * Resolves to "com.renvera.inklusion_im_blick.player"; notifications for the player must use
     * this ID on API 26+.
     */
    public static final String PLAYER_NOTIFICATION_CHANNEL_ID = String.format("%1$s.player", BuildConfig.APPLICATION_ID);

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();

        /* Check whether App assets must be updated */
        SettingsManager settingsManager = SettingsManager.getInstance(this);
        // SettingsManager reports 0 when nothing is stored, so a fresh install unzips whenever
        // ASSETS_DATA_VERSION is above 0.
        if (settingsManager.getAssetsDataVersion() < BuildConfig.ASSETS_DATA_VERSION) {
            /* Delete first old data files */
            for (File oldFile : getExternalFilesDir(null).listFiles())
                FileUtility.deleteFolder(oldFile);

            /* Unzip new data files */
            try {
                FileUtility.unzipAsset(this, "data.zip", getExternalFilesDir(null));
            } catch (IOException ex) {
                // Partly unpacked files are removed so old and new data never stay mixed.
                for (File file : getExternalFilesDir(null).listFiles())
                    FileUtility.deleteFolder(file);

                /* Show error message */
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent messageIntent = new Intent("action.show_message");
                        messageIntent.putExtra("message", getResources().getString(R.string.messageUnzipResourcesError));
                        LocalBroadcastManager.getInstance(GlobalInstance.this).sendBroadcast(messageIntent);
                    }
                }, 500);

                /* Version is not stored, so unzipping is retried on next start */
                return;
            } catch (Throwable ex) {
                // Any other failure still stores the new version, so the unzip is not retried on
                // the next start, then rethrows.
                settingsManager.setAssetsDataVersion(BuildConfig.ASSETS_DATA_VERSION);
                throw ex;
            }

            settingsManager.setAssetsDataVersion(BuildConfig.ASSETS_DATA_VERSION);
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = getResources().getString(R.string.playerNotificationChannelName);
            String description = getResources().getString(R.string.playerNotificationChannelDescription);
            // Low importance shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(PLAYER_NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);

            // Register the channel with the system.
            notificationManager.createNotificationChannel(channel);
        }
    }
}
