/*
 * Base activity that gives its subclasses a shared toolbar menu, a local broadcast listener and,
 * optionally, a playback bar whose buttons send action intents to AudioPlaybackService. onCreate
 * fetches three manager singletons. setContentView inflates the layout and, when
 * usePlaybackLayout() returns true, binds the label and the three buttons. onResume registers the
 * receiver and asks the service for fresh playback state, and onPause unregisters it. Toggling
 * simple language from the menu stops playback and broadcasts reload_ui, so each resumed activity
 * registered for that action replays its pause/resume cycle and redraws.
 */
package com.renvera.inklusion_im_blick.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renvera.inklusion_im_blick.R;
import com.renvera.inklusion_im_blick.data.wrapper.PlaybackObjectWrapper;
import com.renvera.inklusion_im_blick.manager.ArtworkManager;
import com.renvera.inklusion_im_blick.manager.TourManager;
import com.renvera.inklusion_im_blick.ui.dialog.SelectRSSIThresholdDialog;
import com.renvera.inklusion_im_blick.ui.dialog.SimpleMessageDialog;
import com.renvera.inklusion_im_blick.util.AudioPlaybackService;
import com.renvera.inklusion_im_blick.util.SettingsManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractActivity extends AppCompatActivity {
    /**
     * Set in onCreate, so subclasses can use these managers only after calling super.onCreate.
     */
    public SettingsManager settingsManagerInstance;
    public ArtworkManager artworkManagerInstance;
    public TourManager tourManagerInstance;

    /**
     * Keeps the last message dialog so a new show_message broadcast can dismiss it first, leaving
     * at most one on screen from this activity.
     */
    private SimpleMessageDialog simpleMessageDialog;

    /**
     * Playback bar views stay null unless usePlaybackLayout() is true. The receiver touches them
     * only for the playback state action, which onResume registers only in that same case.
     */
    private TextView labelSelectedPlaybackObject;
    private ImageButton buttonBackwards;
    private ImageButton buttonPlayPause;
    private ImageButton buttonForwards;

    /**
     * Registered with LocalBroadcastManager, so it only receives broadcasts sent inside this app
     * process, and only between onResume and onPause.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("action.audio_playback_state_changed")) {
                PlaybackObjectWrapper wrapper = null;
                try {
                    // A missing extra or unparsable JSON is caught and leaves wrapper null, which
                    // shows the "no playback object selected" text instead.
                    wrapper = new PlaybackObjectWrapper(context, new JSONObject(intent.getStringExtra("jsonPlaybackObjectWrapperSerialized")));
                } catch(JSONException | NullPointerException e) {
                }

                if(wrapper != null) {
                    labelSelectedPlaybackObject.setText(wrapper.toString());
                } else {
                    labelSelectedPlaybackObject.setText(context.getResources().getString(R.string.messageNoPlaybackObjectSelected));
                }

                int state = intent.getIntExtra("state", PlaybackState.STATE_STOPPED);
                // A missing state extra defaults to STOPPED, which shows the play icon.
                if(state == PlaybackState.STATE_PLAYING || state == PlaybackState.STATE_BUFFERING || state == PlaybackState.STATE_CONNECTING) {
                    // Buffering and connecting count as playing, so the button offers pause while
                    // audio is still starting. The content description changes with the icon so
                    // screen readers announce the right action.
                    buttonPlayPause.setContentDescription(context.getResources().getString(R.string.buttonPause));
                    buttonPlayPause.setImageResource(R.drawable.player_pause);
                } else {
                    buttonPlayPause.setContentDescription(context.getResources().getString(R.string.buttonPlay));
                    buttonPlayPause.setImageResource(R.drawable.player_play);
                }
            } else if(intent.getAction().equals("action.reload_ui")) {
                // Replays the lifecycle pair by hand: onPause unregisters this receiver and
                // onResume re-registers it, requests a playback update and lets subclasses refill
                // their views. invalidateOptionsMenu then redraws the simple-language icon and
                // title.
                onPause();
                onResume();
                invalidateOptionsMenu();
            } else if(intent.getAction().equals("action.show_message")) {
                // A null or empty message is ignored and no dialog is shown.
                if(intent.getStringExtra("message") != null && !intent.getStringExtra("message").equals("")) {
                    if(simpleMessageDialog != null) {
                        simpleMessageDialog.dismiss();
                    }
                    simpleMessageDialog = SimpleMessageDialog.newInstance(intent.getStringExtra("message"));
                    simpleMessageDialog.show(getSupportFragmentManager(), "Error message dialog");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsManagerInstance = SettingsManager.getInstance(this);
        artworkManagerInstance = ArtworkManager.getInstance(this);
        tourManagerInstance = TourManager.getInstance(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates with no parent so the playback views can be looked up before the view is handed
        // to super.setContentView. With usePlaybackLayout() true, the layout must contain all four
        // ids or the setOnClickListener calls fail.
        View view = getLayoutInflater().inflate(layoutResID, null);

        if(usePlaybackLayout()) {
            labelSelectedPlaybackObject = (TextView) view.findViewById(R.id.labelSelectedPlaybackObject);
            buttonBackwards = (ImageButton) view.findViewById(R.id.buttonBackwards);
            buttonBackwards.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AbstractActivity.this, AudioPlaybackService.class);
                    // Each button only sends an action string to AudioPlaybackService through
                    // startService; the service owns the actual playback.
                    intent.setAction("action.prev");
                    startService(intent);
                }
            });
            buttonPlayPause = (ImageButton) view.findViewById(R.id.buttonPlayPause);
            buttonPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AbstractActivity.this, AudioPlaybackService.class);
                    intent.setAction("action.playpause");
                    startService(intent);
                }
            });
            buttonForwards = (ImageButton) view.findViewById(R.id.buttonForwards);
            buttonForwards.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AbstractActivity.this, AudioPlaybackService.class);
                    intent.setAction("action.next");
                    startService(intent);
                }
            });
        }

        super.setContentView(view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        return(true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after each invalidateOptionsMenu, so the icon and title always reflect the
        // current simple-language setting.
        super.onPrepareOptionsMenu(menu);

        MenuItem menuItem = menu.findItem(R.id.menuItemSimpleLanguage);
        Drawable icon;
        if ( settingsManagerInstance.getSimpleLanguageEnabled()){
            icon = getResources().getDrawable(R.drawable.a11y_simple_language_active);
        } else {
            icon = getResources().getDrawable(R.drawable.a11y_simple_language_inactive);
        }
        // mutate gives this drawable its own state, so the color filter does not tint other users
        // of the same resource.
        icon.mutate().setColorFilter(getResources().getColor(R.color.image), PorterDuff.Mode.SRC_IN);
        menuItem.setIcon(icon);
        // Builds a title such as "<simple language label>: <enabled label>", so the state is also
        // available as text for accessibility.
        menuItem.setTitle(settingsManagerInstance.getSimpleLanguageEnabled() ? String.format("%1$s: %2$s", getResources().getString(R.string.menuItemSimpleLanguage), getResources().getString(R.string.dialogEnabled)) : String.format("%1$s: %2$s", getResources().getString(R.string.menuItemSimpleLanguage), getResources().getString(R.string.dialogDisabled)));

        return (true);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch( item.getItemId() ) {
            case R.id.menuItemSelectRSSIThreshold:
                SelectRSSIThresholdDialog.newInstance().show(getSupportFragmentManager(), "SelectRSSIThresholdDialog");
                break;
            case R.id.menuItemSimpleLanguage:
                // The setting is flipped first; the toast below reads it back to choose its
                // message.
                settingsManagerInstance.setSimpleLanguageEnabled(!settingsManagerInstance.getSimpleLanguageEnabled());
                invalidateOptionsMenu();
                //Stop playback.
                Intent intent1 = new Intent(this, AudioPlaybackService.class);
                // Playback is stopped because the currently playing content belongs to the
                // previous language setting.
                intent1.setAction("action.stop");
                startService(intent1);
                //Reload views/content.
                Intent intent2 = new Intent("action.reload_ui");
                // reload_ui also reaches this activity's own receiver, which replays
                // onPause/onResume to refill the views.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
                //Notify user.
                if(settingsManagerInstance.getSimpleLanguageEnabled()) {
                    Toast.makeText(this, getResources().getString(R.string.messageSimpleLanguageEnabled), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.messageSimpleLanguageDisabled), Toast.LENGTH_LONG).show();
                }
                break;
        }

        // Every item, handled or not, is passed on to the superclass, so framework items such as
        // home/up keep working.
        return( super.onOptionsItemSelected( item ) );
    }

    @Override
    protected void onPause() {
        super.onPause();

        //Unregister broadcast receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Register broadcast receiver.
        IntentFilter intentFilter = new IntentFilter();
        // The playback action is only subscribed when the playback views exist, because the
        // receiver writes to them.
        if(usePlaybackLayout()) {
            intentFilter.addAction("action.audio_playback_state_changed");
        }
        intentFilter.addAction("action.reload_ui");
        intentFilter.addAction("action.show_message");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilter);

        //Force update of playback values.
        if(usePlaybackLayout()) {
            // Asks the service to broadcast its current state, so the label and play/pause icon
            // are correct right after resuming.
            Intent intent = new Intent(this, AudioPlaybackService.class);
            intent.setAction("action.request_ui_update");
            startService(intent);
        }

        //Query for first time start.
        if (settingsManagerInstance.getFirstStart()){
            settingsManagerInstance.setFirstStart(false);
            EnableSimpleLanguageDialog.newInstance().show(getSupportFragmentManager(), "EnableSimpleLanguageDialog");
        }
    }

    /**
     * Subclasses return true to get the playback bar. setContentView and onResume both consult it,
     * so it must give the same answer each time.
     */
    protected boolean usePlaybackLayout() {
        return(false);
    }

    /**
     * A public static nested DialogFragment holds no reference to the outer activity, so the
     * fragment manager can recreate it on its own.
     */
    public static class EnableSimpleLanguageDialog extends DialogFragment {
        private SettingsManager settingsManagerInstance;

        public static EnableSimpleLanguageDialog newInstance () {
            return (new EnableSimpleLanguageDialog());
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            // The manager is fetched on attach so it is available before either button can be
            // pressed.
            settingsManagerInstance = SettingsManager.getInstance(context);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return(new AlertDialog.Builder(getActivity()).
                    setTitle(getResources().getString(R.string.enableSimpleLanguageDialogTitle)).
                    setMessage(getResources().getString(R.string.enableSimpleLanguageDialogMessage)).
                    setPositiveButton(getResources().getString(R.string.dialogYes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Enables simple language and broadcasts reload_ui so open screens
                            // redraw; unlike the menu toggle, this path does not stop playback.
                            settingsManagerInstance.setSimpleLanguageEnabled(true);
                            Intent intent = new Intent("action.reload_ui");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                            dismiss();
                        }
                    }).setNegativeButton(getResources().getString(R.string.dialogNo), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    }).create());
        }
    }
}
