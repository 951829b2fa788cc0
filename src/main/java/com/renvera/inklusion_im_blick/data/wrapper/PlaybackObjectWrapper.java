package com.renvera.inklusion_im_blick.data.wrapper;

import android.content.Context;

import com.renvera.inklusion_im_blick.R;
import com.renvera.inklusion_im_blick.data.basic.Artwork;
import com.renvera.inklusion_im_blick.data.basic.Exhibition;
import com.renvera.inklusion_im_blick.data.basic.PlaybackObject;
import com.renvera.inklusion_im_blick.data.basic.Tour;
import com.renvera.inklusion_im_blick.ui.activity.ArtworkActivity;
import com.renvera.inklusion_im_blick.ui.activity.MainActivity;
import com.renvera.inklusion_im_blick.ui.activity.TourActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairs an exhibition, tour or artwork with a type tag, so it can be written to JSON, rebuilt from
 * it, and sent to the matching activity.
 */
public class PlaybackObjectWrapper {

    public static final String JSON_SERIALIZED = "jsonPlaybackObjectWrapperSerialized";

    private Context context;
    private String type;
    private PlaybackObject playbackObject;

    /**
     * Class constructor
     *
     * @param context The context to work with
     * @param jsonObject The data needed for initialisation
     */
    public PlaybackObjectWrapper(Context context, JSONObject jsonObject) throws JSONException {
        this.context = context;
        // getString throws JSONException when "type" is missing. Any value other than "exhibition"
        // or "tour" is parsed as an artwork, and that value is kept as the type.
        type = jsonObject.getString("type");
        if (type.equals("exhibition"))
            playbackObject = new Exhibition(context, jsonObject);
        else if (type.equals("tour"))
            playbackObject = new Tour(context, jsonObject);
        else
            playbackObject = new Artwork(context, jsonObject);
    }

    /**
     * Class constructor
     *
     * @param context The context to work with
     * @param exhibition The exhibition instance to use
     */
    public PlaybackObjectWrapper(Context context, Exhibition exhibition) {
        this.context = context;
        this.type = "exhibition";
        playbackObject = exhibition;
    }

    /**
     * Class constructor
     *
     * @param context The context to work with
     * @param tour The tour instance to use
     */
    public PlaybackObjectWrapper(Context context, Tour tour) {
        this.context = context;
        this.type = "tour";
        playbackObject = tour;
    }

    /**
     * Class constructor
     *
     * @param context The context to work with
     * @param artwork The artwork instance to use
     */
    public PlaybackObjectWrapper(Context context, Artwork artwork) {
        this.context = context;
        this.type = "artwork";
        playbackObject = artwork;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Return the class of the activity that should be called for the playbackObject type
     *
     * @return The class of the activity that should be called
     */
    public Class<?> getActivityClass() {
        // The runtime class decides here, not the type string. Any unknown class falls through to
        // the artwork screen.
        if (playbackObject instanceof Exhibition)
            return MainActivity.class;
        if (playbackObject instanceof Tour)
            return TourActivity.class;
        return ArtworkActivity.class;
    }

    public PlaybackObject getPlaybackObject() {
        return playbackObject;
    }

    /**
     * Returns the playbackObject encoded as JSON object
     *
     * @return The encoded playbackObject
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = playbackObject.toJson();
        // "type" is put after the object's own fields, so it replaces any "type" key they wrote.
        // The JSON constructor reads this key back to pick the class.
        jsonObject.put("type", this.type);
        return jsonObject;
    }

    @Override
    public String toString() {
        // Each string resource is a format pattern that receives the object's own toString as its
        // first argument.
        if (playbackObject instanceof Exhibition)
            return String.format(context.getResources().getString(R.string.typeExhibition), playbackObject.toString());
        if (playbackObject instanceof Tour)
            return String.format(context.getResources().getString(R.string.typeTour), playbackObject.toString());
        return String.format(context.getResources().getString(R.string.typeArtwork), playbackObject.toString());
    }

    @Override
    public int hashCode() {
        // Hash and equality both delegate to the wrapped object, so context and type are ignored.
        // A null playbackObject throws NullPointerException here.
        return playbackObject.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (!(other instanceof PlaybackObjectWrapper))
            return false;
        PlaybackObjectWrapper otherPlaybackObject = (PlaybackObjectWrapper) other;
        // Two wrappers are equal exactly when their wrapped objects are equal.
        return playbackObject.equals(otherPlaybackObject.getPlaybackObject());

    }
}
