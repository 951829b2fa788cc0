/*
 * Shows one message in an alert dialog whose single button closes it, and tells the host activity
 * when the dialog goes away. newInstance stores the text in the fragment arguments, and
 * onCreateDialog reads it back each time the dialog is built. onDismiss then notifies the activity
 * if it implements SimpleMessageDialogCloseListener.
 */
package com.renvera.inklusion_im_blick.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvera.inklusion_im_blick.R;
import com.renvera.inklusion_im_blick.listener.SimpleMessageDialogCloseListener;

/**
 * Shows one message with a close button. When it is closed, a host activity implementing
 * SimpleMessageDialogCloseListener is told.
 */
public class SimpleMessageDialog extends DialogFragment {

    /**
     * The message goes into the arguments so it survives recreation of the fragment.
     */
    public static SimpleMessageDialog newInstance(String message) {
        SimpleMessageDialog simpleMessageDialog = new SimpleMessageDialog();

        Bundle args = new Bundle();
        // The key must match the one onCreateDialog reads, or the dialog would show no text.
        args.putString("message", message);
        simpleMessageDialog.setArguments(args);

        return simpleMessageDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("message"))
                .setNeutralButton(getResources().getString(R.string.dialogClose), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The instanceof check skips the notice for hosts without the listener, and it is also
        // false when getActivity() returns null.
        if (getActivity() instanceof SimpleMessageDialogCloseListener) {
            ((SimpleMessageDialogCloseListener) getActivity()).simpleMessageDialogClosed();
        }
    }
}
