/*
 * Shows a map described by a JSON string from the launching intent, layering a dimming overlay, an
 * optional ground image, marker overlays and the user's position. With a "tiles" array, the ground
 * image is chosen when the first location fix arrives, as the tile whose centre lies closest.
 * Otherwise one image and its box come straight from the JSON. Each exit path runs cleanUp, which
 * releases bitmaps, markers and location updates, and then sets a result code for the caller,
 * adding URL extras when going home or when a marker is tapped.
 */
package dk.teltatix.kalklandet.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import dk.teltatix.kalklandet.Const;
import dk.teltatix.kalklandet.InfographicHelper;
import dk.teltatix.kalklandet.PrefHandler;
import dk.teltatix.kalklandet.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCustomMapActivity extends MapActivity {
	GroundOverlay groundOverlay;
	private List<Overlay> mapOverlays;
	private MapView mapView;

	private JSONArray tiles = null;

	private String mapUrl;
	private String mapTitle;

	private MyLocationOverlay myPos;

	public void onBackPressed(){
		cleanUp();

		customFinish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.gc();

		setContentView(R.layout.gmap_layout);

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setSatellite(false);
		// Returning true consumes events with two or more pointers, so the map never sees
		// multi-finger gestures. Single-finger events return false and still reach the map.
		mapView.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				return event.getPointerCount()>1;
			}
		});

		mapView.setBuiltInZoomControls(true);

		// handleBundle returns false when the extras, the JSON key or a parseable object are
		// missing, or when any step throws, and the screen then closes at once.
		if(!handleBundle(getIntent().getExtras())){
			finish();
		}
	}

	private boolean handleBundle(Bundle b){
		try{
			if(b!=null && b.containsKey("MAP_JSON_DATA")){
				String json = b.getString("MAP_JSON_DATA");
				JSONObject obj = InfographicHelper.jsonExtractObjectFromString(json);
				if(obj==null)
					return false;
	
				mapUrl = b.getString("MAP_URL");
				mapTitle = b.getString("MAP_TITLE");
	
				mapOverlays = mapView.getOverlays();
	
				// Overlays draw in list order, so the dimming layer goes first and the ground
				// image, markers and position are drawn over it.
				mapOverlays.add(new TransparencyOverlay());

				// When tiles are present, the ground overlay starts empty and draws nothing until
				// the first-fix handler fills it through init.
				if((tiles = InfographicHelper.jsonExtractArray("tiles", obj)) != null){
					//Load map for the current location later
					groundOverlay = new GroundOverlay(null, null, null);
				}
				else{
					String backgroundImg = InfographicHelper.jsonExtractString("mapimg", obj);
					double upperleft_lat = InfographicHelper.jsonExtractDouble(obj, "upperleft_lat");
					double upperleft_lon = InfographicHelper.jsonExtractDouble(obj, "upperleft_lon");
					double lowerright_lat = InfographicHelper.jsonExtractDouble(obj, "lowerright_lat");
					double lowerright_lon = InfographicHelper.jsonExtractDouble(obj, "lowerright_lon");
	
					// The single image is used only when the four bounds add up to more than zero
					// and the file decodes. Otherwise no ground overlay is added.
					if(upperleft_lat+upperleft_lon+lowerright_lat+lowerright_lon>0){
						Bitmap bitmap = BitmapFactory.decodeFile(PrefHandler.getBasePath(this, true)+backgroundImg);
						if(bitmap!=null){
							// GeoPoint takes microdegrees, so 55.5 degrees becomes 55500000. The
							// cast truncates any remaining fraction.
							groundOverlay = new GroundOverlay(bitmap, new GeoPoint((int)(upperleft_lat * 1E6), (int)(upperleft_lon * 1E6)), 
									new GeoPoint((int)(lowerright_lat * 1E6), (int)(lowerright_lon * 1E6)));
						}
					}
				}
	
				if(groundOverlay!=null)
					mapOverlays.add(groundOverlay);
	
				JSONArray layers = InfographicHelper.jsonExtractArray("locations", obj);
				if(layers!=null && layers.length()>0){
					JSONObject layerObject;
					for (int i = 0; i < layers.length(); i++) {
						layerObject = InfographicHelper.jsonExtractObject(layers, i);
						String url = InfographicHelper.jsonExtractString("link", layerObject);
						String icon = InfographicHelper.jsonExtractString("icon", layerObject);
						if(icon==null){
							getResources().getDrawable(R.drawable.default_marker);
							break;
						}
	
						// Icon names are relative to the base path. A file that fails to decode
						// falls back to the default marker.
						Bitmap markerBitmap = BitmapFactory.decodeFile(PrefHandler.getBasePath(this, true)+icon);
						Drawable iconBitmap;
						if(markerBitmap==null)
							iconBitmap = getResources().getDrawable(R.drawable.default_marker);
						else
							iconBitmap = new BitmapDrawable(markerBitmap);
	
						int w = iconBitmap.getIntrinsicWidth();
						int h = iconBitmap.getIntrinsicHeight();
						// These bounds anchor the icon's bottom centre on the point: a 32 by 48
						// icon gets bounds -16, -48, 16, 0.
						iconBitmap.setBounds(-w / 2, -h, w / 2, 0);
	
						POIOverlay overlay = new POIOverlay(this, iconBitmap, mapView, url, mapUrl, mapTitle, true);
	
						String title = InfographicHelper.jsonExtractString("title", layerObject);
						String text = InfographicHelper.jsonExtractString("text", layerObject);
	
						// Every point in a layer shares the layer's icon, link, title and text. A
						// layer without a coordinates array is not added to the map.
						JSONArray positions = InfographicHelper.jsonExtractArray("coordinates", layerObject);
						if(positions!=null){
							for(int j = 0; j < positions.length(); j++){
								JSONArray pos = InfographicHelper.jsonExtractArrayFromArray(positions, j);
								// Each coordinate pair is read with longitude first and latitude
								// second.
								double longitude = InfographicHelper.jsonExtractDouble(pos, 0);
								double latitude = InfographicHelper.jsonExtractDouble(pos, 1);
	
								overlay.addOverlay(new OverlayItem(new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6)), title, text));
							}
	
							mapOverlays.add(overlay);
						}
					}
				}
	
				myPos = new MyLocationOverlay(this, mapView);
				mapOverlays.add(myPos);
	
				// A missing or zero zoom level means 14, and the result is capped at the view's
				// maximum, so 21 on a view whose maximum is 19 gives 19.
				int zoomLevel = InfographicHelper.jsonExtractInteger("zoomlevel", obj);
				if(zoomLevel == 0){
					zoomLevel = 14;
				}
				final MapController controller = mapView.getController();
				controller.setZoom(Math.min(mapView.getMaxZoomLevel(), zoomLevel));
				final MyCustomMapActivity activity = this;
				myPos.runOnFirstFix(new Runnable() {
					public void run() {
						// cleanUp nulls myPos when the screen closes before the first fix
						if(myPos == null)
							return;
						Location l = myPos.getLastFix();
						if(l != null){
							System.out.println("Fix at: "+l.getLongitude()+", "+l.getLatitude());
							if(controller != null){
								controller.animateTo(myPos.getMyLocation());
							}
	
							// Each tile's centre is the midpoint of its bounds, so latitudes 56.0
							// and 55.0 give 55.5. The tile with the smallest distance from the fix
							// wins, and a tie keeps the earlier tile.
							if(tiles!=null){
								// PointF holds latitude in x and longitude in y, the same order
								// used for the tile centres below.
								PointF loc = new PointF((float)l.getLatitude(), (float)l.getLongitude());
								double minDist = Double.MAX_VALUE;
	
								JSONObject tileObject = null;
								for(int i = 0; i < tiles.length(); i++){
									JSONObject tempObject = InfographicHelper.jsonExtractObject(tiles, i);
									if(tempObject != null){
										double upperleft_lat = InfographicHelper.jsonExtractDouble(tempObject, "upperleft_lat");
										double upperleft_lon = InfographicHelper.jsonExtractDouble(tempObject, "upperleft_lon");
										double lowerright_lat = InfographicHelper.jsonExtractDouble(tempObject, "lowerright_lat");
										double lowerright_lon = InfographicHelper.jsonExtractDouble(tempObject, "lowerright_lon");
	
										PointF tileLoc = new PointF((float)((lowerright_lat - upperleft_lat) / 2. + upperleft_lat),
												(float)((lowerright_lon - upperleft_lon) / 2. + upperleft_lon));
	
										double calcDist = InfographicHelper.calculateDistance(loc, tileLoc);
										if(calcDist<minDist){
											tileObject = tempObject;
											minDist = calcDist;
										}
									}
								}
	
								if(tileObject!=null){
									String backgroundImg = InfographicHelper.jsonExtractString("mapimg", tileObject);
									double upperleft_lat = InfographicHelper.jsonExtractDouble(tileObject, "upperleft_lat");
									double upperleft_lon = InfographicHelper.jsonExtractDouble(tileObject, "upperleft_lon");
									double lowerright_lat = InfographicHelper.jsonExtractDouble(tileObject, "lowerright_lat");
									double lowerright_lon = InfographicHelper.jsonExtractDouble(tileObject, "lowerright_lon");
	
									Bitmap bitmap = BitmapFactory.decodeFile(PrefHandler.getBasePath(activity, true)+backgroundImg);
									// init recycles any earlier bitmap before taking this one, so
									// the replaced tile image is freed.
									if(bitmap!=null && groundOverlay!=null){
										groundOverlay.init(bitmap, new GeoPoint((int)(upperleft_lat * 1E6), (int)(upperleft_lon * 1E6)), 
												new GeoPoint((int)(lowerright_lat * 1E6), (int)(lowerright_lon * 1E6)));
									}
								}
							}
						}
						else
							System.out.println("myPos: "+myPos.getMyLocation());
					}
				});
	
				String back_title = b.getString("BACK_TITLE");
				if(back_title!=null){
					Button buttonBack = (Button) findViewById(R.id.top_back_button);
					buttonBack.setText(back_title);
				}

				return true;
			}
		}catch(Exception e){
			System.out.println("map load error: "+e);
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Stops location updates, recycles the ground image and empties every marker overlay without
	 * repopulating it, then detaches the map view. A second call finds myPos and mapView null and
	 * skips those steps. Every caller finishes the activity right after.
	 */
	public void cleanUp(){
		if(myPos!=null){
			myPos.disableMyLocation();
			myPos = null;
		}

		if(groundOverlay!=null)
			groundOverlay.cleanUp();

		if(mapView != null){
			for(Overlay o : mapView.getOverlays()){
				if(o instanceof POIOverlay)
					((POIOverlay) o).clear(false);
			}

			mapView.removeAllViews();

			mapView = null;
		}

		System.gc();
	}

	public void buttonClicked(View v){
		switch(v.getId()){
		// The logo button and the menu button both go home, while the back button pops back with
		// no extras.
		case R.id.top_k_button:
			cleanUp();
			customHome();
			break;
		case R.id.top_menuButton:
			cleanUp();
			customHome();
			break;
		case R.id.top_back_button:
			cleanUp();
			customFinish();
			break;
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void customHome(){
		// The map's URL and title are returned alongside the fixed start URL.
		Intent i = new Intent();
		i.putExtra("URL", "content/mobil/side/sprogvalg/index.html");
		i.putExtra("MAP_URL", mapUrl);
		i.putExtra("MAP_TITLE", mapTitle);
		setResult(Const.INFOGRAPHIC_MAP_URL_RESULT, i);
		finish();
	}

	private void customFinish(){
		Intent i = new Intent();
		setResult(Const.INFOGRAPHIC_POP_BACK_RESULT, i);
		finish();
	}

	@Override
	public void onResume(){
		super.onResume();

		// Location updates run only while the screen is visible. myPos is null after cleanUp or
		// when setup failed, so nothing is enabled then.
		if(myPos!=null)
			myPos.enableMyLocation();
	}

	@Override
	public void onPause(){
		super.onPause();

		if(myPos!=null)
			myPos.disableMyLocation();
	}
}
