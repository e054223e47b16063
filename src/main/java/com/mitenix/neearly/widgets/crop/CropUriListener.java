/*
 * Receives the Uri of a saved crop, or an error through onError.
 */
package com.mitenix.neearly.widgets.crop;

import android.net.Uri;

public interface CropUriListener extends CropErrorListener {
    void onSuccess(Uri uri);
}
