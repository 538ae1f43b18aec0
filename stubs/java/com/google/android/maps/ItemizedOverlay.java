/*
 * Stand-in for Google's Maps add-on v1 (com.google.android.maps), which no registry serves: only
 * the members this app calls; it keeps what the app hands it and draws no map.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An overlay of items drawn with one default marker. Subclasses supply the items through
 * createItem and size, and call populate after changing them.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	/**
	 * Kept but never drawn: this stub has no draw step, while the Maps add-on draws each item with
	 * this marker unless the item has its own.
	 */
	private final Drawable defaultMarker;
	private ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the drawable's bounds so that its bottom centre is at (0, 0), the item's point.
	 */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int width = balloon.getIntrinsicWidth();
		int height = balloon.getIntrinsicHeight();
		balloon.setBounds(-width / 2, -height, width - width / 2, 0);
		return balloon;
	}

	/**
	 * Returns the subclass's item i, for i < size().
	 */
	protected abstract Item createItem(int i);

	/**
	 * Number of items the subclass holds.
	 */
	public abstract int size();

	/**
	 * Reads createItem(i) for every i < size() into this overlay's items.
	 */
	protected final void populate() {
		ArrayList<Item> read = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			read.add(createItem(i));
		}
		items = read;
	}

	/**
	 * Called when the item at index is tapped; true if the tap is handled. Nothing by default.
	 */
	protected boolean onTap(int index) {
		return false;
	}
}
