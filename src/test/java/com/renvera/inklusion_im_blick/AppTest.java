package com.renvera.inklusion_im_blick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.renvera.inklusion_im_blick.data.wrapper.PlaybackObjectWrapper;
import com.renvera.inklusion_im_blick.util.FileUtility;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the app's tests. Robolectric keeps static fields between tests, so the app's singletons
 * are dropped after each test; the next test's Application then starts like a fresh install.
 * AsyncTasks run inline, their results arrive when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final String[][] SINGLETONS = {
            {"com.renvera.inklusion_im_blick.util.SettingsManager", "settingsManagerInstance"},
            {"com.renvera.inklusion_im_blick.util.HeadsetHelper", "HeadsetHelperInstance"},
            {"com.renvera.inklusion_im_blick.manager.ExhibitionManager", "exhibitionManagerInstance"},
            {"com.renvera.inklusion_im_blick.manager.TourManager", "tourManagerInstance"},
            {"com.renvera.inklusion_im_blick.manager.ArtworkManager", "artworkManagerInstance"},
            {"org.altbeacon.beacon.BeaconManager", "sInstance"},
    };

    protected Application app;

    @Before
    public void runAsyncTasksInline() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void dropSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** An object of the bundled data, serialized as the screens pass it on. */
    protected String serialized(String type, int id) throws Exception {
        File file = new File(app.getExternalFilesDir(null), "de/" + type + "/" + id + "/data.json");
        JSONObject json = FileUtility.readJsonObjectFromFile(file).put("type", type);
        return new PlaybackObjectWrapper(app, json).toJson().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
