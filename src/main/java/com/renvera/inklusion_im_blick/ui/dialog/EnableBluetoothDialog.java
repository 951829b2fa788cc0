/*
 * Asks the user whether to turn Bluetooth on. Yes enables the default adapter and dismisses. No,
 * the back key and cancelling the dialog all go through cancel(), which sends a local broadcast
 * that Bluetooth is still disabled before dismissing. This lets a receiver in the app react to the
 * refusal.
 */
package com.renvera.inklusion_im_blick.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.renvera.inklusion_im_blick.R;

public class EnableBluetoothDialog extends DialogFragment {

    public static EnableBluetoothDialog newInstance() {
        return new EnableBluetoothDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.enableBluetoothDialogTitle))
                .setMessage(getResources().getString(R.string.enableBluetoothDialogMessage))
                .setPositiveButton(getResources().getString(R.string.dialogYes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // enable() starts switching Bluetooth on without waiting for it; no
                        // still-disabled broadcast is sent on this path.
                        BluetoothAdapter.getDefaultAdapter().enable();
                        dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialogNo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dismiss() inside cancel() does not run onCancel, so this path sends one
                        // broadcast.
                        cancel();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning true consumes the back key, so the default back handling does
                        // not also cancel the dialog.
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

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A tap outside the dialog cancels it, which is one more way out without Yes.
        cancel();
    }

    /**
     * Dismisses this dialog and sends a broadcast that Bluetooth is still disabled.
     */
    private void cancel() {
        Intent i = new Intent("action.bluetooth_still_disabled");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

        dismiss();
    }
}
