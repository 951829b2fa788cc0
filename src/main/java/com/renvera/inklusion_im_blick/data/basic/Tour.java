/*
 * Builds a tour from JSON on top of PlaybackObject's shared fields, adding a description and a
 * comma-separated list of artwork ids; both keys are required. getArtworkIdArray turns that list
 * into integers on demand, and toJson writes the raw list back unchanged.
 */
package com.renvera.inklusion_im_blick.data.basic;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Tour extends PlaybackObject {
    private String description;
    private String commaSeparatedArtworkIds;

    public Tour(Context context, JSONObject json) throws JSONException {
        super(context, "tour", json);
        description = json.getString("beschreibung");
        commaSeparatedArtworkIds = json.getString("kunstwerke");
    }

    public String getDescription() {
        return description;
    }

    /**
     * Splits on commas, trims each piece and keeps only parseable integers in their listed order,
     * so " 4, x,9" yields [4, 9]; duplicates are kept.
     */
    public Integer[] getArtworkIdArray() {
        String[] artworkIdArray = this.commaSeparatedArtworkIds.split(",");
        ArrayList<Integer> intIdArray = new ArrayList<>();
        for (String artworkId : artworkIdArray) {
            try {
                intIdArray.add(Integer.parseInt(artworkId.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return intIdArray.toArray(new Integer[intIdArray.size()]);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject res = super.toJson();
        res.put("beschreibung", description);
        res.put("kunstwerke", commaSeparatedArtworkIds);
        return res;
    }
}
