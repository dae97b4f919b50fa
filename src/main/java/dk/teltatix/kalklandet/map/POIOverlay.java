/*
 * Holds the markers for one layer of points that share an icon and a link, feeding them to the
 * balloon overlay base class through createItem and size. Each change to the item list resets
 * focus and calls populate, so the base class rereads the items. When the layer has a non-empty
 * link, tapping a balloon releases the map screen and finishes it, returning that link with the
 * map's URL and title.
 */
package dk.teltatix.kalklandet.map;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import dk.teltatix.kalklandet.Const;

import java.util.ArrayList;

public class POIOverlay extends BalloonItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

	private MyCustomMapActivity mcma;
	private String url;
	private String mapUrl;
	private String mapTitle;

	public POIOverlay(MyCustomMapActivity mcma, Drawable defaultMarker, MapView mapView) {
		// boundCenterBottom places the marker so that its bottom centre sits on the point.
		super(boundCenterBottom(defaultMarker), mapView, false);

		populate();
	}

	public POIOverlay(MyCustomMapActivity mcma, Drawable defaultMarker, MapView mapView, String url, String mapUrl, String mapTitle, boolean showPopup) {
		super(boundCenterBottom(defaultMarker), mapView, showPopup);

		this.url = url;
		this.mcma = mcma;

		this.mapUrl = mapUrl;
		this.mapTitle = mapTitle;

		populate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// always draw without the shadow pass
		super.draw(canvas, mapView, false);
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		// A tap finishes the screen only when both the link and the activity are set. The first
		// constructor leaves both null, so its balloons never navigate.
		if(url != null && !url.equals("") && mcma!=null){
			mcma.cleanUp();
			customFinish();
		}

		// Returning true marks the tap as handled even when there is no link.
		return true;
	}

	private void customFinish(){
		Intent i = new Intent();
		i.putExtra("URL", url);
		i.putExtra("MAP_URL", mapUrl);
		i.putExtra("MAP_TITLE", mapTitle);
		mcma.setResult(Const.INFOGRAPHIC_MAP_URL_RESULT, i);
		mcma.finish();
	}


	public void clear(boolean update){
		// Each item's marker is cleared and its slot nulled before the list is emptied. With
		// update false, populate is skipped, as in the activity's cleanUp.
		for(int i = 0; i < items.size(); i++){
			items.get(i).setMarker(null);
			items.set(i, null);
		}
		items.clear();
		setLastFocusedIndex(-1);
		if(update)
			populate();

		System.gc();
	}

	public void addOverlay(OverlayItem overlay) {
		items.add(overlay);
		setLastFocusedIndex(-1);
		populate();
	}
}
