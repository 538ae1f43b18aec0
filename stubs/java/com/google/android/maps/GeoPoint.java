/*
 * Stand-in for Google's Maps add-on v1 (com.google.android.maps), which no registry serves: only
 * the members this app calls; it keeps what the app hands it and draws no map.
 */
package com.google.android.maps;

/**
 * A point on the map in microdegrees (degrees * 1e6).
 */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
