/*
 * Callback that USNTLocationProvider calls with each non-null fix, in registration order.
 */
package com.veltatia.android.location;

import android.location.Location;

public interface USNTLocationListener {
	public void onChange(Location l);
}
