/*
 * Receives the sorted exhibitions a list request loaded, or null on failure or cancel.
 */
package com.renvera.inklusion_im_blick.listener;

import com.renvera.inklusion_im_blick.data.basic.Exhibition;

import java.util.ArrayList;

public interface ExhibitionListListener {

    void exhibitionListRequestFinished(ArrayList<Exhibition> result);
}
