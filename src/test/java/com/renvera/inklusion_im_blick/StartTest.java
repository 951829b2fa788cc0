/*
 * A plain launch of MainActivity must unpack the bundled data into the external files directory,
 * so that de/exhibition/1/data.json exists. It must also show the exhibition name Inklusion im
 * Blick and list two tours.
 */
package com.renvera.inklusion_im_blick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.renvera.inklusion_im_blick.ui.activity.MainActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
    @Test
    public void launcherUnzipsDataAndShowsExhibitionAndTours() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        assertTrue(new File(app.getExternalFilesDir(null), "de/exhibition/1/data.json").exists());
        assertEquals("Inklusion im Blick", text(activity, R.id.labelExhibitionName));
        assertEquals(2, ((ListView) activity.findViewById(R.id.listViewTours)).getAdapter().getCount());
    }
}
