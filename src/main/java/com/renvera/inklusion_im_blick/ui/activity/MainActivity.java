package com.renvera.inklusion_im_blick.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.renvera.inklusion_im_blick.R;
import com.renvera.inklusion_im_blick.ui.fragment.ExhibitionFragment;
import com.renvera.inklusion_im_blick.ui.fragment.TourListFragment;

/**
 * The launcher screen: the exhibition above the list of its tours, with the playback bar.
 */
public class MainActivity extends AbstractActivity {

    @Override
    protected boolean usePlaybackLayout() {
        return(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Set the toolbar.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // After recreation the fragment manager restores both fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layoutExhibition, ExhibitionFragment.newInstance())
                    .add(R.id.layoutTourList, TourListFragment.newInstance())
                    .commit();
        }
    }
}
