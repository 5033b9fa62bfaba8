/*
 * Requests network fixes from the LocationManager and hands each fix, as a ReverseGeocodeRequest
 * task, to the service's executor. This keeps geocoding off the main looper that delivers the
 * fixes. lastLocation is volatile, so a value set on one thread is seen by readers on others.
 */
package com.dorvilor.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dorvilor.analytics.ArtisanLocation;
import com.dorvilor.utils.ArtisanConstants;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.webservice.ReverseGeocodeRequest;

/**
 * Listens for network location fixes and keeps the last one, reverse geocoded, for the geo
 * session variables of analytics events.
 */
public class ArtisanLocationListener implements LocationListener {
	private final IArtisanService service;
	/**
	 * null until a fix has been handled, so readers must expect no location.
	 */
	private volatile ArtisanLocation lastLocation;

	public ArtisanLocationListener(IArtisanService service) {
		this.service = service;
	}

	/**
	 * Registers for updates on the main looper. Without the location permission or provider, the
	 * SDK simply goes without location.
	 */
	public void startListening() {
		try {
			LocationManager manager = (LocationManager) service.getContext().getSystemService(Context.LOCATION_SERVICE);
			// Updates come at most every ArtisanConstants.ONE_MINUTE and only after a move of 100
			// metres. They are delivered on the main looper, so the calling thread needs no
			// looper.
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, ArtisanConstants.ONE_MINUTE, 100, this, Looper.getMainLooper());
		} catch (RuntimeException e) {
			ArtisanDebug.w("Location updates not available: " + e.getMessage());
		}
	}

	public ArtisanLocation getLastLocation() {
		return lastLocation;
	}

	public void setLastLocation(ArtisanLocation lastLocation) {
		this.lastLocation = lastLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Every fix becomes a new task on the executor. Reverse geocoding can wait on the network,
		// so it does not run on the main thread.
		service.getExecutorService().submit(new ReverseGeocodeRequest(new ArtisanLocation(location), service));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
