package com.renvera.inklusion_im_blick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.renvera.inklusion_im_blick.ui.activity.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsExhibitionAndTours() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 50; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        assertTrue(new File(dir, "de/exhibition/1/data.json").exists());
        assertEquals("Inklusion im Blick", ((TextView) activity.findViewById(R.id.labelExhibitionName)).getText().toString());
        assertEquals(2, ((ListView) activity.findViewById(R.id.listViewTours)).getAdapter().getCount());
    }
}
