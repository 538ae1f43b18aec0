/*
 * Stand-in for Google's Maps add-on v1 (com.google.android.maps), which no registry serves: only
 * the members this app calls; it keeps what the app hands it and draws no map.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view inflatable from a layout. It keeps its overlays, centre and zoom level, and draws no
 * map.
 */
public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private ZoomControls zoomControls;
	GeoPoint center;
	int zoomLevel;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The overlays on this map; changes to the list are changes to the map.
	 */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * Zoom controls for the caller to place in its own layout (a ZoomControls, not yet added to
	 * any parent).
	 */
	public View getZoomControls() {
		if (zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
		}
		return zoomControls;
	}

	/**
	 * Empty, so child views get no position from this view, unlike the add-on's MapView, which
	 * lays out its children.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}
}
