package com.mitenix.neearly.widgets.crop;

/**
 * For tasks that report only completion, with no result value.
 */
public interface CropCompleteListener extends CropErrorListener {
    /**
     * Callback indicating that the crop task is done.
     */
    void onComplete();
}
