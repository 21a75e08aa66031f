package com.welvatia.mobility.networking;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The shared in-memory cache of downloaded bitmaps, keyed by URL. It holds up to an eighth of the
 * memory the VM may use and drops the least recently used bitmaps first.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    private static BitmapLruCache _sharedCache;

    public static synchronized BitmapLruCache getLruCache() {
        if (_sharedCache == null) {
            _sharedCache = new BitmapLruCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
        }
        return _sharedCache;
    }

    private BitmapLruCache(int maxSizeInKilobytes) {
        super(maxSizeInKilobytes);
    }

    @Override
    protected int sizeOf(String url, Bitmap bitmap) {
        return Math.max(1, bitmap.getByteCount() / 1024);
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    /**
     * Volley reports a request in flight with a null bitmap; there is nothing to keep then.
     */
    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        if (bitmap != null) {
            put(url, bitmap);
        }
    }
}
