/*
 * Robolectric tests for each infographic screen the browser opens from a page's json: vertical hot
 * area, zone hotspots, gallery, timeline, video and cliff map. Each test writes content, taps the
 * page link through open to get the intent the browser built, then builds the screen from that
 * intent itself. It drives the screen with touches and clicks, then checks the logo and back
 * results with assertHomeAndBack. PageWebViewShadow gives pages their titles, and
 * FrameScrollerShadow lets flings come to an end.
 */
package dk.teltatix.kalklandet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import dk.teltatix.kalklandet.area.HotAreaVerticalActivity;
import dk.teltatix.kalklandet.area.KlintActivity;
import dk.teltatix.kalklandet.area.ZoneInfographic;
import dk.teltatix.kalklandet.gallery.GalleryActivity;
import dk.teltatix.kalklandet.gallery.TimelineGalleryActivity;
import dk.teltatix.kalklandet.video.VideoActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PageWebViewShadow.class, FrameScrollerShadow.class })
public class InfographicScreensTest extends AppTestBase {

	@Test
	public void verticalShowsNearestTextAndTogglesBar() throws IOException {
		startWithContent();
		// points are percentages of the image height, as the margin check below shows: point 90
		// puts the marker's top margin at 0.9 times the height.
		Intent intent = open("{type:'vertical', image:'lag.jpg', points:[10, 90], texts:['Kridt', 'Ler']}").intent;
		HotAreaVerticalActivity screen = Robolectric.buildActivity(HotAreaVerticalActivity.class, intent).setup().get();
		View image = screen.findViewById(R.id.main_img);
		int height = image.getHeight();

		// A touch at 85 % of the height lies 5 from point 90 and 75 from point 10, so the second
		// point is nearest and its text, Ler, is shown.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, height * 0.85f));
		assertEquals("Ler", ((TextView) screen.findViewById(R.id.custom_tv)).getText().toString());
		assertEquals(Math.round(height * 0.9f), ((RelativeLayout.LayoutParams) screen.findViewById(R.id.vertical_marker).getLayoutParams()).topMargin);
		// The bar is checked only after the up event; by then it must be INVISIBLE.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, height * 0.85f));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.menuBar).getVisibility());

		assertHomeAndBack(HotAreaVerticalActivity.class, intent);

		// Built with no intent, the screen has no bundle, so it toasts bundle_error and finishes.
		HotAreaVerticalActivity bare = Robolectric.buildActivity(HotAreaVerticalActivity.class).setup().get();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(screen.getString(R.string.bundle_error), ShadowToast.getTextOfLatestToast());
		assertTrue(bare.isFinishing());
	}

	@Test
	public void zoneHotspotsShowAndHideTheirText() throws IOException {
		startWithContent();
		// xpoints and ypoints are percentages, so the second hotspot, at x 75, sits at 0.75 of the
		// image width.
		Intent intent = open("{type:'zone', image:'z.jpg', icon:'i.png', texts:['Flint', 'Kridt'], xpoints:[25, 75], ypoints:[50, 20]}").intent;
		ZoneInfographic screen = Robolectric.buildActivity(ZoneInfographic.class, intent).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
		ViewGroup parent = screen.findViewById(R.id.zone_layout_parent);
		int before = parent.getChildCount();
		// The hotspots may not be in place when setup returns, so the test waits for the two new
		// children.
		waitFor(() -> parent.getChildCount() == before + 2);

		View second = parent.getChildAt(before + 1);
		// For an image 480 wide, the expected leftMargin is round(360) − 23 = 337; the delta of 1
		// allows for rounding.
		assertEquals(Math.round(screen.findViewById(R.id.main_img).getWidth() * 0.75f) - 23,
				((RelativeLayout.LayoutParams) second.getLayoutParams()).leftMargin, 1);
		second.performClick();
		TextView text = screen.findViewById(R.id.dialog_custom_tv);
		assertEquals("Kridt", text.getText().toString());
		assertEquals(View.VISIBLE, text.getVisibility());
		// Clicking the first hotspot while the second one's text is shown leaves the text
		// INVISIBLE.
		parent.getChildAt(before).performClick();
		assertEquals(View.INVISIBLE, text.getVisibility());

		assertHomeAndBack(ZoneInfographic.class, intent);
	}

	@Test
	public void galleryCountsPagesAndFollowsCaptionLinks() throws IOException {
		startWithContent();
		// links[0] is empty, so only the second caption leads anywhere; it points at the front
		// page.
		Intent intent = open("{type:'gallery', images:['a.jpg', 'b.jpg'], texts:['Klinten', 'Stranden'], links:['', '" + Const.FRONTPAGE_URL + "']}").intent;
		GalleryActivity screen = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		Gallery gallery = screen.findViewById(R.id.galleryView1);
		// getView(1) builds the second page, whose counter reads position + 1 over the count, here
		// 2/2.
		View page = gallery.getAdapter().getView(1, null, gallery);
		assertEquals("2/2", ((TextView) page.findViewById(R.id.gallery_numberText)).getText().toString());
		assertEquals("Stranden", ((TextView) page.findViewById(R.id.gallery_description)).getText().toString());

		// A tap with no movement: down and up at the same point.
		gallery.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		gallery.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
		assertEquals(View.GONE, screen.findViewById(R.id.menuBar).getVisibility());
		// A page built after the tap also has its caption GONE.
		assertEquals(View.GONE, gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.gallery_textWrapper).getVisibility());

