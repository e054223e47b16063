package com.mitenix.neearly.widgets.crop;

import android.graphics.Bitmap;

/**
 * Receives a crop as an in-memory bitmap, not as a file.
 */
public interface CropBitmapListener extends CropErrorListener {
    /**
     * Callback indicating that the cropped image has been extracted.
     *
     * @param bitmap the extracted crop
     */
    void onSuccess(Bitmap bitmap);
}
