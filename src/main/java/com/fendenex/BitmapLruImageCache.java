/*
 * Backs Volley's ImageLoader with an in-memory LruCache keyed by URL, where maxBytes caps the
 * total bitmap bytes and the least recently used images are dropped first.
 */
package com.fendenex;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The image loader's memory cache: an LruCache whose size is counted in bitmap bytes.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public BitmapLruImageCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String url, Bitmap bitmap) {
		// Example: a 16x16 ARGB_8888 bitmap counts 16*16*4 = 1024 bytes, so a cache made with 2048
		// holds two of them.
		return bitmap.getByteCount();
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
