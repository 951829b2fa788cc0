/*
 * Holds the fields common to every content object: id, name, file names for the audio description
 * and the sign language video, and an optional beacon id. It turns those file names into usable
 * paths or URLs. Each object's files live in a folder built from the app's external files
 * directory, the assets locale from SettingsManager, the subclass's folder name and the id. The
 * same segments are appended to BuildConfig.SERVER_URL to form a remote address. Identity is the
 * pair of id and folder name, while ordering uses the id alone.
 */
package com.renvera.inklusion_im_blick.data.basic;

import android.content.Context;
import android.text.TextUtils;

import com.renvera.inklusion_im_blick.BuildConfig;
import com.renvera.inklusion_im_blick.util.SettingsManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlaybackObject implements Comparable<PlaybackObject> {
    private Context context;
    private String folderName;
    private int id;
    private String name;
    private String audioDescription;
    private String audioDescriptionLS;
    private String signLanguage;
    private String signLanguageLS;
    /**
     * Zero is the value used when "beacon_id" is absent.
     */
    private int beaconId;

    /**
     * "id", "name", "audio_description_url" and "sign_language_url" are required; the two "_ls"
     * variants default to an empty string and the beacon id to zero when missing.
     */
    public PlaybackObject(Context context, String folderName, JSONObject json) throws JSONException {
        this.context = context;
        id = json.getInt("id");
        this.folderName = folderName;
        name = json.getString("name");
        audioDescription = json.getString("audio_description_url");
        try {
            audioDescriptionLS = json.getString("audio_description_url_ls");
        } catch (JSONException ex) {
            audioDescriptionLS = "";
        }
        signLanguage = json.getString("sign_language_url");
        try {
            signLanguageLS = json.getString("sign_language_url_ls");
        } catch (JSONException ex) {
            signLanguageLS = "";
        }
        try {
            beaconId = json.getInt("beacon_id");
        } catch (JSONException ex) {
            beaconId = 0;
        }
    }

    public Context getContext() {
        return context;
    }

    public String getFolderName() {
        return folderName;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAudioDescriptionURL() {
        File destinationFile;
        // The simple-language branch is taken only when the variant name is non-empty and the
        // setting is on; with the setting on but no "_ls" name, the standard audio is used
        // instead.
        if (!TextUtils.isEmpty(audioDescriptionLS) &&
                SettingsManager.getInstance(this.context).getSimpleLanguageEnabled()) {
            destinationFile = new File(this.getLocalPath(), this.audioDescriptionLS);
            if (destinationFile.exists()) {
                return destinationFile.getAbsolutePath();
            }
            // When the file is not stored locally, the remote address is the server URL, a slash
            // and the file name; if no server URL is configured, the method falls through to null.
            if (this.getServerURL() != null) {
                return String.format("%1$s/%2$s",
                        this.getServerURL(),
                        this.audioDescriptionLS);
            }
        } else if (!TextUtils.isEmpty(this.audioDescription)) {
            destinationFile = new File(this.getLocalPath(), this.audioDescription);
            if (destinationFile.exists()) {
                return destinationFile.getAbsolutePath();
            }
            if (this.getServerURL() != null) {
                return String.format("%1$s/%2$s",
                        this.getServerURL(),
                        this.audioDescription);
            }
        }
        // Null means neither a local file nor a server address is available, including when the
        // chosen name is empty.
        return null;
    }

    /**
     * Uses the same selection and fallback order as getAudioDescriptionURL, applied to the sign
     * language video names.
     */
    public String getSignLanguageURL() {
        File destinationFile;
        if (!TextUtils.isEmpty(signLanguageLS) &&
                SettingsManager.getInstance(this.context).getSimpleLanguageEnabled()) {
            destinationFile = new File(this.getLocalPath(), this.signLanguageLS);
            if (destinationFile.exists()) {
                return destinationFile.getAbsolutePath();
            }
            if (this.getServerURL() != null) {
                return String.format("%1$s/%2$s",
                        this.getServerURL(),
                        this.signLanguageLS);
            }
        } else if (!TextUtils.isEmpty(this.signLanguage)) {
            destinationFile = new File(this.getLocalPath(), this.signLanguage);
            if (destinationFile.exists()) {
                return destinationFile.getAbsolutePath();
            }
            if (this.getServerURL() != null) {
                return String.format("%1$s/%2$s",
                        this.getServerURL(),
                        this.signLanguage);
            }
        }
        return null;
    }

    // The subtitle file shares the video's base name, with a .vtt extension.
    public String getSubtitleURLForSignLanguageVideo() {
        // Only local subtitle files are looked up; unlike the video getter there is no server
        // fallback, so a video served remotely gets null here.
        File destinationFile;
        if (!TextUtils.isEmpty(this.signLanguageLS) &&
                SettingsManager.getInstance(this.context).getSimpleLanguageEnabled()) {
            destinationFile = new File(this.getLocalPath(),
                    this.signLanguageLS.substring(0, this.signLanguageLS.lastIndexOf('.')) + ".vtt");
            if (destinationFile.exists()) {
                return destinationFile.getAbsolutePath();
            }
        } else if (!TextUtils.isEmpty(this.signLanguage)) {
            destinationFile = new File(this.getLocalPath(),
                    this.signLanguage.substring(0, this.signLanguage.lastIndexOf('.')) + ".vtt");
            if (destinationFile.exists()) {
                return destinationFile.getAbsolutePath();
            }
        }
        return null;
    }

    public int getBeaconId() {
        return beaconId;
    }

    /**
     * For an artwork with id 7 and assets locale "de", the path is the external files directory
     * followed by "/de/artwork/7"; the locale is re-read on each call, so changing it changes
     * where files are looked up.
     */
    public String getLocalPath() {
        return String.format("%1$s/%2$s/%3$s/%4$d",
                this.context.getExternalFilesDir(null),
                SettingsManager.getInstance(this.context).getAssetsDataLocale(),
                this.folderName,
                this.id);
    }

    /**
     * Mirrors getLocalPath with the configured server URL as the root, and returns null when that
     * URL is empty.
     */
    public String getServerURL() {
        String serverUrl = BuildConfig.SERVER_URL;
        if (!TextUtils.isEmpty(serverUrl)) {
            return String.format("%1$s/%2$s/%3$s/%4$d",
                    serverUrl,
                    SettingsManager.getInstance(this.context).getAssetsDataLocale(),
                    this.folderName,
                    this.id);
        }
        return null;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject res = new JSONObject();
        res.put("id", id);
        res.put("name", name);
        res.put("audio_description_url", audioDescription);
        res.put("audio_description_url_ls", audioDescriptionLS);
        res.put("sign_language_url", signLanguage);
        res.put("sign_language_url_ls", signLanguageLS);
        // The beacon key is written only for positive ids, so the zero default stays absent and
        // reads back as zero.
        if (beaconId > 0) {
            try {
                res.put("beacon_id", beaconId);
            } catch (JSONException ignored) {
            }
        }
        return res;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Combines the id and the folder name, so an artwork and a tour with the same id usually hash
     * differently, consistent with equals.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + id;
        result = 31 * result + folderName.hashCode();

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof PlaybackObject)) {
            return false;
        } else {
            PlaybackObject compObject = (PlaybackObject) obj;
            // Objects of different subclasses with the same id are unequal because their folder
            // names differ; the context and the text fields are not compared.
            return this.id == compObject.id &&
                    this.folderName.equals(compObject.folderName);
        }
    }

    /**
     * Orders by id alone, returning -1, 0 or 1; for example ids 3 and 5 give -1. The folder name
     * is ignored here, unlike in equals.
     */
    @Override
    public int compareTo(PlaybackObject another) {
        if (id == another.getId()) {
            return 0;
        } else if (id < another.getId()) {
            return -1;
        } else {
            return 1;
        }
    }
}
