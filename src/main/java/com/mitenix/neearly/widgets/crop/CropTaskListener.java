/*
 * Crop task hooks: attach a progress listener, start, and timeout ticks.
 */
package com.mitenix.neearly.widgets.crop;

public interface CropTaskListener {
    void setProgressListener(CropProgressListener progressListener);

    void onStart();

    void onTick(long timeout);
}
