package com.renvera.inklusion_im_blick.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvera.inklusion_im_blick.R;
import com.renvera.inklusion_im_blick.data.basic.Exhibition;
import com.renvera.inklusion_im_blick.data.wrapper.PlaybackObjectWrapper;
import com.renvera.inklusion_im_blick.listener.ExhibitionListListener;
import com.renvera.inklusion_im_blick.manager.ExhibitionManager;
import com.renvera.inklusion_im_blick.ui.activity.VideoViewActivity;
import com.renvera.inklusion_im_blick.ui.dialog.ShowImageDialog;
import com.renvera.inklusion_im_blick.util.AudioPlaybackService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Shows the first exhibition the manager returns. The banner and both accessibility buttons keep
 * that exhibition as their view tag, and every click handler reads it back from there. A null tag
 * always means there is nothing to act on.
 */
public class ExhibitionFragment extends Fragment implements ExhibitionListListener {

    public static ExhibitionFragment newInstance() {
        return new ExhibitionFragment();
    }

    private ImageView imageExhibitionBanner;
    private TextView labelExhibitionName;
    private TextView labelExhibitionTeaser;
    private ImageButton buttonAudioDescription;
    private ImageButton buttonSignLanguage;
    private LinearLayout layoutExhibitionDescription;

    private ExhibitionManager exhibitionManagerInstance;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fetched on attach so the manager exists before onResume and onPause use it.
        exhibitionManagerInstance = ExhibitionManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false because the fragment manager adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_exhibition, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageExhibitionBanner = (ImageView) view.findViewById(R.id.imageExhibitionBanner);
        imageExhibitionBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // read the "tag" (exhibition instance) from the view
                Exhibition exhibition = (Exhibition) view.getTag();
                // The tag is null when the exhibition has no banner or the list request failed. In
                // that case a toast is shown instead of the dialog.
                if (exhibition != null && exhibition.getBannerURL() != null) {

                    // exhibition banner URL available, show it in an own dialog
                    ShowImageDialog imageDialogInstance = ShowImageDialog.newInstance(
                            exhibition.getName(),
                            exhibition.getBannerURL()
                    );
                    imageDialogInstance.show(getActivity().getSupportFragmentManager(), "ShowImageDialog");
                }
                else {

                    // no exhibition banner URL available, display information as toast
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.messageNoExhibitionBanner),
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        });

        labelExhibitionName = (TextView) view.findViewById(R.id.labelExhibitionName);
        labelExhibitionTeaser = (TextView) view.findViewById(R.id.labelExhibitionTeaser);
        buttonAudioDescription = (ImageButton) view.findViewById(R.id.buttonAudioDescription);
        buttonAudioDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // read the "tag" (exhibition instance) from the view
                Exhibition exhibition = (Exhibition) view.getTag();
                // A short press sends "action.start_or_resume" and a long press sends
                // "action.start". These strings must match the actions AudioPlaybackService checks
                // for.
                performAudioDescriptionPlaybackAction(exhibition, "action.start_or_resume"); // regular playback
            }
        });
        buttonAudioDescription.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // read the "tag" (exhibition instance) from the view
                Exhibition exhibition = (Exhibition) view.getTag();
                performAudioDescriptionPlaybackAction(exhibition, "action.start");

                // Returning true consumes the long press, so the click listener does not also fire
                // and send a second action.
                return true;
            }
        });
        buttonSignLanguage = (ImageButton) view.findViewById(R.id.buttonSignLanguage);
        buttonSignLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // read the "tag" (exhibition instance) from the view
                Exhibition exhibition = (Exhibition) view.getTag();
                // The tag is null after a failed or empty list request, because
                // exhibitionListRequestFinished clears it.
                if (exhibition == null) {

                    // error, display information as toast
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.messageExhibitionParsingError),
                            Toast.LENGTH_LONG
                    ).show();
                }
                else if (exhibition.getSignLanguageURL() == null) {

                    // sign language URL not available, display information as toast
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.messageExhibitionHasNoSignLanguageURL),
                            Toast.LENGTH_LONG
                    ).show();
                }
                else {
                    // sign language URL available, start playing the video
                    Intent videoViewIntent = new Intent(getActivity(), VideoViewActivity.class);

                    try {

                        // create a playback object wrapper for the video view Activity and pass it by serialized JSON using the key "jsonPlaybackObjectWrapperSerialized"
                        PlaybackObjectWrapper playbackObjectWrapperInstance = new PlaybackObjectWrapper(
                                getActivity(),
                                exhibition
                        );
                        // The key must match the one VideoViewActivity reads the wrapper from.
                        videoViewIntent.putExtra(
                                "jsonPlaybackObjectWrapperSerialized",
                                playbackObjectWrapperInstance.toJson().toString()
                        );
                    } catch (JSONException e) {}
                    startActivity(videoViewIntent);
                }
            }
        });
        layoutExhibitionDescription = (LinearLayout) view.findViewById(R.id.layoutExhibitionDescription);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the request in onResume, so no result arrives while the fragment is paused.
        exhibitionManagerInstance.cancelExhibitionListRequest(); // cancel exhibition request in case it is still running
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the UI is rebuilt each time the fragment comes back to the
        // foreground.
        exhibitionManagerInstance.requestExhibitionList(this); // request the exhibition list, this fragment is notified when it is finished
    }

    /**
     * Shared by the short and long press, which differ only in the intent action. The same null
     * checks as the sign language button come first.
     */
    private void performAudioDescriptionPlaybackAction(Exhibition exhibition, String action) {

        if (exhibition == null) {

            // error, display information as toast
            Toast.makeText(
                    getActivity(),
                    getResources().getString(R.string.messageExhibitionParsingError),
                    Toast.LENGTH_LONG
            ).show();
        }
        else if (exhibition.getAudioDescriptionURL() == null) {

            // audio description URL not available, display information as toast
            Toast.makeText(
                    getActivity(),
                    getResources().getString(R.string.messageExhibitionHasNoAudioDescriptionURL),
                    Toast.LENGTH_LONG
            ).show();
        }
        else {
            // audio description URL available, let the playback service handle it

            // create an intent & set the given action
            Intent playbackServiceIntent = new Intent(getActivity(), AudioPlaybackService.class);
            playbackServiceIntent.setAction(action);

            try {

                // create a playback object wrapper for the playback service and pass it by serialized JSON using the key "jsonPlaybackObjectWrapperSerialized"
                PlaybackObjectWrapper playbackObjectWrapperInstance = new PlaybackObjectWrapper(
                        getActivity(),
                        exhibition
                );
                // The key must match the one AudioPlaybackService reads the wrapper from.
                playbackServiceIntent.putExtra(
                        "jsonPlaybackObjectWrapperSerialized",
                        playbackObjectWrapperInstance.toJson().toString()
                );
            } catch (JSONException e) {}
            // If the service is already running, Android delivers this intent to the running
            // instance instead of creating a new one.
            getActivity().startService(playbackServiceIntent);
        }
    }

    /**
     * Only the first element is used. A null list and an empty list both lead to the error branch.
     */
    @Override
    public void exhibitionListRequestFinished(ArrayList<Exhibition> exhibitionList) {

        // we just take the first available exhibition in the "exhibitionList"
        Exhibition exhibitionInstance = null;
        try {
            // An empty list throws IndexOutOfBoundsException and a null list throws
            // NullPointerException. Both are caught, so exhibitionInstance stays null.
            exhibitionInstance = exhibitionList.get(0);
        } catch (IndexOutOfBoundsException e) {
            // ignore the exception
        } catch (NullPointerException e) {
            // ignore the exception
        }

        if (exhibitionInstance != null) {

            // fill the UI...
            labelExhibitionName.setText(exhibitionInstance.getName());
            labelExhibitionTeaser.setText(exhibitionInstance.getTeaser());
            labelExhibitionTeaser.setVisibility(View.VISIBLE);
            if (exhibitionInstance.getBannerURL() != null) {

                // we have an exhibition banner URL, display the image and keep the exhibition instance as a view "tag", so we can read it later again
                imageExhibitionBanner.setImageBitmap(BitmapFactory.decodeFile(exhibitionInstance.getBannerURL()));
                imageExhibitionBanner.setTag(exhibitionInstance);
                imageExhibitionBanner.setVisibility(View.VISIBLE);
            }
            else {

                // hide the exhibition banner UI element + reset the view "tag"
                imageExhibitionBanner.setImageBitmap(null);
                // The tag is cleared so a banner click can't reuse an exhibition from an earlier
                // callback.
                imageExhibitionBanner.setTag(null);
                imageExhibitionBanner.setVisibility(View.GONE);
            }
            if (exhibitionInstance.getAudioDescriptionURL() != null) {
                // The icon only signals whether audio is available. The button stays visible
                // either way, and a click without a URL shows a toast.
                buttonAudioDescription.setImageResource(R.drawable.a11y_audio_description_active);
            }
            else {
                buttonAudioDescription.setImageResource(R.drawable.a11y_audio_description_inactive);
            }
            // Set in both branches, so the click handlers always see the current exhibition.
            buttonAudioDescription.setTag(exhibitionInstance);
            buttonAudioDescription.setVisibility(View.VISIBLE);
            if (exhibitionInstance.getSignLanguageURL() != null) {
                buttonSignLanguage.setImageResource(R.drawable.a11y_sign_language_active);
            }
            else {
                buttonSignLanguage.setImageResource(R.drawable.a11y_sign_language_inactive);
            }
            buttonSignLanguage.setTag(exhibitionInstance);
            buttonSignLanguage.setVisibility(View.VISIBLE);
            // Cleared first, because this callback runs after every resume and would otherwise
            // append the paragraphs again.
            layoutExhibitionDescription.removeAllViews();

            // the description is a multiline text and seperated in several text views
            String[] descriptionParagraphArray = exhibitionInstance.getDescription().split("\n");
            for (String paragraph : descriptionParagraphArray) {
                if (!TextUtils.isEmpty(paragraph)) {
                    layoutExhibitionDescription.addView(createTextView(paragraph));
                }
            }
            layoutExhibitionDescription.setVisibility(View.VISIBLE);
        }
        else {

            // an error occured >> set the label to the error message + let other UI elements point to "null" + hide the UI elements
            labelExhibitionName.setText(getResources().getString(R.string.messageExhibitionParsingError));
            labelExhibitionTeaser.setVisibility(View.GONE);
            imageExhibitionBanner.setImageBitmap(null);
            imageExhibitionBanner.setTag(null);
            imageExhibitionBanner.setVisibility(View.GONE);
            // With the tags cleared, any stray click takes the null path and shows the parsing
            // error.
            buttonAudioDescription.setTag(null);
            buttonAudioDescription.setVisibility(View.GONE);
            buttonSignLanguage.setTag(null);
            buttonSignLanguage.setVisibility(View.GONE);
            layoutExhibitionDescription.setVisibility(View.GONE);
        }
    }

    private TextView createTextView(String labelText) {

        TextView labelTextViewInstance = new TextView(getActivity());
        labelTextViewInstance.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        labelTextViewInstance.setText(labelText);
        // Making each paragraph focusable lets focus move to it on its own, one paragraph at a
        // time.
        labelTextViewInstance.setFocusable(true);

        return labelTextViewInstance;
    }
}
