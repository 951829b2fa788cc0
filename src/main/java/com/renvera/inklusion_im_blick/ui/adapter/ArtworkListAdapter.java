/*
 * Shows a list of Artwork objects as single-text rows, with the first line of each artwork's
 * toString in bold red. It keeps its own list instead of the ArrayAdapter's storage. getCount and
 * getItem read that list, and setArtworkList swaps it and redraws. Row views are recycled through
 * a holder kept in each view's tag.
 */
package com.renvera.inklusion_im_blick.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvera.inklusion_im_blick.R;
import com.renvera.inklusion_im_blick.data.basic.Artwork;
import com.renvera.inklusion_im_blick.util.TextStyleUtility;

import java.util.ArrayList;

public class ArtworkListAdapter extends ArrayAdapter<Artwork> {

    private LayoutInflater m_inflater;
    private ArrayList<Artwork> artworkList;
    private Context context;

    public ArtworkListAdapter(Context context, ArrayList<Artwork> artworkList) {
        super(context, R.layout.layout_single_text_view);

        this.context = context;
        m_inflater = LayoutInflater.from(context);
        this.artworkList = artworkList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EntryHolder holder;

        // A row is inflated only when no recycled view is offered; recycled rows carry their
        // holder in the tag, which saves the findViewById lookup.
        if (convertView == null) {
            holder = new EntryHolder();

            convertView = m_inflater.inflate(R.layout.layout_single_text_view, parent, false);
            holder.labelArtwork = (TextView) convertView.findViewById(R.id.label);

            convertView.setTag(holder);
        } else {
            holder = (EntryHolder) convertView.getTag();
        }

        Artwork artwork = getItem(position);
        // The styled span runs up to the first newline, or over the whole string when there is
        // none; for "Name\nArtist" it covers indices 0 to 4.
        int artworkNameEndIndex = artwork.toString().indexOf("\n");

        if (artworkNameEndIndex == -1) {
            artworkNameEndIndex = artwork.toString().length();
        }

        holder.labelArtwork.setText(TextStyleUtility.boldAndRed(artwork.toString(), 0, artworkNameEndIndex));

        return convertView;
    }

    /**
     * A null list counts as empty, so no rows are shown.
     */
    public int getCount() {
        if (artworkList != null) {
            return artworkList.size();
        }

        return 0;
    }

    public Artwork getItem(int position) {
        return artworkList.get(position);
    }

    public void setArtworkList(ArrayList<Artwork> artworkList) {
        this.artworkList = artworkList;
        notifyDataSetChanged();
    }

    private class EntryHolder {
        public TextView labelArtwork;
    }

}
