package com.renvera.inklusion_im_blick.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.renvera.inklusion_im_blick.data.basic.Artwork;
import com.renvera.inklusion_im_blick.data.wrapper.PlaybackObjectWrapper;
import com.renvera.inklusion_im_blick.listener.ArtworkListListener;
import com.renvera.inklusion_im_blick.util.FileUtility;
import com.renvera.inklusion_im_blick.util.SettingsManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Singleton holding the selected artwork, the last detected artwork list, and at most one
 * background load at a time.
 */
public class ArtworkManager {

    private static ArtworkManager artworkManagerInstance;
    private Context context;
    private PerformArtworkListQuery performArtworkListQuery;
    private PlaybackObjectWrapper selectedArtwork;
    private ArrayList<Artwork> detectedArtworkList;
    private SettingsManager settingsManagerInstance;

    /**
     * Singleton access method
     *
     * @param context The context to be used for the application
     * @return the singleton instance of the class
     */
    public static ArtworkManager getInstance(Context context) {
        if (artworkManagerInstance == null) {
            // Stores the application context, so the singleton never keeps an activity alive.
            artworkManagerInstance = new ArtworkManager(context.getApplicationContext());
        }
        return artworkManagerInstance;
    }

    /**
     * Private constructor with the context to work with
     *
     * @param context The context to be used for the application
     */
    private ArtworkManager(Context context) {
        this.context = context;
        settingsManagerInstance = SettingsManager.getInstance(context);
        selectedArtwork = null;
        detectedArtworkList = new ArrayList<>();
        performArtworkListQuery = null;
    }

    /**
     * Returns the the selected artwork
     *
     * @return The artwork instance
     */
    public PlaybackObjectWrapper getSelectedArtwork() {
        return this.selectedArtwork;
    }

    /**
     * Set up the selected artwork
     *
     * @param newArtwork The new artwork instance.
     */
    public void setSelectedArtwork(PlaybackObjectWrapper newArtwork) {
        this.selectedArtwork = newArtwork;
    }

    /**
     * Returns the the detected artwork list in the last scan
     *
     * @return The artwork list instance
     */
    public ArrayList<Artwork> getDetectedArtworkList() {
        // Returns the stored list itself, so changes made by callers are seen here.
        return this.detectedArtworkList;
    }

    /**
     * Set up the detected artwork list
     *
     * @param newList The new artwork list instance.
     */
    public void setDetectedArtworkList(ArrayList<Artwork> newList) {
        this.detectedArtworkList = newList;
    }

    /**
     * Starts the retrieve of the artwork list
     *
     * @param artworkListListener Listener to notify when done
     * @param identifications The identifications of the artworks to load
     */
    public void requestArtworkList(ArtworkListListener artworkListListener, Integer[] identifications) {
        // A second request while one is running starts no new load. It only redirects the result
        // to the new listener, and these identifications are ignored.
        if (artworkListRequestInProgress()) {
            performArtworkListQuery.updateListener(artworkListListener);
        } else {
            performArtworkListQuery = new PerformArtworkListQuery(artworkListListener);
            performArtworkListQuery.execute(identifications);
        }
    }

    /**
     * Is the request for loading the artwork list still in progress?
     *
     * @return true if in progress, false otherwise
     */
    public boolean artworkListRequestInProgress() {
        // A FINISHED or cancelled task is done, so a request after a cancel starts a new load.
        return (performArtworkListQuery != null) && (performArtworkListQuery.getStatus() != AsyncTask.Status.FINISHED)
                && !performArtworkListQuery.isCancelled();
    }

    /**
     * Cancels the current request for creating the artwork list
     */
    public void cancelArtworkListRequest() {
        // After cancelling, the listener receives null through onCancelled instead of
        // onPostExecute.
        if (artworkListRequestInProgress())
            performArtworkListQuery.cancel();
    }

    /**
     * Class defining an artwork request
     */
    private class PerformArtworkListQuery extends AsyncTask<Integer[], Void, ArrayList<Artwork>> {

        private ArtworkListListener artworkListListener;

        public PerformArtworkListQuery(ArtworkListListener artworkListListener) {
            this.artworkListListener = artworkListListener;
        }

        @Override
        protected ArrayList<Artwork> doInBackground(Integer[]... artworkIdentificationsList) {
            ArrayList<Artwork> artworkList;

            try {
                artworkList = new ArrayList<>();
                // Only the first varargs array is read. requestArtworkList always passes exactly
                // one.
                for (int i=0; i < artworkIdentificationsList[0].length; i++) {
                    // Example: data folder "/d" and identification 7 give "/d/7/". An
                    // identification without a folder is skipped, so the result can be shorter
                    // than the input, or empty.
                    File specificArtworkFolder = new File(String.format("%1$s/%2$d/", settingsManagerInstance.getArtworkDataFolder(), artworkIdentificationsList[0][i]));
                    if (specificArtworkFolder.exists()) {
                        File artworkFile = new File(specificArtworkFolder, "data.json");
                        artworkList.add(new Artwork(context, FileUtility.readJsonObjectFromFile(artworkFile)));
                    }
                }
            } catch (IOException | JSONException | NullPointerException excp) {
                System.out.println("xxx artworkList: " + excp.getMessage());
                artworkList = null;
            }

            return artworkList;
        }

        @Override
        protected void onPostExecute(ArrayList<Artwork> artworkList) {
            // A null listener is allowed, and the result is then dropped.
            if (artworkListListener != null)
                artworkListListener.artworkListRequestFinished(artworkList);
        }

        @Override
        protected void onCancelled(ArrayList<Artwork> artworkList) {
            if (artworkListListener != null)
                artworkListListener.artworkListRequestFinished(null);
        }

        public void cancel() {
            // true interrupts the worker thread if it is already running.
            this.cancel(true);
        }

        public void updateListener(ArtworkListListener artworkListListener) {
            this.artworkListListener = artworkListListener;
        }
    }
}
