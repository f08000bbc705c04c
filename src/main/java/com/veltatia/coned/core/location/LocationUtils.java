package com.veltatia.coned.core.location;

import android.content.Context;

import com.veltatia.android.location.USNTLocationHelper;

/**
 * Location checks for the screens.
 */
public class LocationUtils {

    private static final LocationUtils instance = new LocationUtils();

    private LocationUtils() {
    }

    public static LocationUtils getInstance() {
        return instance;
    }

    /**
     * True when the gps or the network location provider is on.
     */
    public boolean isEnabled(Context context) {
        return USNTLocationHelper.isLocationProviderAvailable(context);
    }
}
