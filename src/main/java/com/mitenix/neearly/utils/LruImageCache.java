/*
 * In-memory Volley image cache mapping URLs to Bitmaps, with every size counted in kilobytes.
 */
package com.mitenix.neearly.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class LruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruImageCache() {
        this(defaultCacheSize());
    }

    public LruImageCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    public static int defaultCacheSize() {
        // Example: a 256 MB heap gives 262,144 KB, and shifting right by 3 yields 32,768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        return maxMemory >> 3;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    @Override
    protected int sizeOf(String url, Bitmap bitmap) {
        // Kilobytes match the unit of the max size; division rounds down, so a 100x100 ARGB_8888
        // bitmap of 40,000 bytes counts as 39.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }
}
