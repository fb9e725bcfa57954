/*
 * Keeps decoded bitmaps in memory for Volley's ImageLoader, keyed by URL, and drops the least
 * recently used ones once their total bytes pass one eighth of the heap limit.
 */
package com.callato.android.common;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley ImageLoader 用のメモリキャッシュ
 */
public class BitmapCache implements ImageLoader.ImageCache {

    private final LruCache<String, Bitmap> cache;

    public BitmapCache() {
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counted in bytes to match maxSize: a 100×50 ARGB_8888 bitmap has 400-byte rows
                // and counts as 20000.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