		// Clicking a linked caption finishes the screen with INFOGRAPHIC_URL_RESULT; the result is
		// then handed to the browser by hand, as Robolectric does not return it.
		page.findViewById(R.id.gallery_textWrapper).performClick();
		assertEquals(Const.INFOGRAPHIC_URL_RESULT, shadowOf(screen).getResultCode());
		shadowOf(browser).receiveResult(intent, Const.INFOGRAPHIC_URL_RESULT, shadowOf(screen).getResultIntent());
		waitFor(() -> true);
		assertEquals(pageUrl(Const.FRONTPAGE_URL), shown());

		assertHomeAndBack(GalleryActivity.class, intent);

		// Two images but only one text: the counts differ, so the screen finishes at once.
		Intent uneven = open("{type:'gallery', images:['a.jpg', 'b.jpg'], texts:['Klinten']}").intent;
		assertTrue(Robolectric.buildActivity(GalleryActivity.class, uneven).setup().get().isFinishing());
	}

	@Test
	public void timelineMovesAtOnceWithoutCaptions() throws IOException {
		startWithContent();
		// There are no texts, so the captions stay GONE.
		Intent intent = open("{type:'timeline', images:['1900.jpg', '1950.jpg', '2000.jpg']}").intent;
		TimelineGalleryActivity screen = Robolectric.buildActivity(TimelineGalleryActivity.class, intent).setup().get();
		Gallery gallery = screen.findViewById(R.id.galleryView1);
		assertEquals(View.GONE, gallery.getChildAt(0).findViewById(R.id.gallery_textWrapper).getVisibility());

		// the fling started in onCreate has carried the strip on from the first image
		assertTrue(gallery.getSelectedItemPosition() > 0);

		assertHomeAndBack(TimelineGalleryActivity.class, intent);
	}

	@Test
	public void videoPlaysAndTapPausesWithBar() throws IOException {
		startWithContent();
		// The file only has to exist; ShadowVideoView records the path and state and does not play
		// the bytes.
		writeContent("content/film/kalk.mp4", "video");
		Intent intent = open("{type:'video', src:'content/film/kalk.mp4'}").intent;
		VideoActivity screen = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		VideoView video = screen.findViewById(R.id.videoView1);
		ShadowVideoView player = shadowOf(video);
		// src is resolved against the base path.
		assertEquals(basePath() + "content/film/kalk.mp4", player.getVideoPath());
		// Playback starts at once with the top bar hidden.
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(View.GONE, screen.findViewById(R.id.top_bar).getVisibility());

		// Each tap, a down followed by an up, flips between pause and play, and the top bar
		// changes with it.
		video.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
		video.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 50));
		assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.top_bar).getVisibility());
		video.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
		video.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 50));
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

		assertHomeAndBack(VideoActivity.class, intent);

		// The file is not there, so the screen finishes.
		Intent missing = open("{type:'video', src:'content/film/mangler.mp4'}").intent;
		assertTrue(Robolectric.buildActivity(VideoActivity.class, missing).setup().get().isFinishing());
	}

	@Test
	public void cliffMarksPositionAndShowsLegend() throws IOException {
		startWithContent();
		Intent intent = open("{type:'fiskeler'}").intent;
		KlintActivity screen = Robolectric.buildActivity(KlintActivity.class, intent).setup().get();
		// Before any fix arrives, the screen toasts klint_finding_location.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(screen.getString(R.string.klint_finding_location), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.menuBar).getVisibility());

		Location halfway = new Location(LocationManager.GPS_PROVIDER);
		// The midpoint of the two latitude and longitude pairs, so the marker should fall at half
		// the map's width.
		halfway.setLatitude((55.25561 + 55.366047) / 2);
		halfway.setLongitude((12.385422 + 12.417501) / 2);
		LocationManager lm = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
		// The shadow LocationManager delivers the fix to the listeners registered with it.
		shadowOf(lm).simulateLocation(halfway);
		waitFor(() -> true);
		View marker = screen.findViewById(R.id.klint_location);
		assertEquals(View.VISIBLE, marker.getVisibility());
		int width = screen.findViewById(R.id.klint_map).getWidth();
		// the 30 px marker covers the point halfway along the strip
		int left = ((RelativeLayout.LayoutParams) marker.getLayoutParams()).leftMargin;
		// For a map 600 wide the midpoint is 300, so any leftMargin from 270 to 300 passes.
		assertTrue(left <= width / 2 && width / 2 <= left + 30);

		// a fix south of the strip's start puts the marker at its left end
		KlintActivity south = Robolectric.buildActivity(KlintActivity.class, intent).setup().get();
		Location beforeStart = new Location(LocationManager.GPS_PROVIDER);
		// Both coordinates are below the lower of the two values used above, so the position is
		// clamped to 0.
		beforeStart.setLatitude(55.2);
		beforeStart.setLongitude(12.37);
		shadowOf(lm).simulateLocation(beforeStart);
		waitFor(() -> true);
		assertEquals(0, ((RelativeLayout.LayoutParams) south.findViewById(R.id.klint_location).getLayoutParams()).leftMargin);

		screen.findViewById(R.id.klint_legendButton).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.klint_legend).getVisibility());
		// The legend hides the menu bar while it is shown, and its exit button brings the bar
		// back.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.menuBar).getVisibility());
		screen.findViewById(R.id.klint_legend_exit).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.klint_legend).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.menuBar).getVisibility());

		assertHomeAndBack(KlintActivity.class, intent);

		// With both providers off no fix can be requested, and the screen's latest toast becomes
		// klint_no_location.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Robolectric.buildActivity(KlintActivity.class, intent).setup();
		waitFor(() -> true);
		assertEquals(screen.getString(R.string.klint_no_location), ShadowToast.getTextOfLatestToast());
	}
}
