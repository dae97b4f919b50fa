/*
 * Draws one bitmap stretched over a latitude and longitude box on the map, projecting the box
 * corners to screen pixels on every draw. The overlay owns its bitmap: init swaps in a new image
 * and box and recycles the old bitmap, and cleanUp recycles it and drops every reference, after
 * which draw does nothing.
 */
package dk.teltatix.kalklandet.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class GroundOverlay extends Overlay {
	private Bitmap original;

	private GeoPoint upperLeft;
	private GeoPoint lowerRight;

	/**
	 * These points are reused on each draw to receive the projected corners, so drawing allocates
	 * no new Point objects for them.
	 */
	private Point leftTop = new Point();
	private Point rightTop = new Point();
	private Point rightBottom = new Point();
	private Point leftBottom = new Point();

	private Paint paint;

	public GroundOverlay(Bitmap original, GeoPoint upperLeft, GeoPoint lowerRight) {

		this.original = original;

		this.upperLeft = upperLeft;
		this.lowerRight = lowerRight;

		paint = new Paint();
		// Filtering smooths the bitmap when it is scaled to the size of the projected box.
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
	}

	public void cleanUp() {
		if(original!=null)
			original.recycle();
		original = null;
		upperLeft = null;
		lowerRight = null;
		leftTop = null;
		rightTop = null;
		rightBottom = null;
		leftBottom = null;
		paint = null;
	}
	
	public void init(Bitmap original, GeoPoint upperLeft, GeoPoint lowerRight) {
		if(this.original!=null)
			this.original.recycle();
		this.original = original;
		this.upperLeft = upperLeft;
		this.lowerRight = lowerRight;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if(original!=null && upperLeft!=null && lowerRight!=null){
			Projection projection = mapView.getProjection();

			// The two missing corners are built by mixing the stored values: rightTop takes
			// upperLeft's latitude with lowerRight's longitude, and leftBottom takes the reverse.
			projection.toPixels(upperLeft, leftTop);
			projection.toPixels(new GeoPoint(upperLeft.getLatitudeE6(), lowerRight.getLongitudeE6()), rightTop);
			projection.toPixels(lowerRight, rightBottom);
			projection.toPixels(new GeoPoint(lowerRight.getLatitudeE6(), upperLeft.getLongitudeE6()), leftBottom);

			// Drawing is skipped only when no corner has both pixel coordinates non-negative.
			// Otherwise the whole bitmap is scaled into the rectangle from leftTop to rightBottom.
			if((leftTop.x >= 0 && leftTop.y >= 0) || 
					(rightTop.x >= 0 && rightTop.y >= 0) || 
					(rightBottom.x >= 0 && rightBottom.y >= 0) || 
					(leftBottom.x >= 0 && leftBottom.y >= 0)){
				
				canvas.drawBitmap(original, null, new Rect(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y), paint);

				super.draw(canvas, mapView, shadow);
			}
		}
	}
}
