/*
 * Collects crop options and applies them to a CropImageView just before it starts cropping the
 * source image.
 */
package com.mitenix.neearly.widgets.crop;

import android.net.Uri;

public class CropBuilder {

    private Uri sourceUri;
    private CropImageView cropImageView;

    private int aspectRatioX;
    private int aspectRatioY;

    private int outputWidth;
    private int outputHeight;

    public CropBuilder(CropImageView cropImageView, Uri sourceUri) {
        this.cropImageView = cropImageView;
        this.sourceUri = sourceUri;
    }

    /**
     * Zero or negative output sizes leave the view's own size unchanged, but the aspect ratio is
     * always pushed, including 0:0.
     */
    private void applyOptions() {
        if (outputWidth > 0) {
            cropImageView.setOutputWidth(outputWidth);
        }
        if (outputHeight > 0) {
            cropImageView.setOutputHeight(outputHeight);
        }
        cropImageView.setAspectRatio(aspectRatioX, aspectRatioY);
    }

    public void start(CropBitmapListener cropBitmapListener) {
        applyOptions();
        cropImageView.startCrop(sourceUri, cropBitmapListener);
    }
}
