/*
 * A plain stand-in for the Google Maps add-on library (com.google.android.maps), which a device
 * supplies and no registry serves. It holds only what this project calls.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Translates between points on the map and pixels of its MapView.
 */
public interface Projection {

	/**
	 * @param out the point to fill, or null for a new one
	 * @return out, holding the pixel of the GeoPoint
	 */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
