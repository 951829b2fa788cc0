/*
 * Shows the details of one artwork, with a playback bar, an audio description button and a sign
 * language button. The artwork wrapper comes from a JSON extra on the launching intent, or
 * otherwise from ArtworkManager's selected artwork, which onSaveInstanceState keeps up to date.
 * onCreate and onNewIntent only load data and bind views; onResume fills every label, the image
 * and the description from the wrapper. Audio description taps send the serialized wrapper to
 * AudioPlaybackService, and sign language opens VideoViewActivity with the same extra.
 */
package com.renvera.inklusion_im_blick.ui.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvera.inklusion_im_blick.R;
import com.renvera.inklusion_im_blick.data.basic.Artwork;
import com.renvera.inklusion_im_blick.data.wrapper.PlaybackObjectWrapper;
import com.renvera.inklusion_im_blick.ui.dialog.ShowImageDialog;
import com.renvera.inklusion_im_blick.util.AudioPlaybackService;

import org.json.JSONException;
import org.json.JSONObject;

public class ArtworkActivity extends AbstractActivity {
    /**
     * May be null, or hold a playback object that is not an Artwork, so every use checks before
     * dereferencing.
     */
    private PlaybackObjectWrapper playbackObjectWrapper;

    private TextView labelArtworkName;
    private TextView labelArtistName;
    private TextView labelArtworkGenre;
    private TextView labelArtworkFormat;
    private TextView labelArtworkNote;
    private LinearLayout layoutArtworkDescription;
    private ImageView imageOfArtwork;

    private ImageButton buttonAudioDescription;
    private ImageButton buttonSignLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through AbstractActivity.setContentView, which binds the playback bar because
        // usePlaybackLayout() returns true here.
        setContentView(R.layout.activity_artwork);

        //Initialize. Tries to deserialize JSONObject, otherwise checks if the wrapper is stored in manager.
        playbackObjectWrapper = null;
        try {
            // Missing extras throw NullPointerException and the "" default fails JSON parsing;
            // both fall back to the manager's selected artwork, which may itself be null.
            playbackObjectWrapper = new PlaybackObjectWrapper(this, new JSONObject(getIntent().getExtras().getString("jsonPlaybackObjectWrapperSerialized", "")));
        } catch (JSONException | NullPointerException e) {
            //Check manager.
            playbackObjectWrapper = artworkManagerInstance.getSelectedArtwork();
        }

        //Set the toolbar.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The up arrow reaches AbstractActivity.onOptionsItemSelected, which passes it to the
        // superclass.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Initialize ui elements.
        labelArtworkName = (TextView) findViewById(R.id.labelArtworkName);
        labelArtistName = (TextView) findViewById(R.id.labelArtistName);
        labelArtworkGenre = (TextView) findViewById(R.id.labelArtworkGenre);
        labelArtworkFormat = (TextView) findViewById(R.id.labelArtworkFormat);
        labelArtworkNote = (TextView) findViewById(R.id.labelArtworkNote);
        layoutArtworkDescription = (LinearLayout) findViewById(R.id.layoutArtworkDescription);

