package com.mitenix.neearly.widgets.crop;

import android.graphics.Bitmap;
import android.net.Uri;

public class SaveBuilder {

    private CropImageView cropImageView;
    private Bitmap bitmap;

    /**
     * -1 means unset; applyOptions only writes values of 0 or more.
     */
    private int compressQuality = -1;
    /**
     * Null keeps the view's current format.
     */
    private Bitmap.CompressFormat compressFormat;

    public SaveBuilder(CropImageView cropImageView, Bitmap bitmap) {
        this.cropImageView = cropImageView;
        this.bitmap = bitmap;
    }

    /**
     * Values are written to the view itself, so they stay in force for later saves that set
     * nothing.
     */
    private void applyOptions() {
        if (compressFormat != null) {
            cropImageView.setCompressFormat(compressFormat);
        }
        if (compressQuality >= 0) {
            cropImageView.setCompressQuality(compressQuality);
        }
    }

    /**
     * Set desired output quality; negative values leave the view's setting unchanged.
     *
     * @param compressQuality output quality
     * @return builder
     */
    public SaveBuilder setCompressQuality(int compressQuality) {
        this.compressQuality = compressQuality;
        return this;
    }

    /**
     * Set the desired file type to save.
     *
     * @param compressFormat file format, one of: {@link Bitmap.CompressFormat#PNG},
     *                       {@link Bitmap.CompressFormat#JPEG}, or {@link Bitmap.CompressFormat#WEBP}.
     * @return builder
     */
    public SaveBuilder setCompressFormat(Bitmap.CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
        return this;
    }

    /**
     * Execute task.
     *
     * @param uri              output file path
     * @param cropUriListener callback
     */
    public void saveTo(Uri uri, CropUriListener cropUriListener) {
        // Options are applied first so that this save uses them.
        applyOptions();
        cropImageView.saveBitmap(uri, bitmap, cropUriListener);
    }
}
