/*
 * Shows one tour and its artworks: either the full list loaded through the artwork manager, or
 * only the artworks whose iBeacons are currently heard nearby. The playback object comes from a
 * serialized intent extra, or failing that from the tour manager's selected tour. onResume calls
 * updateArtworkList, which requests the tour's artworks and, in nearby mode, registers receivers
 * and starts a beacon scan. Ranging callbacks keep a detected artwork list in the artwork manager
 * and send a local broadcast, whose receiver refreshes the list view. Scanning stops in onPause,
 * and any failed precondition falls back to all-artworks mode through artworkScanDisabled.
 */
package com.renvera.inklusion_im_blick.ui.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renvera.inklusion_im_blick.R;
import com.renvera.inklusion_im_blick.data.basic.Artwork;
import com.renvera.inklusion_im_blick.data.basic.Tour;
import com.renvera.inklusion_im_blick.data.wrapper.PlaybackObjectWrapper;
import com.renvera.inklusion_im_blick.listener.ArtworkListListener;
import com.renvera.inklusion_im_blick.manager.ArtworkManager;
import com.renvera.inklusion_im_blick.ui.adapter.ArtworkListAdapter;
import com.renvera.inklusion_im_blick.ui.dialog.EnableBluetoothDialog;
import com.renvera.inklusion_im_blick.ui.dialog.EnableLocationDialog;
import com.renvera.inklusion_im_blick.ui.dialog.SimpleMessageDialog;
import com.renvera.inklusion_im_blick.util.AudioPlaybackService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.ListIterator;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

/** Displays the last selected {@link Tour} along with all {@link Artwork}s that are part of it.
 *  Allows displaying all {@link Artwork}s or those that are nearby according to a bluetooth scan. */
