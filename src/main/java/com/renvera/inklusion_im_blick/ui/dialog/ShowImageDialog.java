/*
 * Shows an artwork image in a dialog titled with the artwork name, with a single Close button.
 * newInstance stores the name and image path in the fragment arguments, which survive fragment
 * recreation. onCreateDialog reads them back and decodes the image file.
 */
package com.renvera.inklusion_im_blick.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.renvera.inklusion_im_blick.R;

public class ShowImageDialog extends DialogFragment {

    public static ShowImageDialog newInstance(String artworkName, String artworkImageURL) {
        ShowImageDialog showImageDialog = new ShowImageDialog();

        Bundle args = new Bundle();

        args.putString("name", artworkName);
        args.putString("path", artworkImageURL);
        showImageDialog.setArguments(args);

        return showImageDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String artworkName = getArguments().getString("name");
        String artworkImageURL = getArguments().getString("path");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog provides the container through
        // setView.
        View view = inflater.inflate(R.layout.dialog_show_image, null);

        ImageView artworkImage = (ImageView) view.findViewById(R.id.imageOfArtwork);
        // The path is read as a local file; decodeFile returns null when the file is missing or
        // cannot be decoded, which leaves the image view empty.
        artworkImage.setImageBitmap(BitmapFactory.decodeFile(artworkImageURL));

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(artworkName)
                .setView(view)
                .setNeutralButton(getResources().getString(R.string.dialogClose), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();

        return dialog;
    }
}
