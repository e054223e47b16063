/*
 * Receives the start, the finish and float progress updates of a crop.
 */
package com.mitenix.neearly.widgets.crop;

public interface CropProgressListener {
    void onStart();

    void onFinish();

    void onProgress(float progress);
}
