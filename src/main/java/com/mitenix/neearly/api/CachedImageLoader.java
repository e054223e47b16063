/*
 * ImageLoader subclass whose network fetches go through AuthImageRequest with ApiClient's shared
 * headers, so image URLs that need the Authorization header can be loaded. Each result or error is
 * routed back to ImageLoader's own handlers, keyed by cacheKey.
 */
package com.mitenix.neearly.api;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class CachedImageLoader extends ImageLoader {

    private final ApiClient apiClient;

    CachedImageLoader(final RequestQueue queue, final ImageLoader.ImageCache imageCache, final ApiClient apiClient) {
        super(queue, imageCache);
        this.apiClient = apiClient;
    }

    /**
     * RGB_565 uses 2 bytes per pixel against ARGB_8888's 4, halving bitmap memory but dropping
     * alpha. Passing cacheKey to onGetImageSuccess or onGetImageError lets ImageLoader cache the
     * bitmap and notify every waiting ImageContainer.
     */
    @Override
    protected Request<Bitmap> makeImageRequest(final String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
        return new AuthImageRequest(requestUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        onGetImageSuccess(cacheKey, response);
                    }
                }, maxWidth, maxHeight,
                scaleType, Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onGetImageError(cacheKey, error);
                    }
                },
                apiClient.getHeaders()
        );
    }
}
