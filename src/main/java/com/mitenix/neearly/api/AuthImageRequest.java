/*
 * Volley ImageRequest that sends a supplied header map, so image downloads carry the same headers,
 * Authorization included, as API calls.
 */
package com.mitenix.neearly.api;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

public class AuthImageRequest extends ImageRequest {

    private final Map<String, String> headers;

    public AuthImageRequest(final String url, final Response.Listener<Bitmap> listener,
                         int maxWidth, int maxHeight, final ImageView.ScaleType scaleType, final Bitmap.Config decodeConfig, Response.ErrorListener errorListener, final Map<String, String> headers) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
        this.headers = headers;
    }

    /**
     * A null map falls back to ImageRequest's defaults. Volley reads the map at send time, so a
     * token change made after queuing still applies.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }
}
