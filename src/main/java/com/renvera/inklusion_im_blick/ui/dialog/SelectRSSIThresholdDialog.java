/*
 * Lets the user pick a signal-strength threshold from Constants.RSSIThresholdValueArray, shown as
 * a single-choice list of scan-radius labels. Picking an entry saves its value through
 * SettingsManager, broadcasts action.reload_ui and dismisses; Cancel only dismisses. The
 * SettingsManager is fetched in onAttach, which runs before onCreateDialog needs it to mark the
 * current choice.
 */
package com.renvera.inklusion_im_blick.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.renvera.inklusion_im_blick.R;
import com.renvera.inklusion_im_blick.util.Constants;
import com.renvera.inklusion_im_blick.util.SettingsManager;

public class SelectRSSIThresholdDialog extends DialogFragment {

    private SettingsManager settingsManagerInstance;

    public static SelectRSSIThresholdDialog newInstance() {
        return new SelectRSSIThresholdDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        settingsManagerInstance = SettingsManager.getInstance(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Labels are built in the same order as the value array, so a list index maps straight
        // back to its threshold value.
        String[] RSSIThresholdValueNameArray = new String[Constants.RSSIThresholdValueArray.length];

        int i;
        int selectedThreshold = -1;

        for (i = 0; i < Constants.RSSIThresholdValueArray.length; i++) {
            // Thresholds map inversely to radius labels: VERY_LOW gets the very big radius and
            // VERY_HIGH the very small one.
            switch (Constants.RSSIThresholdValueArray[i]) {
                case Constants.RSSI_THRESHOLD.VERY_LOW:
                    RSSIThresholdValueNameArray[i] = getResources().getString(R.string.scanRadiusVeryBig);
                    break;
                case Constants.RSSI_THRESHOLD.LOW:
                    RSSIThresholdValueNameArray[i] = getResources().getString(R.string.scanRadiusBig);
                    break;
                case Constants.RSSI_THRESHOLD.SLIGHTLY_LOW:
                    RSSIThresholdValueNameArray[i] = getResources().getString(R.string.scanRadiusSlightlyBig);
                    break;
                case Constants.RSSI_THRESHOLD.MEDIUM:
                    RSSIThresholdValueNameArray[i] = getResources().getString(R.string.scanRadiusMedium);
                    break;
                case Constants.RSSI_THRESHOLD.SLIGHTLY_HIGH:
                    RSSIThresholdValueNameArray[i] = getResources().getString(R.string.scanRadiusSlightlySmall);
                    break;
                case Constants.RSSI_THRESHOLD.HIGH:
                    RSSIThresholdValueNameArray[i] = getResources().getString(R.string.scanRadiusSmall);
                    break;
                case Constants.RSSI_THRESHOLD.VERY_HIGH:
                    RSSIThresholdValueNameArray[i] = getResources().getString(R.string.scanRadiusVerySmall);
                    break;
                // A value with no named constant is shown as its raw number.
                default:
                    RSSIThresholdValueNameArray[i] = String.valueOf(Constants.RSSIThresholdValueArray[i]);
                    break;
            }

            // If no entry equals the stored threshold, selectedThreshold stays -1 and no item is
            // preselected; if several match, the last one wins.
            if (Constants.RSSIThresholdValueArray[i] == settingsManagerInstance.getSelectedRSSIThreshold()) {
                selectedThreshold = i;
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.selectRSSIThresholdDialogTitle))
                .setSingleChoiceItems(RSSIThresholdValueNameArray, selectedThreshold, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // which is the tapped index into the same array, so the saved value is
                            // the one whose label was tapped.
                            settingsManagerInstance.setSelectedRSSIThreshold(Constants.RSSIThresholdValueArray[which]);
                        } catch (ArrayIndexOutOfBoundsException ignored) {
                        }

                        // Sent after saving, so receivers that reload the UI read the new
                        // threshold.
                        Intent i = new Intent("action.reload_ui");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

                        dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();

        return dialog;
    }
}
