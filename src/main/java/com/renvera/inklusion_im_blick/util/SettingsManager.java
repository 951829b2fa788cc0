/*
 * Keeps the app's settings in memory as one shared instance, loaded once from a single JSON string
 * in private SharedPreferences and written back whole on every setter call. A missing or
 * unreadable key falls back to that key's default, and a missing or non-JSON string falls back to
 * all defaults. It also resolves where asset data lives: a subfolder of the external files
 * directory named for the device language, or "de" when that folder is absent, under which the
 * exhibition, tour and artwork folders sit.
 */
package com.renvera.inklusion_im_blick.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.common.primitives.Ints;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {
    private static SettingsManager settingsManagerInstance = null;

    private Context context;
    private SharedPreferences settings;

    /* Application settings */
    private int assetsDataVersion;
    private boolean firstStart;
    private boolean simpleLanguageEnabled;

    private boolean autoScanForBeacons;
    private int selectedRSSIThreshold;

    /**
     * The first call creates the instance with the application context, so no Activity is held;
     * later calls ignore their argument.
     */
    public static SettingsManager getInstance(Context context) {
        if (settingsManagerInstance == null)
            settingsManagerInstance = new SettingsManager(context.getApplicationContext());

        return settingsManagerInstance;
    }

    private SettingsManager(Context context) {
        this.context = context;
        // Every setting is stored under the one key "applicationSettings" in this preference file.
        settings = context.getSharedPreferences("AllSenseSettings", Context.MODE_PRIVATE);

        /* Load application settings */
        try {
            // With nothing stored yet the default "" is not valid JSON, so this throws and the
            // outer catch applies every default.
            JSONObject applicationSettings = new JSONObject(settings.getString("applicationSettings", ""));

            // Each key has its own try so that a stored string lacking newer keys still loads the
            // keys it has.
            try {
                assetsDataVersion = applicationSettings.getInt("assetsDataVersion");
            } catch (JSONException e) {
                assetsDataVersion = 0;
            }

            try {
                firstStart = applicationSettings.getBoolean("firstStart");
            } catch (JSONException e) {
                firstStart = true;
            }

            try {
                simpleLanguageEnabled = applicationSettings.getBoolean("simpleLanguageEnabled");
            } catch (JSONException e) {
                simpleLanguageEnabled = false;
            }

            try {
                autoScanForBeacons = applicationSettings.getBoolean("autoScanForBeacons");
            } catch (JSONException e) {
                autoScanForBeacons = true;
            }

            try {
                int value = applicationSettings.getInt("rssiThreshold");
                // Only a value listed in Constants.RSSIThresholdValueArray is accepted; any other
                // stored number falls back to MEDIUM.
                if (Ints.contains(Constants.RSSIThresholdValueArray, value))
                    selectedRSSIThreshold = value;
                else
                    selectedRSSIThreshold = Constants.RSSI_THRESHOLD.MEDIUM;
            } catch (JSONException e) {
                selectedRSSIThreshold = Constants.RSSI_THRESHOLD.MEDIUM;
            }
        } catch (JSONException e) {
            assetsDataVersion = 0;
            firstStart = true;
            simpleLanguageEnabled = false;

            autoScanForBeacons = true;
            selectedRSSIThreshold = Constants.RSSI_THRESHOLD.MEDIUM;
        }
    }

    /**
     * Reads versionName from the package manager, or returns "" when the package cannot be looked
     * up.
     */
    public String getClientVersion() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Example: with device language "en", returns "en" only if the folder "en" exists under the
     * external files directory, otherwise "de".
     */
    public String getAssetsDataLocale() {
        if (new File(context.getExternalFilesDir(null), Locale.getDefault().getLanguage()).exists())
            return Locale.getDefault().getLanguage();
        else
            return "de";
    }

    public int getAssetsDataVersion() {
        return assetsDataVersion;
    }
    /**
     * Each setter updates its field and then rewrites all settings, so memory and storage stay in
     * step.
     */
    public void setAssetsDataVersion(int assetsDataVersion) {
        this.assetsDataVersion = assetsDataVersion;

        storeApplicationSettings();
    }

    public boolean getFirstStart() {
        return firstStart;
    }
    public void setFirstStart(boolean firstStart) {
        this.firstStart = firstStart;

        storeApplicationSettings();
    }

    public boolean getSimpleLanguageEnabled() {
        return simpleLanguageEnabled;
    }
    public void setSimpleLanguageEnabled(boolean simpleLanguageEnabled) {
        this.simpleLanguageEnabled = simpleLanguageEnabled;

        storeApplicationSettings();
    }

    public boolean getAutoScanForBeacons() {
        return autoScanForBeacons;
    }
    public void setAutoScanForBeacons(boolean autoScanForBeacons) {
        this.autoScanForBeacons = autoScanForBeacons;

        storeApplicationSettings();
    }

    public int getSelectedRSSIThreshold() {
        return selectedRSSIThreshold;
    }
    /**
     * A value not in the allowed array is ignored: neither the field nor storage changes.
     */
    public void setSelectedRSSIThreshold(int selectedRSSIThreshold) {
        if (Ints.contains(Constants.RSSIThresholdValueArray, selectedRSSIThreshold)) {
            this.selectedRSSIThreshold = selectedRSSIThreshold;

            storeApplicationSettings();
        }
    }

    /**
     * Builds a fresh object from all five fields instead of patching the old string; apply()
     * commits the edit in memory at once and writes it to disk in the background.
     */
    private void storeApplicationSettings() {
        JSONObject applicationSettings = new JSONObject();

        try {
            applicationSettings.put("assetsDataVersion", assetsDataVersion);
        } catch (JSONException e) {

        }

        try {
            applicationSettings.put("autoScanForBeacons", autoScanForBeacons);
        } catch (JSONException e) {

        }

        try {
            applicationSettings.put("firstStart", firstStart);
        } catch (JSONException e) {

        }

        try {
            applicationSettings.put("simpleLanguageEnabled", simpleLanguageEnabled);
        } catch (JSONException e) {

        }

        try {
            applicationSettings.put("rssiThreshold", selectedRSSIThreshold);
        } catch (JSONException e) {

        }

        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putString("applicationSettings", applicationSettings.toString());
        settingsEditor.apply();
    }

    /**
     * All data folders hang off this language folder, so they follow getAssetsDataLocale on every
     * call.
     */
    private File getLocalizedRootFolder() {
        return new File(context.getExternalFilesDir(null), getAssetsDataLocale());
    }

    public File getExhibitionDataFolder() {
        return new File(getLocalizedRootFolder(), "exhibition");
    }

    public File getTourDataFolder() {
        return new File(getLocalizedRootFolder(), "tour");
    }

    public File getArtworkDataFolder() {
        return new File(getLocalizedRootFolder(), "artwork");
    }
}
