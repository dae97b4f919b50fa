/*
 * Dims the whole map by painting black at alpha 50 of 255 over the canvas on every draw.
 */
package dk.teltatix.kalklandet.map;

import android.graphics.Canvas;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class TransparencyOverlay extends Overlay {

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		canvas.drawARGB(50, 0, 0, 0);
		super.draw(canvas, mapView, shadow);
	}
}
