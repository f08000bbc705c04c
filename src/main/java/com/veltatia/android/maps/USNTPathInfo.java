package com.veltatia.android.maps;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

/**
 * A route as USNTMapsHelper.getPath reads it: its points and its description.
 */
public class USNTPathInfo {

	private ArrayList<GeoPoint> points;
	private String description;

	public USNTPathInfo(ArrayList<GeoPoint> points, String description) {
		this.points = points;
		this.description = description;
	}

	public ArrayList<GeoPoint> getPoints() {
		return points;
	}

	public String getDescription() {
		return description;
	}
}
