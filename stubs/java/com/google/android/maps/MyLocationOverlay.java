/*
 * Stand-in for Google's Maps add-on v1 (com.google.android.maps), which no registry serves: only
 * the members this app calls; it keeps what the app hands it and draws no map.
 */
package com.google.android.maps;

import android.content.Context;

/**
 * An overlay for the user's location and a compass. There is no location or compass here: it only
 * remembers what was enabled.
 */
public class MyLocationOverlay extends Overlay {
	private final Context context;
	private final MapView mapView;
	private boolean compassEnabled;
	private boolean myLocationEnabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
	}

	/**
	 * Returns nothing and starts no sensor, while the add-on's version returns whether compass
	 * updates could be turned on.
	 */
	public void enableCompass() {
		compassEnabled = true;
	}

	public void disableCompass() {
		compassEnabled = false;
	}

	/**
	 * Turns location updates on; returns true, as if a provider was enabled.
	 */
	public boolean enableMyLocation() {
		myLocationEnabled = true;
		return true;
	}

	public void disableMyLocation() {
		myLocationEnabled = false;
	}
}
