/*
 * Checks that the tour screen falls back to listing all artworks when a sensor is missing,
 * switched off, refused or lost while scanning. Each test first presents all sensors, removes one,
 * and opens the screen with TourTest.openTour(0). assertFallback checks the fallback state: the
 * ArtworkScanDisabledDialog with the expected message, the show-all button checked, three artworks
 * listed, and beacon auto scan off in the settings. answer() clicks a button of a shown alert
 * dialog fragment and idles so that the result applies.
 */
package com.renvera.inklusion_im_blick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.renvera.inklusion_im_blick.ui.activity.TourActivity;
import com.renvera.inklusion_im_blick.util.SettingsManager;

import org.junit.Before;
import org.junit.Test;

/** Each missing sensor shows its message and falls back to all artworks. */
public class SensorFallbackTest extends AppTest {
    private LocationManager locationManager;

    @Before
    public void allSensorsPresent() {
        // Every test starts from all sensors present, so only the one it changes can cause the
        // fallback.
        TourTest.presentAllSensors(app);
        locationManager = app.getSystemService(LocationManager.class);
    }

    private void assertFallback(TourActivity activity, int messageId) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ArtworkScanDisabledDialog");
        assertEquals(app.getString(messageId), dialog.getArguments().getString("message"));
        assertEquals(R.id.buttonShowAllArtworks,
                ((RadioGroup) activity.findViewById(R.id.radioGroupArtworkSelection)).getCheckedRadioButtonId());
        assertEquals(3, ((ListView) activity.findViewById(R.id.listViewArtwork)).getAdapter().getCount());
        assertFalse(SettingsManager.getInstance(app).getAutoScanForBeacons());
    }

    private static void answer(TourActivity activity, String tag, int button) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void noBluetoothLE() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Without Bluetooth LE, the fallback happens at once without any question to the user.
        assertFallback(TourTest.openTour(0), R.string.messageNoBluetoothLECapabilities);
    }

    @Test
    public void bluetoothOffAndNotEnabled() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        TourActivity activity = TourTest.openTour(0);
        // Refusing to enable Bluetooth leads to the fallback.
        answer(activity, "EnableBluetoothDialog", DialogInterface.BUTTON_NEGATIVE);
        assertFallback(activity, R.string.messageBluetoothDisabled);

        // Choosing nearby artworks again asks once more, and cancelling that dialog must fall back
        // the same way as refusing.
        activity.findViewById(R.id.buttonShowNearbyArtworks).performClick();
        idle();
        // a tap outside the dialog cancels it
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EnableBluetoothDialog"))
                .getDialog().cancel();
        idle();
        assertFallback(activity, R.string.messageBluetoothDisabled);
    }

    @Test
    public void gpsOffAndNotEnabled() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TourActivity activity = TourTest.openTour(0);
        answer(activity, "EnableLocationDialog", DialogInterface.BUTTON_NEGATIVE);
        assertFallback(activity, R.string.messageGPSDisabled);
    }

    @Test
    public void locationPermissionDenied() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TourActivity activity = TourTest.openTour(0);
        // The permission result is delivered by hand with a denial, as the system would after the
        // user refused.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertFallback(activity, R.string.messageLocationPermissionDenied);

        activity.findViewById(R.id.buttonShowNearbyArtworks).performClick();
        idle();
        // an interrupted request delivers empty arrays
        activity.onRequestPermissionsResult(3, new String[0], new int[0]);
        idle();
        // The empty result gives the same fallback as an explicit denial.
        assertFallback(activity, R.string.messageLocationPermissionDenied);
    }

    @Test
    public void bluetoothOrGpsSwitchedOffWhileScanning() {
        TourActivity activity = TourTest.openTour(0);
        // Bluetooth switched off during a scan is announced by this state broadcast and leads to
        // the fallback.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertFallback(activity, R.string.messageBluetoothDisabled);

        activity.findViewById(R.id.buttonShowNearbyArtworks).performClick();
        idle();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // GPS switched off, followed by the providers-changed broadcast, falls back with the GPS
        // message.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        assertFallback(activity, R.string.messageGPSDisabled);
    }
}
