/*
 * Receives the artworks a list request loaded, or null on failure or cancel.
 */
package com.renvera.inklusion_im_blick.listener;

import com.renvera.inklusion_im_blick.data.basic.Artwork;

import java.util.ArrayList;

public interface ArtworkListListener {

    void artworkListRequestFinished(ArrayList<Artwork> result);
}