        imageOfArtwork = (ImageView) findViewById(R.id.imageOfArtwork);
        imageOfArtwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onResume sets the tag to the Artwork only when it has an image URL; otherwise
                // the tag is null and a toast explains that there is no image.
                Artwork artwork = (Artwork) v.getTag();
                if(artwork != null && artwork.getImageURL() != null) {
                    ShowImageDialog.newInstance(artwork.getName(), artwork.getImageURL()).show(getSupportFragmentManager(), "ShowImageDialog");
                } else {
                    Toast.makeText(ArtworkActivity.this, getResources().getString(R.string.messageNoArtworkImage), Toast.LENGTH_LONG).show();
                }
            }
        });

        buttonAudioDescription = (ImageButton) findViewById(R.id.buttonAudioDescription);
        buttonAudioDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tap and long press differ only in the action string handed to the service.
                performAudioDescriptionPlaybackAction("action.start_or_resume");
            }
        });
        buttonAudioDescription.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                performAudioDescriptionPlaybackAction("action.start");
                // Returning true consumes the long press, so a click is not also delivered
                // afterwards.
                return(true);
            }
        });

        buttonSignLanguage = (ImageButton) findViewById(R.id.buttonSignLanguage);
        buttonSignLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null URL shows a toast instead of opening the video screen with nothing to
                // play.
                if(playbackObjectWrapper != null && playbackObjectWrapper.getPlaybackObject() != null) {
                    if(playbackObjectWrapper.getPlaybackObject().getSignLanguageURL() == null) {
                        Toast.makeText(ArtworkActivity.this, getResources().getString(R.string.messageArtworkHasNoSignLanguageURL), Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(ArtworkActivity.this, VideoViewActivity.class);
                        try {
                            // If serialization throws, the video activity is still started, just
                            // without the extra.
                            intent.putExtra("jsonPlaybackObjectWrapperSerialized", playbackObjectWrapper.toJson().toString());
                        } catch (JSONException e) {
                        }
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(ArtworkActivity.this, getResources().getString(R.string.messageArtworkParsingError), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only replaces the wrapper. The views are refilled in onResume, which the framework calls
        // after onNewIntent.
        super.onNewIntent(intent);

        //Some other object has requested to reload this activity, so refresh.
        try {
            playbackObjectWrapper = new PlaybackObjectWrapper(this, new JSONObject(intent.getExtras().getString("jsonPlaybackObjectWrapperSerialized", "")));
        } catch (JSONException | NullPointerException e) {
            //Check manager.
            playbackObjectWrapper = artworkManagerInstance.getSelectedArtwork();
        }
    }

    @Override
    protected boolean usePlaybackLayout() {
        return(true);
    }

    @Override
    protected void onPause() {
        // Only delegates; the receiver is unregistered in the base class.
        super.onPause();
    }


    @Override
    protected void onResume() {
        // The base onResume registers the receiver and requests a playback update before this
        // method fills the views.
        super.onResume();

        //Set image of Audio Description Button and Sign Language Button.
        if(playbackObjectWrapper != null && playbackObjectWrapper.getPlaybackObject() != null && playbackObjectWrapper.getPlaybackObject().getAudioDescriptionURL() != null) {
            buttonAudioDescription.setImageResource(R.drawable.a11y_audio_description_active);
        } else {
            buttonAudioDescription.setImageResource(R.drawable.a11y_audio_description_inactive);
        }
        if(playbackObjectWrapper != null && playbackObjectWrapper.getPlaybackObject() != null && playbackObjectWrapper.getPlaybackObject().getSignLanguageURL() != null) {
            buttonSignLanguage.setImageResource(R.drawable.a11y_sign_language_active);
        } else {
            buttonSignLanguage.setImageResource(R.drawable.a11y_sign_language_inactive);
        }

        //Now we have all ui elements initialized and all data loaded. So we finally set up and evaluate the data for viewing in the ui.
        //Cross check implemented to check if objects are not 'null'.
        if (playbackObjectWrapper != null && playbackObjectWrapper.getPlaybackObject() instanceof Artwork) {
            Artwork artwork = (Artwork) playbackObjectWrapper.getPlaybackObject();

            labelArtworkName.setText(artwork.getName());

            // The resource string is used as a format pattern with the artist name as its single
            // argument; genre, format and note follow the same pattern.
            labelArtistName.setText(String.format(getResources().getString(R.string.labelArtistName), artwork.getArtistName()));
            labelArtistName.setVisibility(View.VISIBLE);

            labelArtworkGenre.setText(String.format(getResources().getString(R.string.labelArtworkGenre), artwork.getGenre()));
            labelArtworkGenre.setVisibility(View.VISIBLE);

            //Optional.
            if(!TextUtils.isEmpty(artwork.getFormat())) {
                labelArtworkFormat.setText(String.format(getResources().getString(R.string.labelArtworkFormat), artwork.getFormat()));
                labelArtworkFormat.setVisibility(View.VISIBLE);
            } else {
                labelArtworkFormat.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(artwork.getNote())) {
                labelArtworkNote.setText(String.format(getResources().getString(R.string.labelArtworkNote), artwork.getNote()));
                labelArtworkNote.setVisibility(View.VISIBLE);
            } else {
                labelArtworkNote.setVisibility(View.GONE);
            }

            //Optional.
            if(artwork.getImageURL() != null) {
                // The image URL is decoded as a local file path; decodeFile returns null for an
                // unreadable file, which leaves the view blank but still visible.
                imageOfArtwork.setImageBitmap(BitmapFactory.decodeFile(artwork.getImageURL()));
                imageOfArtwork.setTag(artwork);
                imageOfArtwork.setVisibility(View.VISIBLE);
            } else {
                imageOfArtwork.setImageBitmap(null);
                imageOfArtwork.setTag(null);
                imageOfArtwork.setVisibility(View.GONE);
            }

            //Fill description LinearLayout, skipping empty lines.
            layoutArtworkDescription.removeAllViews();
            String[] descriptionLines = artwork.getDescription().split("\n");
            for(String string : descriptionLines) {
                if (!TextUtils.isEmpty(string)) {
                    layoutArtworkDescription.addView(createTextView(string));
                }
            }
            layoutArtworkDescription.setVisibility(View.VISIBLE);
        } else { //Error.
            // Shows the parsing error in the name label and hides everything else, including the
            // image tag, so a tap on the image shows the no-image toast.
            labelArtworkName.setText(getResources().getString(R.string.messageArtworkParsingError));
            labelArtistName.setVisibility(View.GONE);
            labelArtworkGenre.setVisibility(View.GONE);
            labelArtworkFormat.setVisibility(View.GONE);
            labelArtworkNote.setVisibility(View.GONE);
            imageOfArtwork.setImageBitmap(null);
            imageOfArtwork.setTag(null);
            imageOfArtwork.setVisibility(View.GONE);
            layoutArtworkDescription.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        //We store the ArtworkWrapper in the manager.
        if (playbackObjectWrapper != null && playbackObjectWrapper.getPlaybackObject() instanceof Artwork) {
            // Only Artwork wrappers are stored, so the manager fallback in onCreate and
            // onNewIntent restores the same artwork.
            artworkManagerInstance.setSelectedArtwork(playbackObjectWrapper);
        }
    }

    /**
     * Shared by tap and long press; it shows a toast when there is no wrapper or no audio
     * description URL, and otherwise starts the service.
     */
    private void performAudioDescriptionPlaybackAction(String action) {
        if(playbackObjectWrapper != null && playbackObjectWrapper.getPlaybackObject() != null) {
            if(playbackObjectWrapper.getPlaybackObject().getAudioDescriptionURL() == null) {
                Toast.makeText(ArtworkActivity.this, getResources().getString(R.string.messageArtworkHasNoAudioDescriptionURL), Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(ArtworkActivity.this, AudioPlaybackService.class);
                intent.setAction(action);
                //Set Audio Description.
                try {
                    intent.putExtra("jsonPlaybackObjectWrapperSerialized", playbackObjectWrapper.toJson().toString());
                } catch (JSONException e) {
                }
                //Start playback.
                startService(intent);
            }
        } else {
            Toast.makeText(ArtworkActivity.this, getResources().getString(R.string.messageArtworkParsingError), Toast.LENGTH_LONG).show();
        }
    }

    private TextView createTextView(String text) {
        // Each description line gets its own focusable TextView so TalkBack can step through it
        // line by line.
        TextView textView = new TextView(this);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setText(text);
        textView.setFocusable(true); //For good TalkBack navigation.
        return(textView);
    }
}
