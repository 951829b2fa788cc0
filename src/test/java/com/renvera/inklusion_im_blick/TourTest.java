/*
 * Robolectric tests of TourActivity: the list of a tour's artworks, the switch to artworks near
 * detected beacons, and the messages for empty or unreadable tours. openTour takes the user's
 * path: it builds MainActivity, taps a tour in its list and starts TourActivity with the intent
 * that tap produced. Tests that need the full list turn auto scan off first. The beacon test
 * grants every sensor through presentAllSensors and feeds ranging results straight into
 * didRangeBeaconsInRegion. Its distance calculator makes distance equal to minus the RSSI, which
 * keeps the numbers easy to follow.
 */
package com.renvera.inklusion_im_blick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Vibrator;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.renvera.inklusion_im_blick.data.basic.Artwork;
import com.renvera.inklusion_im_blick.ui.activity.ArtworkActivity;
import com.renvera.inklusion_im_blick.ui.activity.MainActivity;
import com.renvera.inklusion_im_blick.ui.activity.TourActivity;
import com.renvera.inklusion_im_blick.util.FileUtility;
import com.renvera.inklusion_im_blick.util.SettingsManager;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class TourTest extends AppTest {

    /** Gives the tour screen BLE, Bluetooth, GPS and the location permission. */
    static void presentAllSensors(Application app) {
        // Covers the BLE feature, an enabled Bluetooth adapter, location services with the GPS
        // provider, and the fine location permission. The beacon test needs all of them before it
        // checks that a region is being ranged.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Opens the tour at this position of the main screen's list, as a tap does. */
    static TourActivity openTour(int position) {
        // The tour activity is started from the intent the tap produced, so it gets the same
        // extras the main screen would send.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView tours = main.findViewById(R.id.listViewTours);
        tours.performItemClick(null, position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        TourActivity tour = Robolectric.buildActivity(TourActivity.class, intent).setup().get();
        idle();
        return tour;
    }

    /**
     * With auto scan off, the first tour lists all three of its artworks. Tapping position 1 opens
     * ArtworkActivity with artwork id 2, serialized in the jsonPlaybackObjectWrapperSerialized
     * extra.
     */
    @Test
    public void allArtworksOfTheTourAreListedCountedAndOpen() throws Exception {
        SettingsManager.getInstance(app).setAutoScanForBeacons(false);
        TourActivity activity = openTour(0);

        assertEquals("Rundgang durch die Ausstellung", text(activity, R.id.labelTourName));
        assertEquals("3 Kunstwerke", text(activity, R.id.labelNumberOfArtworks));
        ListView list = activity.findViewById(R.id.listViewArtwork);
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArtworkActivity.class.getName(), intent.getComponent().getClassName());
        JSONObject artwork = new JSONObject(intent.getStringExtra("jsonPlaybackObjectWrapperSerialized"));
        assertEquals("artwork", artwork.getString("type"));
        assertEquals(2, artwork.getInt("id"));
    }

    /**
     * Only artworks whose beacons reach the RSSI threshold are listed. An artwork drops out once
     * its beacon has not been seen for long enough.
     */
    @Test
    public void nearbyArtworksComeFromBeaconsAndExpire() throws Exception {
        presentAllSensors(app);
        // With distance equal to -rssi, an RSSI of -50 gives a distance of 50.
        Beacon.setDistanceCalculator((txPower, rssi) -> -rssi);

        TourActivity activity = openTour(0);
        // Once the tour is open with all sensors present, exactly one region is being ranged.
        assertEquals(1, BeaconManager.getInstanceForApplication(app).getRangedRegions().size());

        // From readings for minors 1, 21, 3 and 2, only artwork 2 is listed: a single entry,
        // counted as 1 Kunstwerk, and the device vibrates. Minor 2 has the strongest signal among
        // minors 1 to 3 at -50. Minor 1 at -70 is below the default -60.
        activity.didRangeBeaconsInRegion(Arrays.asList(beacon(1, -70), beacon(21, -40), beacon(3, -55), beacon(2, -50)), null);
        idle();
        ListView list = activity.findViewById(R.id.listViewArtwork);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(2, ((Artwork) list.getAdapter().getItem(0)).getId());
        assertEquals("1 Kunstwerk", text(activity, R.id.labelNumberOfArtworks));
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        // Six seconds later a reading of beacon 3 adds artwork 3 while artwork 2 is still kept, so
        // there are two entries.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        activity.didRangeBeaconsInRegion(Arrays.asList(beacon(3, -55)), null);
        idle();
        assertEquals(2, list.getAdapter().getCount());

        // At twelve seconds since beacon 2 was last reported, artwork 2 has gone and only artwork
        // 3 remains.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        activity.didRangeBeaconsInRegion(Arrays.asList(beacon(3, -55)), null);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(3, ((Artwork) list.getAdapter().getItem(0)).getId());

        // Lowering the threshold to -75 lets beacon 1 at -70 count. The list grows to two entries,
        // with artwork 1 at position 0.
        SettingsManager.getInstance(app).setSelectedRSSIThreshold(-75);
        activity.didRangeBeaconsInRegion(Arrays.asList(beacon(1, -70)), null);
        idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(1, ((Artwork) list.getAdapter().getItem(0)).getId());
    }

    /**
     * Tour 2 has no artworks: the count reads 0 Kunstwerke, the empty label shows
     * messageNoArtworksAtAll, and both media buttons toast that the tour has no URL. A recreated
     * screen with auto scan on has the show-all button checked. When one artwork file holds an
     * empty JSON object, tour 1 shows messageArtworkListRequestFailed.
     */
    @Test
    public void emptyAndUnreadableToursShowTheirMessages() throws Exception {
        SettingsManager.getInstance(app).setAutoScanForBeacons(false);
        ActivityController<TourActivity> controller = Robolectric.buildActivity(TourActivity.class,
                new Intent().putExtra("jsonPlaybackObjectWrapperSerialized", serialized("tour", 2))).setup();
        idle();
        TourActivity activity = controller.get();
        assertEquals("0 Kunstwerke", text(activity, R.id.labelNumberOfArtworks));
        assertEquals(app.getString(R.string.messageNoArtworksAtAll), text(activity, R.id.labelEmptyArtworkList));
        activity.findViewById(R.id.buttonAudioDescription).performClick();
        assertEquals(app.getString(R.string.messageTourHasNoAudioDescriptionURL), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.buttonSignLanguage).performClick();
        assertEquals(app.getString(R.string.messageTourHasNoSignLanguageURL), ShadowToast.getTextOfLatestToast());

        SettingsManager.getInstance(app).setAutoScanForBeacons(true);
        // recreate() reuses the same intent, so the screen still shows tour 2, now with auto scan
        // on.
        activity = controller.recreate().get();
        idle();
        assertEquals(R.id.buttonShowAllArtworks,
                ((RadioGroup) activity.findViewById(R.id.radioGroupArtworkSelection)).getCheckedRadioButtonId());

        // Overwriting artwork 2's data.json with {} makes that artwork unreadable. That alone is
        // enough for tour 1's list request to fail.
        FileUtility.writeJsonObjectToFile(new File(app.getExternalFilesDir(null), "de/artwork/2/data.json"), new JSONObject());
        activity = Robolectric.buildActivity(TourActivity.class,
                new Intent().putExtra("jsonPlaybackObjectWrapperSerialized", serialized("tour", 1))).setup().get();
        idle();
        assertEquals(app.getString(R.string.messageArtworkListRequestFailed), text(activity, R.id.labelEmptyArtworkList));
    }

    /**
     * Every beacon shares the same id1, id2 0 and txPower -59. Only the minor (id3) and the RSSI
     * vary, so the minor alone decides which artwork a beacon matches.
     */
    private static Beacon beacon(int minor, int rssi) {
        return new Beacon.Builder().setId1("3C869329-E41E-4937-974C-99B864519CB4").setId2("0")
                .setId3(String.valueOf(minor)).setRssi(rssi).setTxPower(-59).build();
    }
}
