/*
 * Stand-in for Google's Maps add-on v1 (com.google.android.maps), which no registry serves: only
 * the members this app calls; it keeps what the app hands it and draws no map.
 */
package com.google.android.maps;

/**
 * Moves and zooms a MapView: keeps the centre and zoom level on it.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Centres the map on point, at once (no animation).
	 */
	public void animateTo(GeoPoint point) {
		mapView.center = point;
	}

	/**
	 * Sets the zoom level and returns it.
	 */
	public int setZoom(int zoomLevel) {
		// Stores any level as given, while the Maps add-on clamps it to its supported range.
		mapView.zoomLevel = zoomLevel;
		return zoomLevel;
	}
}
