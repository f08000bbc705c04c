/*
 * Maps image file paths to soft references to bitmaps, so the garbage collector can reclaim cached
 * bitmaps under memory pressure. A reclaimed entry is removed the first time a lookup finds it
 * empty.
 */
package com.veltatia.coned.core.image;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache {

	/**
	 * Only the initial capacity of the map: the cache has no size limit.
	 */
	private static final int IMAGE_CACHE_CAPACITY = 1000;

	private final ConcurrentHashMap<String, SoftReference<Bitmap>> softBitmapsRefCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(IMAGE_CACHE_CAPACITY);

	public void clearCache() {
		softBitmapsRefCache.clear();
	}

	public Bitmap getBitmapFromCache(String imageFilePath) {
		Bitmap resultBitmap = null;
		SoftReference<Bitmap> bitmapReference = softBitmapsRefCache.get(imageFilePath);
		if (bitmapReference != null) {
			resultBitmap = bitmapReference.get();
			if (resultBitmap == null) {
				softBitmapsRefCache.remove(imageFilePath);
			}
		}

		return resultBitmap;
	}

	public void addBitmapToCache(String imageFilePath, Bitmap bitmap) {
		// Null bitmaps are not stored, so a failed load leaves any earlier entry in place.
		if (bitmap != null) {
			softBitmapsRefCache.put(imageFilePath, new SoftReference<Bitmap>(bitmap));
		}
	}
}
