/*
 * Builds an exhibition record from JSON on top of PlaybackObject's shared fields, adding a banner
 * image, teaser and description texts, and contact details. Every extra key is read with
 * getString, so any missing one makes the constructor throw JSONException. The teaser and the
 * description each have a simple-language variant, chosen by the current setting on each call.
 * toJson writes all fields back under the keys they were read from.
 */
package com.renvera.inklusion_im_blick.data.basic;

import android.content.Context;
import android.text.TextUtils;

import com.renvera.inklusion_im_blick.util.SettingsManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Exhibition extends PlaybackObject {
    private String bannerURL;
    private String teaser;
    private String teaserLS;
    private String description;
    private String descriptionLS;
    private String emailAddress;
    private String postAddress;
    private String website;

    public Exhibition(Context context, JSONObject json) throws JSONException {
        super(context, "exhibition", json);
        bannerURL = json.getString("banner_url");
        teaser = json.getString("theaser");
        teaserLS = json.getString("theaser_ls");
        description = json.getString("beschreibung");
        descriptionLS = json.getString("beschreibung_ls");
        emailAddress = json.getString("emailadresse");
        postAddress = json.getString("anschrift");
        website = json.getString("www");
    }

    /**
     * Resolves the banner only to an existing file under getLocalPath; a missing name or an absent
     * file yields null, so callers must handle a banner that is not stored locally.
     */
    public String getBannerURL() {
        File destinationFile;
        if (!TextUtils.isEmpty(this.bannerURL)) {
            destinationFile = new File(super.getLocalPath(), this.bannerURL);
            if (destinationFile.exists()) {
                return destinationFile.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Unlike PlaybackObject's media getters, this returns the simple-language text whenever the
     * setting is on, even if that text is empty.
     */
    public String getTeaser() {
        if (SettingsManager.getInstance(super.getContext()).getSimpleLanguageEnabled()) {
            return teaserLS;
        } else {
            return teaser;
        }
    }

    public String getDescription() {
        if (SettingsManager.getInstance(super.getContext()).getSimpleLanguageEnabled()) {
            return descriptionLS;
        } else {
            return description;
        }
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPostAddress() {
        return postAddress;
    }

    public String getWebsite() {
        return website;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject res = super.toJson();
        res.put("banner_url", bannerURL);
        res.put("theaser", teaser);
        res.put("theaser_ls", teaserLS);
        res.put("beschreibung", description);
        res.put("beschreibung_ls", descriptionLS);
        res.put("emailadresse", emailAddress);
        res.put("anschrift", postAddress);
        res.put("www", website);
        return res;
    }
}
