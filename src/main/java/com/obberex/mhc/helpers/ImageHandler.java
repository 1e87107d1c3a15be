/*
 * Contract for starting image capture or selection; each call receives a LibPageLayoutFragment
 * response object.
 */
package com.obberex.mhc.helpers;

import com.obberex.mhcsdk.LibPageLayoutFragment;

public interface ImageHandler {
    void initiateImageCapture(LibPageLayoutFragment.ImageHandlerResponse imageHandlerResponse);
    void initiateImageSelection(LibPageLayoutFragment.ImageHandlerResponse imageHandlerResponse);
}
