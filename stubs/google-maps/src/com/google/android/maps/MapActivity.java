/*
 * A plain stand-in for the Google Maps add-on library (com.google.android.maps), which a device
 * supplies and no registry serves. It holds only what this project calls.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * An Activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

	/**
	 * @return whether the activity shows route information, as the map service's terms ask
	 */
	protected abstract boolean isRouteDisplayed();
}
