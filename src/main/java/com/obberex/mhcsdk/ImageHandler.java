/*
 * Lets callers start image capture or image selection, each given a
 * LibPageLayoutFragment.ImageHandlerResponse.
 */
package com.obberex.mhcsdk;

public interface ImageHandler {

        public void initiateImageCapture(LibPageLayoutFragment.ImageHandlerResponse resp);

        public void initiateImageSelection(LibPageLayoutFragment.ImageHandlerResponse resp);
    }
