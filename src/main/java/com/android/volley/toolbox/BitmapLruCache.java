/*
 * Answers ImageLoader's lookups by URL from an LruCache that drops the least recently used bitmaps
 * once their sizes pass maxSize.
 */
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of bitmaps for ImageLoader. Sizes are counted in kilobytes.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Rounds down, so a 100x100 ARGB_8888 bitmap of 40000 bytes weighs 39, and one under 1024
        // bytes weighs 0.
        return value.getByteCount() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
