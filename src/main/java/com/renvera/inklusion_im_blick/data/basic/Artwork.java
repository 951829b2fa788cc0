/*
 * Builds an artwork record from a JSON object on top of the shared fields that PlaybackObject
 * parses, and toJson writes its own fields back under the same keys. The description switches
 * between the standard text and the "_ls" text according to the simple-language setting, which is
 * read at call time. The image path resolves only to a file that already exists under the object's
 * local folder. The detection timestamp is held in memory only and is not part of the JSON.
 */
package com.renvera.inklusion_im_blick.data.basic;

import android.content.Context;
import android.text.TextUtils;

import com.renvera.inklusion_im_blick.R;
import com.renvera.inklusion_im_blick.util.SettingsManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Artwork extends PlaybackObject {
    private String imageURL;
    private String artistName;
    private String description;
    private String descriptionLS;
    private String genre;
    private String format;
    private String note;

    private long lastDetected;

    /**
     * getString makes every key read here required, so a missing one throws JSONException out of
     * the constructor; "format" and "hinweis" are optional and fall back to an empty string.
     */
    public Artwork(Context context, JSONObject json) throws JSONException {
        super(context, "artwork", json);
        imageURL = json.getString("bild_url");
        artistName = json.getString("kuenstler_name");
        description = json.getString("beschreibung");
        descriptionLS = json.getString("beschreibung_ls");
        genre = json.getString("genre");
        try {
            format = json.getString("format");
        } catch (JSONException ex) {
            format = "";
        }
        try {
            note = json.getString("hinweis");
        } catch (JSONException ex) {
            note = "";
        }

        // Zero means the artwork has not been detected since this object was created;
        // updateLastDetected replaces it with the current wall-clock time in milliseconds.
        lastDetected = 0;
    }

    /**
     * Returns the absolute path of the image inside getLocalPath, or null when no image name is
     * set or the file is not stored there; unlike the audio and video getters, there is no server
     * fallback.
     */
    public String getImageURL() {
        File destinationFile;
        if (!TextUtils.isEmpty(this.imageURL)) {
            destinationFile = new File(super.getLocalPath(), this.imageURL);
            if (destinationFile.exists()) {
                return destinationFile.getAbsolutePath();
            }
        }
        return null;
    }

    public String getArtistName() {
        return this.artistName;
    }

    public String getDescription() {
        // The setting is read on every call, so toggling it changes the returned text without
        // rebuilding the object.
        if (SettingsManager.getInstance(super.getContext()).getSimpleLanguageEnabled()) {
            return descriptionLS;
        } else {
            return description;
        }
    }

    public String getGenre() {
        return genre;
    }

    public String getFormat() {
        return format;
    }

    public String getNote() {
        return note;
    }

    public long getLastDetected() {
        return lastDetected;
    }

    public void updateLastDetected() {
        lastDetected = System.currentTimeMillis();
    }

    /**
     * lastDetected is left out, so a round trip through JSON resets it to zero.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject res = super.toJson();
        res.put("bild_url", imageURL);
        res.put("kuenstler_name", artistName);
        res.put("beschreibung", description);
        res.put("beschreibung_ls", descriptionLS);
        res.put("genre", genre);
        res.put("format", format);
        res.put("hinweis", note);
        return res;
    }

    @Override
    public String toString() {
        // With an artist, the title comes from a string resource formatted with the name and the
        // artist as its two arguments; otherwise only the name is returned.
        if (!TextUtils.isEmpty(this.artistName)) {
            return String.format(this.getContext().getResources().getString(R.string.artworkTitleAndArtist),
                    this.getName(), this.artistName);
        } else {
            return super.toString();
        }
    }
}
