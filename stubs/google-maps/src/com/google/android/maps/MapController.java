/*
 * A plain stand-in for the Google Maps add-on library (com.google.android.maps), which a device
 * supplies and no registry serves. It holds only what this project calls.
 */
package com.google.android.maps;

/**
 * Moves and zooms its MapView. There are no tiles to animate, so a move takes effect at once.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * @return the new zoom level
	 */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}
}
