/*
 * A plain stand-in for the Google Maps add-on library (com.google.android.maps), which a device
 * supplies and no registry serves. It holds only what this project calls.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Something drawn over the map that may also handle the map's touches. The MapView draws each
 * overlay twice, first the shadow layer, then the overlay itself.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * @return true when the overlay wants to be drawn again, as for an animation
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/**
	 * @return true when the overlay has handled the event, so the map and the overlays below it
	 *         do not see it
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/**
	 * @return true when the overlay has handled the tap
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
