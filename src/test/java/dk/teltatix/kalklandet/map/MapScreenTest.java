/*
 * Renders the map screen with native graphics and checks pixels, projections and taps. writeImage
 * writes solid PNGs that stand in as map content. openMap opens the map through the browser and
 * gives it one GPS fix, and at() turns coordinates into screen points. Results from the map are
 * fed back to the browser, to check the page it opens and that back from that page reopens the
 * map.
 */
package dk.teltatix.kalklandet.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import dk.teltatix.kalklandet.AppTestBase;
import dk.teltatix.kalklandet.Const;
import dk.teltatix.kalklandet.PageWebViewShadow;
import dk.teltatix.kalklandet.R;

/**
 * NATIVE graphics mode makes drawing produce real pixels, which getPixel needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest extends AppTestBase {
	/**
	 * Opaque ARGB fills: GROUND for the ground image, ICON for the icon, DEFAULT_MARKER for a
	 * location without an icon.
	 */
	private static final int GROUND = 0xFF33AA33, ICON = 0xFFCC0000, DEFAULT_MARKER = 0xFFD62828;
	/**
	 * Location coordinates are given as [lon, lat]: [[12.410, 55.265]] is checked below at
	 * latitude 55.265, longitude 12.410.
	 */
	private static final String MAP = "{type:'map', mapimg:'content/kort/grund.png', zoomlevel:16,"
			+ " upperleft_lat:55.266, upperleft_lon:12.408, lowerright_lat:55.262, lowerright_lon:12.414,"
			+ " locations:[{title:'Kridtbrud', text:'Her brydes kridt', icon:'content/kort/ikon.png',"
			+ " link:'content/mobil/side/brud.html', coordinates:[[12.410, 55.265]]},"
			+ " {title:'Stranden', text:'Uden link', coordinates:[[12.4125, 55.2635]]}]}";

	private MyCustomMapActivity map;
	private IntentForResult opened;

	/**
	 * Creates the parent folders, since content/kort may not exist yet; PNG quality 100 is ignored
	 * because PNG is lossless.
	 */
	private static void writeImage(String path, int width, int height, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(basePath() + path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Opens the map from a page link and gives it a fix. */
	private MapView openMap(String json, double latitude, double longitude) throws IOException {
		startWithContent();
		opened = open(json);
		map = Robolectric.buildActivity(MyCustomMapActivity.class, opened.intent).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(() -> true);
		return map.findViewById(R.id.mapview);
	}

	/**
	 * The bitmap is the size of the view, so the points from at() index it directly.
	 */
	private static Bitmap render(MapView mapView) {
		Bitmap screen = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(screen));
		return screen;
	}

	/**
	 * GeoPoint takes micro-degrees, so 55.266 becomes 55266000; a null Point makes toPixels
	 * allocate one.
	 */
	private static Point at(MapView mapView, double latitude, double longitude) {
		return mapView.getProjection().toPixels(new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6)), null);
	}

	@Test
	public void groundImageAndMarkersAreDrawnWhereTheyBelong() throws IOException {
		writeImage("content/kort/grund.png", 40, 40, GROUND);
		writeImage("content/kort/ikon.png", 12, 12, ICON);
		MapView mapView = openMap(MAP, 55.264, 12.411);
		Bitmap screen = render(mapView);

		Point upperLeft = at(mapView, 55.266, 12.408);
		Point lowerRight = at(mapView, 55.262, 12.414);
		// At zoom 16 a world of 256 px tiles is 256 · 2^16 px wide, so 0.006 degrees spans
		// 0.006/360 · 16777216 ≈ 279.6 px, within 1 px.
		assertEquals(0.006 / 360 * 256 * (1 << 16), lowerRight.x - upperLeft.x, 1);
		// 3 px inside the lower-left corner is ground, while 3 px outside the upper-left corner is
		// not, so the image fills exactly its box.
		assertEquals(GROUND, screen.getPixel(upperLeft.x + 3, lowerRight.y - 3));
		assertNotEquals(GROUND, screen.getPixel(upperLeft.x - 3, upperLeft.y - 3));

		Point icon = at(mapView, 55.265, 12.410);
		// The icon is drawn just above its point, and the default marker higher up, 20 px above.
		assertEquals(ICON, screen.getPixel(icon.x, icon.y - 4));
		Point plain = at(mapView, 55.2635, 12.4125);
		assertEquals(DEFAULT_MARKER, screen.getPixel(plain.x, plain.y - 20));
	}

	@Test
	public void tileNearestTheFirstFixIsLoaded() throws IOException {
		writeImage("content/kort/vest.png", 20, 20, 0xFF2222DD);
		writeImage("content/kort/oest.png", 20, 20, GROUND);
		MapView mapView = openMap("{type:'map', tiles:["
				+ "{mapimg:'content/kort/vest.png', upperleft_lat:55.266, upperleft_lon:12.400, lowerright_lat:55.262, lowerright_lon:12.408},"
				+ "{mapimg:'content/kort/oest.png', upperleft_lat:55.266, upperleft_lon:12.408, lowerright_lat:55.262, lowerright_lon:12.416}]}",
				55.264, 12.413);

		Point west = at(mapView, 55.266, 12.400), east = at(mapView, 55.266, 12.416);
		// With no zoomlevel in the JSON the map uses zoom 14: 0.016/360 · 256 · 2^14 ≈ 186.4 px
		// across both tiles.
		assertEquals(0.016 / 360 * 256 * (1 << 14), east.x - west.x, 1);
		// The fix at longitude 12.413 lies in the east tile's range 12.408 to 12.416, so that tile
		// is drawn there.
		Point inEast = at(mapView, 55.2645, 12.415);
		assertEquals(GROUND, render(mapView).getPixel(inEast.x, inEast.y));
	}

	@Test
	public void balloonLinkOpensPageAndBackReopensMap() throws IOException {
		writeImage("content/kort/ikon.png", 12, 12, ICON);
		writePage("content/mobil/side/brud.html", "Kridtbruddet");
		MapView mapView = openMap(MAP, 55.264, 12.411);

		Point icon = at(mapView, 55.265, 12.410);
		// A tap is a down and an up at the same point; it opens the balloon for the icon's
		// location.
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, icon.x, icon.y - 4));
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, icon.x, icon.y - 4));
		assertEquals("Kridtbrud", ((TextView) mapView.findViewById(R.id.balloon_item_title)).getText().toString());
		assertEquals("Her brydes kridt", ((TextView) mapView.findViewById(R.id.balloon_item_snippet)).getText().toString());

		// Clicking the balloon finishes the map with result 12, the link and the map title Kalk.
		mapView.findViewById(R.id.balloon_inner_layout).performClick();
		assertTrue(map.isFinishing());
		Intent result = shadowOf(map).getResultIntent();
		assertEquals(Const.INFOGRAPHIC_MAP_URL_RESULT, shadowOf(map).getResultCode());
		assertEquals("content/mobil/side/brud.html", result.getStringExtra(Const.URL));
		assertEquals("Kalk", result.getStringExtra(Const.MAP_TITLE));

		shadowOf(browser).receiveResult(opened.intent, Const.INFOGRAPHIC_MAP_URL_RESULT, result);
		waitFor(() -> true);
		assertEquals(pageUrl("content/mobil/side/brud.html"), shown());

		// With the map on the history, back from the page reopens it, and the reopened map gets
		// the page's title as its back title.
		browser.onBackPressed();
		Intent reopened = shadowOf(browser).getNextStartedActivityForResult().intent;
		assertEquals(MyCustomMapActivity.class.getName(), reopened.getComponent().getClassName());
		assertEquals("Vælg sprog", reopened.getStringExtra(Const.BACK_TITLE));
	}

	@Test
	public void backAndLogoReturnToTheBrowser() throws IOException {
		openMap(MAP, 55.264, 12.411);
		writePage("content/mobil/side/andet.html", "Andet");
		// The browser follows a link while the map is open, so its history is no longer empty.
		tap(pageUrl("content/mobil/side/andet.html"));

		map.findViewById(R.id.top_back_button).performClick();
		// The map's back button returns POP_BACK_RESULT, after which the browser shows the home
		// page.
		assertEquals(Const.INFOGRAPHIC_POP_BACK_RESULT, shadowOf(map).getResultCode());
		shadowOf(browser).receiveResult(opened.intent, Const.INFOGRAPHIC_POP_BACK_RESULT, shadowOf(map).getResultIntent());
		waitFor(() -> true);
		assertEquals(pageUrl(Const.HOME_URL), shown());

		// A second map built from the same Intent checks the K button, which returns result 12 and
		// also leads to the home page.
		MyCustomMapActivity again = Robolectric.buildActivity(MyCustomMapActivity.class, opened.intent).setup().get();
		again.findViewById(R.id.top_k_button).performClick();
		assertEquals(Const.INFOGRAPHIC_MAP_URL_RESULT, shadowOf(again).getResultCode());
		shadowOf(browser).receiveResult(opened.intent, Const.INFOGRAPHIC_MAP_URL_RESULT, shadowOf(again).getResultIntent());
		waitFor(() -> true);
		assertEquals(pageUrl(Const.HOME_URL), shown());
	}
}
