/*
 * Receives the sorted tours a list request loaded, or null on failure or cancel.
 */
package com.renvera.inklusion_im_blick.listener;

import com.renvera.inklusion_im_blick.data.basic.Tour;

import java.util.ArrayList;

public interface TourListListener {

    void tourListRequestFinished(ArrayList<Tour> result);
}
