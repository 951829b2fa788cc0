/*
 * Robolectric tests of the settings as MainActivity exposes them: the simple-language menu toggle,
 * the first-start prompt, the scan-radius picker, message broadcasts and the values
 * SettingsManager keeps. Most tests begin with start(), which fixes the first-start flag before
 * the activity is built, because that flag decides whether the simple-language prompt appears.
 * start() then clears the record of started services, so later checks see only what the test's own
 * steps started. Values are read back through SettingsManager.getInstance(app). Calling
 * dropSingletons() before getInstance checks that values come back from what was stored.
 */
package com.renvera.inklusion_im_blick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renvera.inklusion_im_blick.data.wrapper.PlaybackObjectWrapper;
import com.renvera.inklusion_im_blick.ui.activity.MainActivity;
import com.renvera.inklusion_im_blick.util.GlobalInstance;
import com.renvera.inklusion_im_blick.util.SettingsManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SettingsTest extends AppTest {

    /**
     * The flag must be set before setup(), because the prompt depends on it. After
     * clearStartedServices, getNextStartedService in a test can only return a service started by
     * that test's later steps.
     */
    private MainActivity start(boolean firstStart) {
        SettingsManager.getInstance(app).setFirstStart(firstStart);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(app).clearStartedServices();
        return activity;
    }

    /**
     * The menu item is looked up afresh on each call. It therefore has to be on the toolbar's menu
     * by the time setup() returns, or getTitle would fail.
     */
    private static MenuItem menuItem(MainActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Returns null when no fragment carries the tag, which the tests use to check that a dialog
     * was never shown or has been removed. The cast assumes any fragment under the tag is a
     * DialogFragment.
     */
    private static DialogFragment dialog(MainActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Turning simple language on must stop playback, toast the enabled message, change the menu
     * title from aus to an, and reload the exhibition texts and media in their simple-language
     * form. Turning it off again restores the standard teaser.
     */
    @Test
    public void simpleLanguageMenuItemSwitchesTextsAndMediaAndStopsPlayback() throws Exception {
        MainActivity activity = start(false);
        MenuItem item = menuItem(activity, R.id.menuItemSimpleLanguage);
        assertEquals("Leichte Sprache: aus", item.getTitle().toString());

        activity.onOptionsItemSelected(item);
        idle();
        // This is the first service started after start() cleared the list, so the stop action
        // comes from the toggle itself.
        assertEquals("action.stop", shadowOf(app).getNextStartedService().getAction());
        assertEquals(app.getString(R.string.messageSimpleLanguageEnabled), ShadowToast.getTextOfLatestToast());
        assertEquals("Leichte Sprache: an", menuItem(activity, R.id.menuItemSimpleLanguage).getTitle().toString());
        assertEquals("Kunst für alle. Sie können die Kunst sehen und hören.", text(activity, R.id.labelExhibitionTeaser));
        // The simple-language description is expected to fill the description layout with exactly
        // three child views.
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.layoutExhibitionDescription)).getChildCount());
        // Rebuilding the wrapper from the serialized exhibition 1 shows that the switch also
        // changes the media files. The audio, video and subtitle URLs all end in their _ls
        // variants.
        PlaybackObjectWrapper exhibition = new PlaybackObjectWrapper(app, new JSONObject(serialized("exhibition", 1)));
        assertTrue(exhibition.getPlaybackObject().getAudioDescriptionURL().endsWith("/audio_ls.ogg"));
        assertTrue(exhibition.getPlaybackObject().getSignLanguageURL().endsWith("/video_ls.mp4"));
        assertTrue(exhibition.getPlaybackObject().getSubtitleURLForSignLanguageVideo().endsWith("/video_ls.vtt"));

        activity.onOptionsItemSelected(menuItem(activity, R.id.menuItemSimpleLanguage));
        idle();
        assertEquals(app.getString(R.string.messageSimpleLanguageDisabled), ShadowToast.getTextOfLatestToast());
        assertEquals("Kunst für alle Sinne: sehen, hören, ertasten.", text(activity, R.id.labelExhibitionTeaser));
    }

    /**
     * With first start set, the activity shows EnableSimpleLanguageDialog. Accepting turns simple
     * language on at once, and the next activity shows no prompt. Declining leaves simple language
     * off and still clears the first-start flag.
     */
    @Test
    public void firstStartAsksOnceForSimpleLanguage() {
        MainActivity activity = start(true);
        ((AlertDialog) dialog(activity, "EnableSimpleLanguageDialog").getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(SettingsManager.getInstance(app).getSimpleLanguageEnabled());
        assertEquals("Kunst für alle. Sie können die Kunst sehen und hören.", text(activity, R.id.labelExhibitionTeaser));
        // This activity is built without start(), and the prompt must not return, so answering
        // once is enough.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNull(dialog(next, "EnableSimpleLanguageDialog"));

        // Simple language is reset first, so the later assertFalse can only pass if declining does
        // not turn it on.
        SettingsManager.getInstance(app).setSimpleLanguageEnabled(false);
        activity = start(true);
        ((AlertDialog) dialog(activity, "EnableSimpleLanguageDialog").getDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(SettingsManager.getInstance(app).getSimpleLanguageEnabled());
        assertFalse(SettingsManager.getInstance(app).getFirstStart());
    }

    /**
     * The radius dialog lists seven entries and marks position 3 when the threshold is still at
     * its default. Picking the last entry, scanRadiusVeryBig, stores -75 and removes the dialog.
     */
    @Test
    public void scanRadiusDialogStoresThePickedThreshold() {
        MainActivity activity = start(false);
        activity.onOptionsItemSelected(menuItem(activity, R.id.menuItemSelectRSSIThreshold));
        idle();
        ListView radii = ((AlertDialog) dialog(activity, "SelectRSSIThresholdDialog").getDialog()).getListView();
        assertEquals(7, radii.getCount());
        assertEquals(app.getString(R.string.scanRadiusVeryBig), radii.getItemAtPosition(6));
        assertEquals(3, radii.getCheckedItemPosition());

        // A tap on position 6, the last of the seven entries.
        radii.performItemClick(null, 6, 6);
        idle();
        // -75 is lower than the default -60, so weaker signals count. In TourTest a beacon at -70
        // is ignored at -60 but listed at -75.
        assertEquals(-75, SettingsManager.getInstance(app).getSelectedRSSIThreshold());
        assertNull(dialog(activity, "SelectRSSIThresholdDialog"));
    }

    /**
     * Each action.show_message broadcast replaces the dialog tagged Error message dialog with a
     * new one that carries its message. An empty message leaves the current dialog in place, and
     * the neutral button dismisses it.
     */
    @Test
    public void messageBroadcastShowsOneDialogAtATime() {
        MainActivity activity = start(false);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.sendBroadcast(new Intent("action.show_message").putExtra("message", "Erste Nachricht"));
        idle();
        DialogFragment first = dialog(activity, "Error message dialog");
        assertEquals("Erste Nachricht", first.getArguments().getString("message"));

        broadcasts.sendBroadcast(new Intent("action.show_message").putExtra("message", "Zweite Nachricht"));
        idle();
        DialogFragment second = dialog(activity, "Error message dialog");
        // The second message must bring a new fragment and remove the first, so there is never
        // more than one message dialog.
        assertNotSame(first, second);
        assertFalse(first.isAdded());
        assertEquals("Zweite Nachricht", second.getArguments().getString("message"));

        // An empty message is ignored, so the second dialog is still added afterwards.
        broadcasts.sendBroadcast(new Intent("action.show_message").putExtra("message", ""));
        idle();
        assertTrue(second.isAdded());
        ((AlertDialog) second.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(second.isAdded());
    }

    /**
     * Checks the defaults first: first start on, simple language off, auto scan on, threshold -60,
     * and an assets version equal to BuildConfig.ASSETS_DATA_VERSION.
     */
    @Test
    public void settingsKeepTheirValuesAndDefaults() throws Exception {
        SettingsManager settings = SettingsManager.getInstance(app);
        assertTrue(settings.getFirstStart());
        assertFalse(settings.getSimpleLanguageEnabled());
        assertTrue(settings.getAutoScanForBeacons());
        assertEquals(-60, settings.getSelectedRSSIThreshold());
        assertEquals(BuildConfig.ASSETS_DATA_VERSION.intValue(), settings.getAssetsDataVersion());

        // -62 is refused and the threshold stays -60, while -50 is accepted below. So
        // setSelectedRSSIThreshold stores only certain values.
        settings.setSelectedRSSIThreshold(-62);
        assertEquals(-60, settings.getSelectedRSSIThreshold());
        settings.setSelectedRSSIThreshold(-50);
        settings.setAutoScanForBeacons(false);
        // After the singletons are dropped, a new SettingsManager must still report -50 and auto
        // scan off. So setters persist their values, not just set fields.
        dropSingletons();
        settings = SettingsManager.getInstance(app);
        assertEquals(-50, settings.getSelectedRSSIThreshold());
        assertFalse(settings.getAutoScanForBeacons());

        // Writes the stored JSON by hand into the AllSenseSettings preferences under
        // applicationSettings. On load, the unsupported -62 falls back to -60, firstStart is read
        // as false, the missing auto-scan key gives true, and the missing assets version gives 0.
        app.getSharedPreferences("AllSenseSettings", Context.MODE_PRIVATE).edit()
                .putString("applicationSettings", "{\"rssiThreshold\": -62, \"firstStart\": false}").commit();
        dropSingletons();
        settings = SettingsManager.getInstance(app);
        assertEquals(-60, settings.getSelectedRSSIThreshold());
        assertFalse(settings.getFirstStart());
        assertTrue(settings.getAutoScanForBeacons());
        // A stored object without an assets version reads as 0, not as the build's version checked
        // above.
        assertEquals(0, settings.getAssetsDataVersion());
    }

    /**
     * Sets the assets version to 0 and runs GlobalInstance.onCreate again over an AssetManager
     * that was built empty. The external files directory must then be empty, the version must stay
     * 0, and the open activity must show messageUnzipResourcesError.
     */
    @Test
    public void failedUnzipLeavesNoDataAndShowsItsError() {
        MainActivity activity = start(false);
        SettingsManager.getInstance(app).setAssetsDataVersion(0);
        // The wrapped context returns this AssetManager from getAssets, so the new GlobalInstance
        // reads its assets through it instead of the app's.
        AssetManager noAssets = ReflectionHelpers.callConstructor(AssetManager.class);
        GlobalInstance restart = new GlobalInstance();
        // attachBaseContext is protected in ContextWrapper, so it is called by reflection to
        // attach the overriding context before onCreate.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restart, "attachBaseContext",
                ClassParameter.from(Context.class, new ContextWrapper(app) {
                    @Override
                    public AssetManager getAssets() {
                        return noAssets;
                    }
                }));
        restart.onCreate();

        // Zero entries means nothing at all is left in the directory after the failed unzip, not
        // even partial output.
        assertEquals(0, app.getExternalFilesDir(null).listFiles().length);
        assertEquals(0, SettingsManager.getInstance(app).getAssetsDataVersion());
        // The main looper is run 500 ms forward so that posted or delayed work can run before the
        // dialog is looked up.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(app.getString(R.string.messageUnzipResourcesError),
                dialog(activity, "Error message dialog").getArguments().getString("message"));
    }
}
