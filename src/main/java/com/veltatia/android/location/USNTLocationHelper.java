package com.veltatia.android.location;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;

public class USNTLocationHelper {
	
	/**
	 * Prefers an enabled fine-accuracy provider, then coarse; returns null if no enabled provider
	 * matches either.
	 */
	public static String getGPSProviderOrWorse(LocationManager lm) {
    	Criteria gpsQuery = new Criteria();
	    Criteria worstCase = new Criteria();
	    gpsQuery.setAccuracy(Criteria.ACCURACY_FINE);
	    worstCase.setAccuracy(Criteria.ACCURACY_COARSE);
		String bestProvider = lm.getBestProvider(gpsQuery, true);
		if(bestProvider == null) bestProvider = lm.getBestProvider(worstCase, true);    	
		return bestProvider;
	}
	/**
	 * Reverse order of getGPSProviderOrWorse: coarse first, fine only if no coarse provider is
	 * enabled.
	 */
	public static String getCoarseProvider(LocationManager lm) {
	    Criteria coarseCriteria = new Criteria();
	    Criteria fineCriteria = new Criteria();
	    coarseCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
	    fineCriteria.setAccuracy(Criteria.ACCURACY_FINE);
	    String bestProvider = lm.getBestProvider(coarseCriteria, true);
	    if(bestProvider == null) {
	    	bestProvider = lm.getBestProvider(fineCriteria, true);
	    }
	    return bestProvider;
	}	
	
	/**
	 * Converts a Location to a GeoPoint, using 1E6 coordinates.
	 * @param loc The location to convert
	 * @return The GeoPoint for the location
	 */
	public final static GeoPoint locationToGepoint(Location loc) {
		Double lat = to1E6(loc.getLatitude());
		Double lng = to1E6(loc.getLongitude());
		// intValue truncates toward zero. Example: latitude 40.7128 gives 40712800; ±180 degrees
		// is ±180000000, which fits in int.
		return new GeoPoint(lat.intValue(), lng.intValue());
	}
	/**
	 * Converts an address' latitude to a 1E6 value for maps.
	 * @return _latitude * 1E6 to be used in maps
	 */
	public final static Double get1E6Latitude(Address address) {
		return to1E6(address.getLatitude());
	}
	
	/**
	 * Converts an address' longitude to a 1E6 value for maps.
	 * @return _longitude * 1E6 to be used in maps
	 */
	public final static Double get1E6Longitude(Address address) {
		return to1E6(address.getLongitude());
	}
	
	/**
	 * Converts a lat/lng to a 1E6 value for maps
	 * @param l The latitude/longitude to convert
	 * @return l * 1E6 to be used in maps
	 */
	public final static Double to1E6(double l) {
		return l * 1E6;
	}
	
	/**
	 * Inverse of to1E6: 40712800 gives 40.7128.
	 */
	public final static Double from1E6(double l) {
		return l / 1E6;
	}
	
	/**
	 * Checks if the "gps" location provider is enabled on the device.
	 * @param ctx An Android Context
	 * @return True if the "gps" provider is enabled
	 */
	public static boolean isGpsAvailable(Context ctx) {
		// Only tells whether the provider is enabled, not whether a fix has been obtained.
		LocationManager mgr = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE); 
		return mgr.isProviderEnabled("gps");
	}
	
	/**
	 * Follows the "isGpsAvailable" rule, but checks for the NETWORK provider. 
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		LocationManager mgr = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE); 
		return mgr.isProviderEnabled("network");
	}
	
	/**
	 * Checks if a location data provider is available, either "gps" or "network".
	 */	
	public static boolean isLocationProviderAvailable(Context ctx) {
		// The network provider is not queried when gps is enabled.
		return isGpsAvailable(ctx) || isNetworkAvailable(ctx);
	}

}
