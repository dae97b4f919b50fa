/*
 * Stand-in for Google Maps v1 (outside code that can't be had): moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	/**
	 * Jumps to the point at once, where the library animates the move.
	 */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}
}
