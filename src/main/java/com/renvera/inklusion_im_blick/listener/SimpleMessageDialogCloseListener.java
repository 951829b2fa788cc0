/*
 * A single callback with no arguments, named for signalling that a message dialog closed.
 */
package com.renvera.inklusion_im_blick.listener;

public interface SimpleMessageDialogCloseListener {

    void simpleMessageDialogClosed();
}
