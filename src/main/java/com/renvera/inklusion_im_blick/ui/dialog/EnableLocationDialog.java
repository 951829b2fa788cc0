/*
 * Offers to open the system location settings when Location Services are off. The settings button
 * starts that screen from the host activity with a fixed request code and dismisses. Cancel and
 * the back key go through cancel(), which sends a local still-disabled broadcast before
 * dismissing.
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
import android.view.KeyEvent;

import com.renvera.inklusion_im_blick.R;

public class EnableLocationDialog extends DialogFragment {

    /**
     * Request code that lets the host activity recognize, in onActivityResult, the return from the
     * location settings screen.
     */
    public static final int PERMISSION_REQUEST_ENABLE_GPS = 2;

    public static EnableLocationDialog newInstance() {
        return new EnableLocationDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.enableLocationDialogTitle))
                .setMessage(getResources().getString(R.string.enableLocationDialogMessage))
                .setPositiveButton(getResources().getString(R.string.dialogLocationSettings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent gpsOptionsIntent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Started from the activity rather than the fragment, so the activity's
                        // onActivityResult gets this request code; no still-disabled broadcast is
                        // sent on this path.
                        getActivity().startActivityForResult(gpsOptionsIntent, PERMISSION_REQUEST_ENABLE_GPS);

                        dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Consuming the back key here sends the still-disabled broadcast and stops
                        // the default back handling.
                        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                            cancel();
                            return true;
                        }

                        return false;
                    }
                })
                .create();

        return dialog;
    }

    /**
     * Dismisses this dialog and sends a broadcast that Location Services are still disabled.
     */
    private void cancel() {
        Intent i = new Intent("action.location_still_disabled");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

        dismiss();
    }
}
