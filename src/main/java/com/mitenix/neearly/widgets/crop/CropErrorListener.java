/*
 * Shared failure callback that the success-specific crop listeners extend.
 */
package com.mitenix.neearly.widgets.crop;

public interface CropErrorListener {
    void onError(Throwable e);
}
