/*
 * Shows the tours from TourManager in a list and opens TourActivity for the one tapped. The
 * manager is fetched in onAttach, each onResume clears the list and asks it for tours, and onPause
 * cancels a request still running. The result comes back through tourListRequestFinished, which
 * puts the tours in a TourListAdapter or shows a failure text in the empty-list label. A tapped
 * tour is handed to TourActivity as serialized JSON of a PlaybackObjectWrapper.
 */
package com.renvera.inklusion_im_blick.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvera.inklusion_im_blick.R;
import com.renvera.inklusion_im_blick.data.basic.Tour;
import com.renvera.inklusion_im_blick.data.wrapper.PlaybackObjectWrapper;
import com.renvera.inklusion_im_blick.listener.TourListListener;
import com.renvera.inklusion_im_blick.manager.TourManager;
import com.renvera.inklusion_im_blick.ui.activity.TourActivity;
import com.renvera.inklusion_im_blick.util.TextStyleUtility;

import java.util.ArrayList;

import org.json.JSONException;

public class TourListFragment extends Fragment implements TourListListener {

    public static TourListFragment newInstance() {
        return new TourListFragment();
    }

    private ListView listViewTours;
    private TextView labelEmptyTourList;

    private TourManager tourManagerInstance;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Taken here so it is set before onResume calls requestTourList and onPause calls
        // cancelTourListRequest.
        tourManagerInstance = TourManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tour_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listViewTours = (ListView) view.findViewById(R.id.listViewTours);
        listViewTours.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // read the selected "Tour" and start the tour
                Tour tour = (Tour) parent.getItemAtPosition(position);
                if (tour != null) {
                    Intent tourActivityIntent = new Intent(getActivity(), TourActivity.class);

                    try {

                        // create a playback object wrapper for the tour activity and pass it by serialized JSON using the key "jsonPlaybackObjectWrapperSerialized"
                        PlaybackObjectWrapper playbackObjectWrapperInstance = new PlaybackObjectWrapper(
                                getActivity(),
                                tour
                        );
                        tourActivityIntent.putExtra(
                                "jsonPlaybackObjectWrapperSerialized",
                                playbackObjectWrapperInstance.toJson().toString()
                        );
                    } catch (JSONException e) {}
                    startActivity(tourActivityIntent);
                }
            }
        });
        labelEmptyTourList = (TextView) view.findViewById(R.id.labelEmptyTourList);
        // While the adapter is null or has a count of zero, the ListView shows this label in its
        // place, so its text is the only thing on screen then.
        listViewTours.setEmptyView(labelEmptyTourList);
    }

    @Override
    public void onPause() {
        super.onPause();

        tourManagerInstance.cancelTourListRequest(); // cancel tour request in case it is still running
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the adapter shows the empty view, which then carries the wait message until
        // tourListRequestFinished replaces it.
        listViewTours.setAdapter(null); // reset adapter, just in case
        labelEmptyTourList.setText(getResources().getString(R.string.messagePleaseWait));
        tourManagerInstance.requestTourList(this); // request the tour list, this fragment is notified when it is finished
    }

    @Override
    public void tourListRequestFinished(ArrayList<Tour> tourList) {
        // A null list marks a failed request; a list that is not null, even an empty one, counts
        // as success.
        if (tourList != null) {

            // the tour request finished succesfully, update the UI with the tour list
            listViewTours.setAdapter(new TourListAdapter(getActivity(), tourList));
            // With an empty list the empty view stays visible but now shows no text.
            labelEmptyTourList.setText("");
        }
        else {

            // reset adapter & display "failed" message
            listViewTours.setAdapter(null);
            labelEmptyTourList.setText(getResources().getString(R.string.tourListRequestFailed));
        }
    }

    /**
     * Only the context and layout go to the ArrayAdapter constructor, so its own item store stays
     * empty; getCount and getItem are overridden so the ListView reads tourList instead.
     */
    public class TourListAdapter extends ArrayAdapter<Tour> {

        /**
         * Inner class that represents each item in the UI.
         */
        private class EntryHolder {
            public TextView labelTour;
        }

        private LayoutInflater m_inflater;
        private ArrayList<Tour> tourList;

        public TourListAdapter(Context context, ArrayList<Tour> tourList) {
            super(context, R.layout.layout_single_text_view);
            this.m_inflater = LayoutInflater.from(context);
            this.tourList = tourList;
        }

        /**
         * The view is cached for performance reasons to avoid unnecessary view inflation for recycled list cells.
         * If the converted view convertView is not null, just use it as it is.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EntryHolder cellViewInstance;
            if (convertView == null) {
                cellViewInstance = new EntryHolder();
                convertView = m_inflater.inflate(R.layout.layout_single_text_view, parent, false);

                cellViewInstance.labelTour = (TextView) convertView.findViewById(R.id.label);
                convertView.setTag(cellViewInstance);
            }
            else {
                cellViewInstance = (EntryHolder) convertView.getTag();
            }
            final Tour tourInstance = getItem(position);
            // The result depends on the format resource; if it holds a line break, the styling
            // below covers the text before it, e.g. "Tour A\nDetails" gets indices 0 to 6, "Tour
            // A", in bold red.
            final String rawTourLabel = String.format(getResources().getString(R.string.labelTourTitleAndDescription), tourInstance.getName(), tourInstance.getDescription());
            cellViewInstance.labelTour.setText(TextStyleUtility.boldAndRed(rawTourLabel, 0, rawTourLabel.indexOf("\n")));

            return convertView;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the empty view shows instead of rows.
            return tourList != null ? tourList.size() : 0;
        }

        @Override
        public Tour getItem(int position) {
            // Positions run from 0 to getCount() - 1; the ListView only asks for those, and any
            // other index throws from ArrayList.get.
            return tourList.get(position);
        }
    }
}
