package com.renvera.inklusion_im_blick.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.renvera.inklusion_im_blick.data.basic.Exhibition;
import com.renvera.inklusion_im_blick.listener.ExhibitionListListener;
import com.renvera.inklusion_im_blick.util.FileUtility;
import com.renvera.inklusion_im_blick.util.SettingsManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

/**
 * Singleton that loads every exhibition from disk in the background, with at most one load running
 * at a time.
 */
public class ExhibitionManager {

    private static ExhibitionManager exhibitionManagerInstance;
    private Context context;
    private PerformExhibitionListQuery performExhibitionListQuery;
    private SettingsManager settingsManagerInstance;

    /**
     * Singleton access method
     *
     * @param context The context to be used for the application
     * @return the singleton instance of the class
     */
    public static ExhibitionManager getInstance(Context context) {
        if (exhibitionManagerInstance == null) {
            // Stores the application context, so the singleton never keeps an activity alive.
            exhibitionManagerInstance = new ExhibitionManager(context.getApplicationContext());
        }
        return exhibitionManagerInstance;
    }

    /**
     * Private constructor with the context to work with
     *
     * @param context The context to be used for the application
     */
    private ExhibitionManager(Context context) {
        this.context = context;
        settingsManagerInstance = SettingsManager.getInstance(context);
        performExhibitionListQuery = null;
    }

    /**
     * Starts the retrieve of the exhibition list
     *
     * @param exhibitionListListener Listener to notify when done
     */
    public void requestExhibitionList(ExhibitionListListener exhibitionListListener) {
        if (exhibitionListRequestInProgress()) {
            // A request during a running load starts nothing new. It only moves the result to the
            // new listener, and the old one gets no callback.
            performExhibitionListQuery.updateListener(exhibitionListListener);
        } else {
            performExhibitionListQuery = new PerformExhibitionListQuery(exhibitionListListener);
            performExhibitionListQuery.execute();
        }
    }

    /**
     * Is the request for loading the exhibition list still in progress?
     *
     * @return true if in progress, false otherwise
     */
    public boolean exhibitionListRequestInProgress() {
        // A FINISHED or cancelled task is done, so a request after a cancel starts a new load.
        return (performExhibitionListQuery != null) && (performExhibitionListQuery.getStatus() != AsyncTask.Status.FINISHED)
                && !performExhibitionListQuery.isCancelled();
    }


    /**
     * Cancels the current request for creating the exhibition list
     */
    public void cancelExhibitionListRequest() {
        if (exhibitionListRequestInProgress())
            performExhibitionListQuery.cancel();
    }

    /**
     * Class defining an exhibition request
     */
    private class PerformExhibitionListQuery extends AsyncTask<Void, Void, ArrayList<Exhibition>> {

        private ExhibitionListListener exhibitionListListener;

        public PerformExhibitionListQuery(ExhibitionListListener exhibitionListListener) {
            this.exhibitionListListener = exhibitionListListener;
        }

        @Override
        protected ArrayList<Exhibition> doInBackground(Void... params) {
            ArrayList<Exhibition> exhibitionList;

            try {
                exhibitionList = new ArrayList<>();
                // listFiles returns null for a missing or unreadable folder. The loop then throws
                // NullPointerException, and the result becomes null.
                File[] allFiles = settingsManagerInstance.getExhibitionDataFolder().listFiles();
                for (File singleFile : allFiles) {
                    // Every entry is expected to be a folder containing data.json. If one entry
                    // fails, the whole load fails.
                    File exhibitionFile = new File(singleFile, "data.json");
                    exhibitionList.add(new Exhibition(context, FileUtility.readJsonObjectFromFile(exhibitionFile)));
                }
                // listFiles gives no defined order, so the list is sorted by Exhibition's natural
                // ordering.
                Collections.sort(exhibitionList);
            } catch (IOException | JSONException | NullPointerException excp) {
                System.out.println("xxx exhibitionList: " + excp.getMessage());
                exhibitionList = null;
            }

            return exhibitionList;
        }

        @Override
        protected void onPostExecute(ArrayList<Exhibition> exhibitionList) {
            if (exhibitionListListener != null)
                exhibitionListListener.exhibitionListRequestFinished(exhibitionList);
        }

        @Override
        protected void onCancelled(ArrayList<Exhibition> exhibitionList) {
            // A cancelled load always reports null, even if some exhibitions were already read.
            if (exhibitionListListener != null)
                exhibitionListListener.exhibitionListRequestFinished(null);
        }

        public void cancel() {
            this.cancel(true);
        }

        public void updateListener(ExhibitionListListener exhibitionListListener) {
            this.exhibitionListListener = exhibitionListListener;
        }
    }
}
