package com.renvera.inklusion_im_blick.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.renvera.inklusion_im_blick.data.basic.Tour;
import com.renvera.inklusion_im_blick.data.wrapper.PlaybackObjectWrapper;
import com.renvera.inklusion_im_blick.listener.TourListListener;
import com.renvera.inklusion_im_blick.util.FileUtility;
import com.renvera.inklusion_im_blick.util.SettingsManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

/**
 * Singleton holding the selected tour and at most one background load of the tour list.
 */
public class TourManager {

    private static TourManager tourManagerInstance;
    private Context context;
    private PerformTourListQuery performTourListQuery;
    private PlaybackObjectWrapper selectedTour;
    private SettingsManager settingsManagerInstance;

    /**
     * Singleton access method
     *
     * @param context The context to be used for the application
     * @return the singleton instance of the class
     */
    public static TourManager getInstance(Context context) {
        if (tourManagerInstance == null) {
            // Stores the application context, so the singleton never keeps an activity alive.
            tourManagerInstance = new TourManager(context.getApplicationContext());
        }
        return tourManagerInstance;
    }

    /**
     * Private constructor with the context to work with
     *
     * @param context The context to be used for the application
     */
    private TourManager(Context context) {
        this.context = context;
        settingsManagerInstance = SettingsManager.getInstance(context);
        selectedTour = null;
        performTourListQuery = null;
    }

    /**
     * Returns the the current selected tour
     *
     * @return The tour instance
     */
    public PlaybackObjectWrapper getSelectedTour() {
        // Null until setSelectedTour is called.
        return this.selectedTour;
    }

    /**
     * Set up the selected tour
     *
     * @param newTour The new tour instance.
     */
    public void setSelectedTour(PlaybackObjectWrapper newTour) {
        this.selectedTour = newTour;
    }

    /**
     * Starts the retrieve of the tour list
     *
     * @param tourListListener Listener to notify when done
     */
    public void requestTourList(TourListListener tourListListener) {
        if (tourListRequestInProgress()) {
            // A request during a running load starts nothing new. It only moves the result to the
            // new listener, and the old one gets no callback.
            performTourListQuery.updateListener(tourListListener);
        } else {
            performTourListQuery = new PerformTourListQuery(tourListListener);
            performTourListQuery.execute();
        }
    }

    /**
     * Is the request for loading the tour list still in progress?
     *
     * @return true if in progress, false otherwise
     */
    public boolean tourListRequestInProgress() {
        // A FINISHED or cancelled task is done, so a request after a cancel starts a new load.
        return (performTourListQuery != null) && (performTourListQuery.getStatus() != AsyncTask.Status.FINISHED)
                && !performTourListQuery.isCancelled();
    }

    /**
     * Cancels the current request for creating the tour list
     */
    public void cancelTourListRequest() {
        if (tourListRequestInProgress())
            performTourListQuery.cancel();
    }

    /**
     * Class defining a tour request
     */
    private class PerformTourListQuery extends AsyncTask<Void, Void, ArrayList<Tour>>  {

        private TourListListener tourListListener;

        public PerformTourListQuery(TourListListener tourListListener) {
            this.tourListListener = tourListListener;
        }

        @Override
        protected ArrayList<Tour> doInBackground(Void... params) {
            ArrayList<Tour> tourList;

            try {
                tourList = new ArrayList<>();
                // listFiles returns null for a missing or unreadable folder. The loop then throws
                // NullPointerException, and the result becomes null.
                File[] allFiles = settingsManagerInstance.getTourDataFolder().listFiles();
                for (File singleFile : allFiles) {
                    // Every entry is expected to be a folder containing data.json. If one entry
                    // fails, the whole list becomes null.
                    File tourFile = new File(singleFile, "data.json");
                    tourList.add(new Tour(context, FileUtility.readJsonObjectFromFile(tourFile)));
                }
                // listFiles gives no defined order, so tours are sorted by their natural ordering.
                Collections.sort(tourList);
            } catch (IOException | JSONException | NullPointerException excp) {
                System.out.println("xxx tourList: " + excp.getMessage());
                tourList = null;
            }

            return tourList;
        }

        @Override
        protected void onPostExecute(ArrayList<Tour> tourList) {
            if (tourListListener != null)
                tourListListener.tourListRequestFinished(tourList);
        }

        @Override
        protected void onCancelled(ArrayList<Tour> tourList) {
            // A cancelled load always reports null, even if some tours were already read.
            if (tourListListener != null)
                tourListListener.tourListRequestFinished(null);
        }

        public void cancel() {
            // true interrupts the worker thread if it is already running.
            this.cancel(true);
        }

        public void updateListener(TourListListener tourListListener) {
            this.tourListListener = tourListListener;
        }
    }
}
