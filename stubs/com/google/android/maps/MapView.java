/*
 * Stand-in for Google Maps v1 (outside code that can't be had): a plain renderer with no map
 * tiles. It draws a blank ground and then its overlays through a Web Mercator Projection taken
 * from its centre and zoom, places children with MapView.LayoutParams at their geo points, and
 * hands a tap to its overlays, topmost first.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int MAX_ZOOM = 21;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;
	private float downX, downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/**
	 * The API key is ignored, where the library's MapView needs it to fetch map tiles.
	 */
	public MapView(Context context, String apiKey) {
		this(context, (AttributeSet) null);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	/**
	 * Does nothing, where the library switches to satellite imagery.
	 */
	public void setSatellite(boolean on) {
	}

	/**
	 * Does nothing, where the library shows zoom buttons on the map.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	int setZoom(int zoomLevel) {
		zoom = Math.max(1, Math.min(MAX_ZOOM, zoomLevel));
		requestLayout();
		invalidate();
		return zoom;
	}

	void setCenter(GeoPoint point) {
		center = point;
		requestLayout();
		invalidate();
	}

	public Projection getProjection() {
		final double world = 256 * Math.pow(2, zoom);
		final double cx = worldX(center.getLongitudeE6() / 1E6, world);
		final double cy = worldY(center.getLatitudeE6() / 1E6, world);
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null)
					out = new Point();
				out.x = (int) Math.round(worldX(in.getLongitudeE6() / 1E6, world) - cx + getWidth() / 2.0);
				out.y = (int) Math.round(worldY(in.getLatitudeE6() / 1E6, world) - cy + getHeight() / 2.0);
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				double lon = (x - getWidth() / 2.0 + cx) / world * 360 - 180;
				double n = Math.PI * (1 - 2 * (y - getHeight() / 2.0 + cy) / world);
				double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
				return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
			}
		};
	}

	private static double worldX(double lon, double world) {
		return (lon + 180) / 360 * world;
	}

	private static double worldY(double lat, double world) {
		double r = Math.toRadians(lat);
		return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * world;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Projection projection = getProjection();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0, y = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				Point p = projection.toPixels(((LayoutParams) child.getLayoutParams()).point, null);
				x = p.x - w / 2;
				y = p.y - h;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(232, 228, 216));
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A drag does not pan the map as it does in the library; only a tap that moves less than
		// the touch slop reaches the overlays.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP
				&& Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this))
					break;
			}
		}
		return true;
	}

	/** Places a child view with its bottom centre on a geo point. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
