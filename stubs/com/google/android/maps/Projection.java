/*
 * Stand-in for Google Maps v1 (outside code that can't be had): turns geo points into screen
 * pixels of a MapView and back.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
