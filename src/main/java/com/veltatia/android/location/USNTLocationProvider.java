package com.veltatia.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.veltatia.android.exceptions.USNTComponentDisposedException;

import java.util.LinkedList;
import java.util.List;

public class USNTLocationProvider {
	protected boolean on;
	protected boolean locationServiceAvailable;
	protected LocationListener listener;
	protected Location currentLocation;
	protected boolean disposed = false;
	protected LocationManager manager; 
	protected List<USNTLocationListener> uListeners;
	/**
	 * Shared by getLatestInstance; each constructor call replaces it and its own destroy clears it.
	 */
	protected static USNTLocationProvider latestInstance;

	/**
	 * Returns or instantiates the latest instantiated location provider.
	 * @param c A Context object.
	 * @return The latest existing instance or a new one
	 */
	public static USNTLocationProvider getLatestInstance(Context c) {
		// Not synchronized; the Context is used only when a new instance is made.
		if(latestInstance == null) {
			latestInstance =  new USNTLocationProvider(c);
		}
		return latestInstance;
	}
	public USNTLocationProvider(Context c){
		// Any new provider becomes the latest, even when created directly.
		latestInstance = this;
		uListeners = new LinkedList<USNTLocationListener>();
		manager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
	}
	/**
	 * Instantiates a new LocationProvider and adds a listener.
	 * @param c The context
	 * @param uListener The location listener to add
	 * @see USNTLocationProvider#start()
	 */
	public USNTLocationProvider(Context c, USNTLocationListener uListener){
		this(c);
		uListeners.add(uListener);
	}
	
	
	/**
	 * Starts the GPS
	 * @return False if already running or no provider is available
	 */
	public boolean start() {
		if(this.disposed) throw new USNTComponentDisposedException();
		return this.start(USNTLocationHelper.getGPSProviderOrWorse(manager));
	}
	/**
	 * Starts the GPS on a specified LOCATION_PROVIDER 
	 * @param androidLocationProvider One of the Android LOCATION_PROVIDERs
	 * @return False if already running or the provider is null
	 */
	public boolean start(String androidLocationProvider) {
		if(this.disposed) throw new USNTComponentDisposedException();
		if(this.on) return false;
		if(androidLocationProvider == null) {
			this.locationServiceAvailable = false;
			return false;			
		}
		else {
			this.locationServiceAvailable = true;
		}
		this.on = true;
		this.listener = new LocationListener() {
		    public void onLocationChanged(Location loc) {
		        // Null updates are ignored and keep the previous location.
		        if (loc != null) {
		        	USNTLocationProvider.this.currentLocation = loc;
		        	// Iterates the live list; adding or removing listeners inside onChange can
		        	// throw ConcurrentModificationException.
		        	for(USNTLocationListener l:USNTLocationProvider.this.uListeners) {
		        		l.onChange(USNTLocationProvider.this.currentLocation);
		        	}
		        }
		    }

			@Override
			public void onProviderDisabled(String provider) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};
		// Asks for updates no more often than about 5000 ms and 10 metres apart.
		this.manager.requestLocationUpdates(androidLocationProvider, 5000, 10, this.listener);
		
		return true;
	}
	
	/**
	 * Stops the Location Provider
	 * @return False if already stopped or not started at all
	 */
	public boolean stop() {
		if(this.disposed) throw new USNTComponentDisposedException();
		if(!this.on) return false;
		this.on = false;
		// Updates were only requested when a provider was found.
		if(this.locationServiceAvailable)  {
			if(this.manager != null && this.listener != null) this.manager.removeUpdates(this.listener);
		}
		return true;
	}
	
	/**
	 * @param uListener a new listener for location changed event
	 */
	public void addListener(USNTLocationListener uListener) {
		// Duplicates, compared by equals, are ignored.
		if(!this.uListeners.contains(uListener))
			this.uListeners.add(uListener);
	}
	
	/**
	 * Removes a listener
	 * @param uListener The listener
	 */
	public void removeListener(USNTLocationListener uListener) {
		this.uListeners.remove(uListener);
	}
	
	public Location getCurrentLocation() {
		return this.currentLocation;
	}
	
	public boolean isOn() {
		return this.on;
	}
	/**
	 * Stops and disposes the USNTLocationProvider instance; it cannot be reused afterwards.
	 */
	public void destroy() {
		// Runs while manager is still set so updates are unregistered; a second destroy throws,
		// since stop checks disposed.
		this.stop();
		// Cleared only while this is the latest instance, so a newer provider stays shared.
		if (latestInstance == this) latestInstance = null;
		this.uListeners = null;
		this.manager = null;
		this.listener = null;
		this.disposed = true;
		this.currentLocation = null;
	}


	public LocationManager getManager() {
		return manager;
	}
	
}