public class TourActivity extends AbstractActivity
        implements ArtworkListListener, BeaconConsumer, RangeNotifier {

    /* Beacon scan period and pause between scans while the app is in the foreground */
    private final static long BEACON_FOREGROUND_SCAN_INTERVAL = 1222L;
    /**
     * Values in milliseconds: in the foreground each 1222 ms scan is followed by a 100 ms pause,
     * so ranging results arrive roughly every 1.3 s.
     */
    private final static long BEACON_FOREGROUND_PAUSE_INTERVAL = 100L;
    /* Beacon scan period and pause between scans while the app is in the background */
    private final static long BEACON_BACKGROUND_SCAN_INTERVAL = 1222L;
    /**
     * In the background a scan cycle repeats only once an hour. Scanning is stopped in onPause
     * anyway, so this matters only if the beacon manager keeps ranging while bound.
     */
    private final static long BEACON_BACKGROUND_PAUSE_INTERVAL = 3600000L; //1h
    /**
     * An artwork stays in the detected list until more than 10000 ms pass without its beacon being
     * seen at or above the RSSI threshold. For example, last seen at t=0 means it is removed on
     * the first ranging callback after t=10000.
     */
    private final static long BEACON_VISIBILITY_TIME = 10000L; //10s

    /* iBeacon identifiers of the IIB beacons: uuid, major and the range of minor ids */
    private final static int MAJOR_OF_IIB_IBEACONS = 0;
    private final static String UUID_OF_IIB_IBEACONS = "3C869329-E41E-4937-974C-99B864519CB4";
    private final static int FIRST_MINOR_ID_OF_IIB_IBEACONS = 1;
    /**
     * Together with the first minor id, this gives an inclusive range of 1 to 20. In
     * didRangeBeaconsInRegion, a beacon whose third identifier falls outside it is never chosen as
     * the nearest beacon.
     */
    private final static int LAST_MINOR_ID_OF_IIB_IBEACONS = 20;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 3;

    /**
     * UUID and major are fixed, while the third identifier is null, so ranging reports every minor
     * id under that UUID and major. The minor range is filtered later.
     */
    private final static Region iibBeaconRegion = new Region("iib.region",
            Identifier.parse(UUID_OF_IIB_IBEACONS), Identifier.parse(String.valueOf(MAJOR_OF_IIB_IBEACONS)), null);

    private TextView labelTourName;
    private TextView labelNumberOfArtworks;
    private ImageButton buttonAudioDescription;
    private ImageButton buttonSignLanguage;
    private RadioGroup radioGroupArtworkSelection;
    private TextView labelEmptyArtworkList;
    private ListView listViewArtwork;

    /**
     * May be null or may wrap a non-Tour object after a failed parse or fallback, so every user
     * checks both before use.
     */
    private PlaybackObjectWrapper playbackObjectWrapper;
    /**
     * Holds one of the two radio button ids. It is restored from saved state or seeded from the
     * auto-scan setting, and updateArtworkList keeps it current.
     */
    private int selectedRadioButtonId;
    private BeaconManager beaconManager;
    /**
     * Maps a beacon id, compared with the ranged beacon's third identifier, to its artwork. It is
     * empty until an artwork list request finishes in nearby mode, so ranging ignores every beacon
     * before that.
     */
    private HashMap<Integer, Artwork> beaconIdMap;

    /** Receives local notifications about disabled sensors and updates of the detected
     *  {@link Artwork} list, then updates the {@link ListView} containing the artworks. */
    private BroadcastReceiver localIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The two "still disabled" actions end nearby mode with a message. Only the
            // list-update action is sent within this class, by didRangeBeaconsInRegion.
            if(intent.getAction().equals("action.bluetooth_still_disabled")) {
                artworkScanDisabled(context.getResources().getString(R.string.messageBluetoothDisabled));
            } else if(intent.getAction().equals("action.location_still_disabled")) {
                artworkScanDisabled(context.getResources().getString(R.string.messageGPSDisabled));
            } else if(intent.getAction().equals("action.beacon_list_updated")) {
                //Update number of artworks label
                ArrayList<Artwork> detectedArtworkList = ArtworkManager.getInstance(context).getDetectedArtworkList();
                labelNumberOfArtworks.setText(context.getResources().getQuantityString(R.plurals.artwork,
                        detectedArtworkList.size(), detectedArtworkList.size()));
                //Update artwork list
                ArtworkListAdapter adapter = (ArtworkListAdapter) listViewArtwork.getAdapter();
                // The adapter is reused when present, so repeated updates only swap its list. The
                // first update after updateArtworkList cleared the adapter creates a new one.
                if(adapter != null) {
                    adapter.setArtworkList(detectedArtworkList);
                } else {
                    adapter = new ArtworkListAdapter(context, detectedArtworkList);
                    listViewArtwork.setAdapter(adapter);
                }
                // Set each time so the empty view shows the "none nearby" message once ranging has
                // produced a result, replacing the wait message.
                labelEmptyArtworkList.setText(context.getResources().
                        getString(R.string.messageNoArtworksNearby));
            }
        }
    };

    /** Reacts to changes of the bluetooth state and of the location providers. */
    private BroadcastReceiver sensorStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STATE_OFF and STATE_ON are matched on the extra, with ERROR as the default, so
            // intermediate states such as turning on or off fall through without action.
            if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED) &&
                BluetoothAdapter.STATE_OFF == intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                artworkScanDisabled(context.getResources().getString(R.string.messageBluetoothDisabled));
            } else if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED) &&
                BluetoothAdapter.STATE_ON == intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                // Re-enabling Bluetooth re-runs the full check chain in startBeaconScan, which can
                // still stop at the location check or the permission request.
                startBeaconScan();
            } else if(intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                // Only a disabled GPS provider is acted on here. A provider that turns back on
                // does not restart the scan from this branch.
                final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
                if(!manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                    artworkScanDisabled(context.getResources().getString(R.string.messageGPSDisabled));
                }
            }
        }
    };

    /**
     * Tells the base activity to use its playback layout for this screen.
     */
    @Override
    protected boolean usePlaybackLayout() { return true; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set layout
        setContentView(R.layout.activity_tour);

        // Parse the playback object passed with the intent, fall back to the selected tour
        playbackObjectWrapper = null;
        // A missing extras bundle throws NullPointerException, and the empty default string throws
        // JSONException. Both lead to the fallback below.
        try {
            Bundle extras = getIntent().getExtras();
            String playbackObjectWrapperSerialized =
                    extras.getString("jsonPlaybackObjectWrapperSerialized", "");
            playbackObjectWrapper = new PlaybackObjectWrapper(this, new JSONObject(playbackObjectWrapperSerialized));
        } catch(JSONException | NullPointerException ex) {
            playbackObjectWrapper = tourManagerInstance.getSelectedTour();
        }

        // Get saved instance state
        if(savedInstanceState != null) {
            // Restoring from saved state takes precedence over the stored auto-scan setting.
            selectedRadioButtonId = savedInstanceState.getInt("selectedRadioButtonId" );
        } else {
            if(settingsManagerInstance.getAutoScanForBeacons()) {
                selectedRadioButtonId = R.id.buttonShowNearbyArtworks;
            } else {
                selectedRadioButtonId = R.id.buttonShowAllArtworks;
            }
        }

        // Set custom app bar as action bar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Assumes setSupportActionBar has installed the toolbar, so getSupportActionBar is not
        // null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set up list header: tour name label, number of artworks label
        labelTourName = (TextView) findViewById(R.id.labelTourName);
        labelNumberOfArtworks = (TextView) findViewById(R.id.labelNumberOfArtworks);

        // Set up list header: audio description button
        buttonAudioDescription = (ImageButton) findViewById(R.id.buttonAudioDescription);
        buttonAudioDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click resumes if possible, while a long click starts over. Both share the same
                // checks in performAudioDescriptionPlaybackAction.
                performAudioDescriptionPlaybackAction("action.start_or_resume");
            }
        });
        buttonAudioDescription.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                performAudioDescriptionPlaybackAction("action.start");
                // Returning true consumes the long click, so the plain click listener does not
                // also fire.
                return true;
            }
        });

        // Set up list header: sign language button
        buttonSignLanguage = (ImageButton) findViewById(R.id.buttonSignLanguage);
        buttonSignLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either toast is shown instead of opening the video, so VideoViewActivity is only
                // started when a sign language URL exists.
                if(playbackObjectWrapper != null && playbackObjectWrapper.getPlaybackObject() != null) {
                    if(playbackObjectWrapper.getPlaybackObject().getSignLanguageURL() == null) {
                        Toast.makeText(TourActivity.this,
                                getResources().getString(R.string.messageTourHasNoSignLanguageURL),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent signLanguageVideoIntent = new Intent(TourActivity.this,
                                VideoViewActivity.class);
                        // If serialization fails, the video activity is still started without the
                        // extra.
                        try {
                            signLanguageVideoIntent.putExtra("jsonPlaybackObjectWrapperSerialized",
                                    playbackObjectWrapper.toJson().toString());
                        } catch (JSONException ex) {
                        }
                        startActivity(signLanguageVideoIntent);
                    }
                } else {
                    Toast.makeText(TourActivity.this, getResources().
                            getString(R.string.messageTourParsingError), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Set up list header: artwork selection switch
        radioGroupArtworkSelection = (RadioGroup) findViewById(R.id.radioGroupArtworkSelection );
        // check is called before the listener is attached, so setting the initial selection does
        // not trigger a reload. The first load happens in onResume.
        radioGroupArtworkSelection.check(selectedRadioButtonId);
        radioGroupArtworkSelection.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The comparison skips a reload when the selection already matches. For
                        // example, updateArtworkList has already stored the new id before
                        // artworkScanDisabled checks the all-artworks button.
                        if (selectedRadioButtonId != checkedId) {
                            updateArtworkList(checkedId);
                        }
                    }
                }
        );

        // Set up List view
        listViewArtwork = (ListView) findViewById(R.id.listViewArtwork);
        listViewArtwork.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter supplies Artwork items, and a null item is ignored.
                Artwork artwork = (Artwork) parent.getItemAtPosition(position);
                if(artwork != null) {
                    Intent artworkIntent = new Intent(TourActivity.this, ArtworkActivity.class);
                    // As with the video intent, a serialization failure opens ArtworkActivity
                    // without the extra.
                    try {
                        PlaybackObjectWrapper wrapper =
                                new PlaybackObjectWrapper(TourActivity.this, artwork);
                        artworkIntent.putExtra("jsonPlaybackObjectWrapperSerialized", wrapper.toJson().toString());
                    } catch (JSONException ex) {
                    }
                    startActivity(artworkIntent);
                }
            }
        });
        labelEmptyArtworkList = (TextView) findViewById(R.id.labelEmptyArtworkList);
        // The empty view doubles as a status line: updateArtworkList, the broadcast receiver and
        // the request callback each rewrite its text.
        listViewArtwork.setEmptyView(labelEmptyArtworkList);

        // The parser layout declares three identifier fields, so getId3 later returns the third
        // one, which is compared with the minor range and the beacon ids.
        beaconManager = BeaconManager.getInstanceForApplication(this);
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        beaconManager.setBackgroundScanPeriod(BEACON_BACKGROUND_SCAN_INTERVAL);
        beaconManager.setBackgroundBetweenScanPeriod(BEACON_BACKGROUND_PAUSE_INTERVAL);
        beaconManager.setForegroundScanPeriod(BEACON_FOREGROUND_SCAN_INTERVAL);
        beaconManager.setForegroundBetweenScanPeriod(BEACON_FOREGROUND_PAUSE_INTERVAL);
        // Starts empty, so no beacon matches until an artwork list arrives in nearby mode.
        beaconIdMap = new HashMap<>();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the playback object is replaced here. The tour label, buttons and list are
        // refreshed by the onResume that follows.
        try {
            Bundle extras = intent.getExtras();
            String playbackObjectWrapperSerialized =
                    extras.getString("jsonPlaybackObjectWrapperSerialized", "");
            playbackObjectWrapper = new PlaybackObjectWrapper(this, new JSONObject(playbackObjectWrapperSerialized));
        } catch(JSONException | NullPointerException ex) {
            playbackObjectWrapper = tourManagerInstance.getSelectedTour();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pending requests are cancelled and scanning is stopped whenever the activity leaves the
        // foreground. onResume restarts both through updateArtworkList.
        artworkManagerInstance.cancelArtworkListRequest();
        stopBeaconScan();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Update audio description button icon
        if(playbackObjectWrapper == null || playbackObjectWrapper.getPlaybackObject() == null ||
                playbackObjectWrapper.getPlaybackObject().getAudioDescriptionURL() == null) {
            // Each icon shows active only when the wrapper, its object and the matching URL are
            // all present.
            buttonAudioDescription.setImageResource(R.drawable.a11y_audio_description_inactive);
        } else {
            buttonAudioDescription.setImageResource(R.drawable.a11y_audio_description_active);
        }

        // Update sign language button icon
        if(playbackObjectWrapper == null || playbackObjectWrapper.getPlaybackObject() == null ||
                playbackObjectWrapper.getPlaybackObject().getSignLanguageURL() == null) {
            buttonSignLanguage.setImageResource(R.drawable.a11y_sign_language_inactive);
        } else {
            buttonSignLanguage.setImageResource(R.drawable.a11y_sign_language_active);
        }

        // A non-Tour object, such as an artwork passed in the extra, has no artwork ids, so the
        // list is cleared and the parse error shown instead.
        if(playbackObjectWrapper == null || !(playbackObjectWrapper.getPlaybackObject() instanceof Tour)) {
            labelTourName.setText("");
            labelTourName.setVisibility(View.GONE);
            listViewArtwork.setAdapter(null);
            labelEmptyArtworkList.setText(getResources().
                    getString(R.string.messageTourParsingError));
        } else {
            labelTourName.setText(playbackObjectWrapper.getPlaybackObject().getName());
            labelTourName.setVisibility(View.VISIBLE);
            //Load artworks
            updateArtworkList(selectedRadioButtonId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The radio selection survives recreation, and writing the tour back to the tour manager
        // lets the onCreate or onNewIntent fallback find it again.
        outState.putInt("selectedRadioButtonId", selectedRadioButtonId);
        if(playbackObjectWrapper != null && playbackObjectWrapper.getPlaybackObject() instanceof Tour) {
            tourManagerInstance.setSelectedTour(playbackObjectWrapper);
        }
    }

    // Inner utility methods

    private void performAudioDescriptionPlaybackAction(String action) {
        // Toasts explain why playback does not start. Otherwise the action string is handed to
        // AudioPlaybackService together with the serialized object.
        if (playbackObjectWrapper == null || playbackObjectWrapper.getPlaybackObject() == null) {
            Toast.makeText(TourActivity.this, getResources().
                    getString(R.string.messageTourParsingError), Toast.LENGTH_LONG).show();
        } else if(playbackObjectWrapper.getPlaybackObject().getAudioDescriptionURL() == null) {
            Toast.makeText(TourActivity.this,
                    getResources().getString(R.string.messageTourHasNoAudioDescriptionURL),
                    Toast.LENGTH_LONG).show();
        } else {
            Intent audioIntent = new Intent(TourActivity.this, AudioPlaybackService.class);
            audioIntent.setAction(action);
            // On a serialization failure the service is still started, but without the extra.
            try {
                audioIntent.putExtra("jsonPlaybackObjectWrapperSerialized",
                        playbackObjectWrapper.toJson().toString());
            } catch(JSONException ex) {
            }
            startService(audioIntent);
        }
    }

    /**
     * Resets the header count to zero and shows the wait message until either the request callback
     * or a beacon broadcast fills the list.
     */
    private void updateArtworkList(int radioButtonId) {
        if(playbackObjectWrapper != null && playbackObjectWrapper.getPlaybackObject() instanceof Tour) {
            labelNumberOfArtworks.setText(getResources().getQuantityString(R.plurals.artwork, 0, 0));
            listViewArtwork.setAdapter(null);
            labelEmptyArtworkList.setText(getResources().getString(R.string.messagePleaseWait));

            // Stored before the switch, so a fallback to all artworks inside it
            // (artworkScanDisabled) is not overwritten afterwards. The radio listener compares
            // against this value to skip redundant reloads.
            selectedRadioButtonId = radioButtonId;

            switch(radioButtonId) {
                case R.id.buttonShowAllArtworks:
                    // Persisting the choice makes the next fresh onCreate open in this mode.
                    settingsManagerInstance.setAutoScanForBeacons(false);
                    stopBeaconScan();
                    break;
                case R.id.buttonShowNearbyArtworks:
                    settingsManagerInstance.setAutoScanForBeacons(true);
                    //Register the sensor state receiver and listen to changes in the bluetooth
                    //and gps state
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
                    // Registered on each switch into nearby mode. stopBeaconScan unregisters it
                    // and tolerates the case where it was never registered.
                    registerReceiver(sensorStateReceiver, intentFilter);
                    // Listen to intents notifying us when we can scan for beacons and update
                    IntentFilter localIntentFilter = new IntentFilter();
                    localIntentFilter.addAction("action.bluetooth_still_disabled");
                    localIntentFilter.addAction("action.location_still_disabled");
                    localIntentFilter.addAction("action.beacon_list_updated");
                    LocalBroadcastManager.getInstance(this).registerReceiver(localIntentReceiver,
                            localIntentFilter);
                    // Reached after the receivers are registered, so failures found inside
                    // startBeaconScan can already be reported through them.
                    startBeaconScan();
                    break;
            }
            // The result comes back through artworkListRequestFinished, with this activity as the
            // listener.
            artworkManagerInstance.requestArtworkList(this,
                    ((Tour) playbackObjectWrapper.getPlaybackObject()).getArtworkIdArray());
        }
    }

    @Override
    public void artworkListRequestFinished(ArrayList<Artwork> artworks) {
        // A null list means the request failed. An empty list still counts as success and shows
        // the "no artworks at all" message in all-artworks mode.
        if(artworks != null) {
            if(selectedRadioButtonId == R.id.buttonShowNearbyArtworks) {
                // In nearby mode the list view is not filled here. Only artworks with a
                // non-negative beacon id become beacon targets, and a duplicate id keeps the last
                // artwork.
                beaconIdMap.clear();
                for(Artwork artwork: artworks) {
                    if(artwork.getBeaconId() >= 0) {
                        beaconIdMap.put(artwork.getBeaconId(), artwork);
                    }
                }
            } else {
                labelNumberOfArtworks.setText(getResources().getQuantityString(R.plurals.artwork,
                        artworks.size(), artworks.size()));
                // A fresh adapter replaces whatever the previous mode had shown.
                listViewArtwork.setAdapter(new ArtworkListAdapter(this, artworks));
                labelEmptyArtworkList.setText(getResources().getString(R.string.messageNoArtworksAtAll));
            }
        } else {
            listViewArtwork.setAdapter(null);
            labelEmptyArtworkList.setText(getResources().getString(R.string.messageArtworkListRequestFailed));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void startBeaconScan() {
        // Each failed check either falls back to all artworks or shows a dialog and returns.
        // Binding happens only once Bluetooth LE, enabled Bluetooth, GPS and, from Android M, fine
        // location are all available.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            //BLE is not supported on this device
            artworkScanDisabled(getResources().getString(R.string.messageNoBluetoothLECapabilities));
        } else {
            //Check that bluetooth is enabled
            if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                // Returns without binding. A later Bluetooth STATE_ON broadcast calls this method
                // again.
                EnableBluetoothDialog.newInstance().show(getSupportFragmentManager(),
                        "EnableBluetoothDialog");
                return;
            }
            final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
            if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                EnableLocationDialog.newInstance().show(getSupportFragmentManager(),
                        "EnableLocationDialog");
                return;
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Scanning does not start here. A denial is handled in
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSION_REQUEST_FINE_LOCATION);
                } else {
                    beaconManager.addRangeNotifier(this);
                    // Binding leads to onBeaconServiceConnect, which starts ranging the region.
                    beaconManager.bind(this);
                }
            } else {
                beaconManager.addRangeNotifier(this);
                beaconManager.bind(this);
            }
        }
    }

    private void stopBeaconScan() {
        //Unregister the broadcast receivers
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, which happens when stopping from all-artworks mode.
            unregisterReceiver(sensorStateReceiver);
        } catch(IllegalArgumentException ex) {
            //Not registered
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localIntentReceiver);
        try {
            // Unbinding still runs if stopping the ranging fails.
            beaconManager.stopRangingBeaconsInRegion(iibBeaconRegion);
        } catch (RemoteException ex) {
            //We still have to unbind
        }
        beaconManager.removeRangeNotifier(this);
        beaconManager.unbind(this);
    }

    @Override
    public void onBeaconServiceConnect() {
        //Beacon manager is connected
        try {
            // Ranging results for this region arrive in didRangeBeaconsInRegion.
            beaconManager.startRangingBeaconsInRegion(iibBeaconRegion);
        } catch(RemoteException ex) {
            artworkScanDisabled(getResources().getString(R.string.messageStartBeaconRangingError));
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        ArrayList<Artwork> detectedArtworkList = artworkManagerInstance.getDetectedArtworkList();
        // With no adapter yet, the first callback always broadcasts, so the receiver creates the
        // list even when nothing was detected.
        boolean listChanged = listViewArtwork.getAdapter() == null;
        Beacon mostRecentBeaconInRange = null;
        //Find the nearest known beacon that is well in range
        for(Beacon beacon: beacons) {
            // Picks the closest qualifying beacon. For example, with threshold -80, minor 3 at -70
            // dBm and 1.5 m and minor 5 at -75 dBm and 0.8 m, both mapped, minor 5 wins. Minor 25
            // would be rejected by the range check.
            if(beacon.getRssi() >= settingsManagerInstance.getSelectedRSSIThreshold() &&
                    beacon.getId3().toInt() >= FIRST_MINOR_ID_OF_IIB_IBEACONS &&
                    beacon.getId3().toInt() <= LAST_MINOR_ID_OF_IIB_IBEACONS &&
                    beaconIdMap.get(beacon.getId3().toInt()) != null &&
                    (mostRecentBeaconInRange == null ||
                    mostRecentBeaconInRange.getDistance() > beacon.getDistance())) {
                mostRecentBeaconInRange = beacon;
            }
        }
        if(mostRecentBeaconInRange != null) {
            Artwork artwork = beaconIdMap.get(mostRecentBeaconInRange.getId3().toInt());
            //Check if the list does contain this artwork anyway
            if(!detectedArtworkList.contains(artwork)) {
                //Add a beacon to the current detected artwork list if it is not already there
                detectedArtworkList.add(0, artwork);
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Vibrates for 200 ms only when a new artwork is added, not when a known one is
                // seen again.
                vibrator.vibrate(200);
                listChanged = true;
            }
        }
        //Update beacon timestamp or delete beacon if it is too old:
        //In all beacons found, check for detected artworks
        ListIterator<Artwork> artworkListIterator = detectedArtworkList.listIterator();
        Artwork artwork;
        // Refreshes the timestamp of every listed artwork whose beacon appears at or above the
        // threshold, without the minor range or distance checks. An artwork added above is
        // refreshed here before the removal pass.
        while(artworkListIterator.hasNext()) {
            artwork = artworkListIterator.next();
            for(Beacon beacon: beacons) {
                if(beacon.getId3().toInt() == artwork.getBeaconId() &&
                       beacon.getRssi() >= settingsManagerInstance.getSelectedRSSIThreshold()) {
                    artwork.updateLastDetected();
                    artworkListIterator.set(artwork);
                    break;
                }
            }
        }
        //Remove all beacons not detected any longer
        artworkListIterator = detectedArtworkList.listIterator();
        while(artworkListIterator.hasNext()) {
            artwork = artworkListIterator.next();
            // Removes artworks unseen for more than 10000 ms. For example, an artwork last seen
            // 12000 ms ago is dropped and marks the list as changed.
            if((System.currentTimeMillis() - artwork.getLastDetected()) > BEACON_VISIBILITY_TIME) {
                artworkListIterator.remove();
                listChanged = true;
            }
        }

        // The list is stored back each time, and the broadcast is sent only on a change, so the
        // receiver reads this stored list.
        artworkManagerInstance.setDetectedArtworkList(detectedArtworkList);
        if(listChanged) {
            Intent intent = new Intent("action.beacon_list_updated");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only for the GPS settings request: if GPS is still disabled on return, scanning is abandoned.
        if(requestCode == EnableLocationDialog.PERMISSION_REQUEST_ENABLE_GPS) {
            final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
            if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                artworkScanDisabled(getResources().getString(R.string.messageGPSDisabled));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denied fine location permission falls back to showing all artworks, and so does an
        // interrupted request, which delivers empty arrays.
        if(requestCode == PERMISSION_REQUEST_FINE_LOCATION) {
            if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                artworkScanDisabled(getResources().getString(R.string.messageLocationPermissionDenied));
            }
        }
    }

    private void artworkScanDisabled(String message) {
        // If nearby mode was selected, checking the all-artworks button fires the radio listener,
        // which reloads all artworks, stops scanning and clears the auto-scan setting. The dialog
        // then explains why.
        radioGroupArtworkSelection.check(R.id.buttonShowAllArtworks);
        SimpleMessageDialog.newInstance(message).
                show(getSupportFragmentManager(),"ArtworkScanDisabledDialog");
    }
}
