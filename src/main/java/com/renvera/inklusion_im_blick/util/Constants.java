/*
 * Shared constants: signal-strength threshold steps, JSON type tags and folder and file names for
 * the data kinds, the bundled asset name, and action strings for local broadcasts between services
 * and UI.
 */
package com.renvera.inklusion_im_blick.util;

public class Constants {

    /**
     * The thresholds run from strongest at index 0 (-45) to weakest at index 6 (-75), in steps of
     * 5.
     */
    public static final int[] RSSIThresholdValueArray = {RSSI_THRESHOLD.VERY_HIGH, RSSI_THRESHOLD.HIGH,
            RSSI_THRESHOLD.SLIGHTLY_HIGH, RSSI_THRESHOLD.MEDIUM, RSSI_THRESHOLD.SLIGHTLY_LOW,
            RSSI_THRESHOLD.LOW, RSSI_THRESHOLD.VERY_LOW};
    public interface RSSI_THRESHOLD {
        int VERY_HIGH = -45;
        int HIGH = -50;
        int SLIGHTLY_HIGH = -55;
        int MEDIUM = -60;
        int SLIGHTLY_LOW = -65;
        int LOW = -70;
        int VERY_LOW = -75;
    }

    public interface PLAYBACK_OBJECT {
        /**
         * ATTR_NAME is the JSON key whose value is one of the three TYPE tags below.
         */
        String ATTR_NAME = "type";
        String TYPE_ARTWORK = "artwork";
        String TYPE_TOUR = "tour";
        String TYPE_EXHIBITION = "exhibition";
    }

    /**
     * Each data kind is kept in a folder of this name holding a data.json file.
     */
    public interface ARTWORK {
        String FOLDER_NAME = "artwork";
        String DATA_FILE = "data.json";
    }
    public interface TOUR {
        String FOLDER_NAME = "tour";
        String DATA_FILE = "data.json";
    }
    public interface EXHIBITION {
        String FOLDER_NAME = "exhibition";
        String DATA_FILE = "data.json";
    }

    public interface ASSETS {
        String DATA_ZIP_FILE = "data.zip";
    }

    /** Used for broadcasting Intents */
    public interface ACTION {
        String SHOW_MESSAGE = "action.show_message";
        String AUDIO_PLAYBACK_STATE_CHANGED = "action.audio_playback_state_changed";
        String LOCATION_STILL_DISABLED = "action.location_still_disabled";
        String BLUETOOTH_STILL_DISABLED = "action.bluetooth_still_disabled";
        String RELOAD_UI = "action.reload_ui";
        String BEACON_LIST_UPDATED = "action.beacon_list_updated";
    }

}
