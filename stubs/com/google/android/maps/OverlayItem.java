/*
 * Stand-in for Google Maps v1 (outside code that can't be had): one marker with its title and
 * snippet.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** Null falls back to the overlay's default marker. */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/**
	 * The state bits are ignored, where the library applies them to the marker's drawable state.
	 */
	public Drawable getMarker(int stateBitset) {
		return marker;
	}
}
