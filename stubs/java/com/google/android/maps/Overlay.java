/*
 * Stand-in for Google's Maps add-on v1 (com.google.android.maps), which no registry serves: only
 * the members this app calls; it keeps what the app hands it and draws no map.
 */
package com.google.android.maps;

/**
 * Something laid over a MapView. Draws nothing here.
 */
public abstract class Overlay {
}
