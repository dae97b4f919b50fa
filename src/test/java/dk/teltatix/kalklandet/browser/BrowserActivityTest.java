/*
 * Drives the browser screen through Robolectric and checks what its web view shows, where its top
 * bar leads and which screens it starts. startBrowser, startWithContent, tap, open, shown and
 * waitFor come from AppTestBase and share its browser field. Each test follows the same order:
 * start the browser, act on it, then assert. Results from the screens it starts are fed back with
 * receiveResult, which is how the browser's history and its reopening of screens are exercised.
 */
package dk.teltatix.kalklandet.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.client.android.CaptureActivity;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dk.teltatix.kalklandet.AppTestBase;
import dk.teltatix.kalklandet.Const;
import dk.teltatix.kalklandet.PageWebViewShadow;
import dk.teltatix.kalklandet.PrefHandler;
import dk.teltatix.kalklandet.R;
import dk.teltatix.kalklandet.area.HotAreaVerticalActivity;
import dk.teltatix.kalklandet.area.KlintActivity;
import dk.teltatix.kalklandet.area.ZoneInfographic;
import dk.teltatix.kalklandet.game.DinoGameActivity;
import dk.teltatix.kalklandet.game.FishGameActivity;
import dk.teltatix.kalklandet.game.SabotageGameActivity;
import dk.teltatix.kalklandet.gallery.GalleryActivity;
import dk.teltatix.kalklandet.gallery.TimelineGalleryActivity;
import dk.teltatix.kalklandet.map.MyCustomMapActivity;
import dk.teltatix.kalklandet.video.VideoActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class BrowserActivityTest extends AppTestBase {
	@Test
	public void startsWithBundledPageWithoutContent() {
		// Without downloaded content the browser loads bundled HTML through loadDataWithBaseURL
		// with the asset folder as base, and that HTML carries DOWNLOAD_DUMMY_URL.
		browser = startBrowser();

		WebView webview = browser.findViewById(R.id.webview);
		assertEquals("file:///android_asset/", shadowOf(webview).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(webview).getLastLoadDataWithBaseURL().data.contains(Const.DOWNLOAD_DUMMY_URL));
		assertEquals(View.INVISIBLE, browser.findViewById(R.id.top_back_button).getVisibility());

		// The shadow returns a new record per load, so assertNotSame after the K button proves
		// that a second load happened, whatever its content.
		Object bundled = shadowOf(webview).getLastLoadDataWithBaseURL();
		browser.findViewById(R.id.top_k_button).performClick();
		assertNotSame(bundled, shadowOf(webview).getLastLoadDataWithBaseURL());
	}

	/**
	 * Looked up fresh on each call, so visibility and text always reflect the current page.
	 */
	private Button backButton() {
		return browser.findViewById(R.id.top_back_button);
	}

	@Test
	public void linkOpensPageAndBackReturnsThroughHistory() throws IOException {
		startWithContent();
		assertEquals(pageUrl(Const.HOME_URL), shown());

		// Following one link puts the home page on the history, which is what makes the back
		// button visible and labels it with the home page's title.
		tap(pageUrl(PAGE));
		assertEquals(pageUrl(PAGE), shown());
		assertEquals(View.VISIBLE, backButton().getVisibility());
		assertEquals("Vælg sprog", backButton().getText().toString());

		backButton().performClick();
		// waitFor with a condition that is always true serves as a flush point between the click
		// and the check.
		waitFor(() -> true);
		assertEquals(pageUrl(Const.HOME_URL), shown());
		assertEquals(View.INVISIBLE, backButton().getVisibility());

		// With the history empty again, system back no longer navigates and finishes the activity
		// instead.
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void missingPageGivesToastAndHomePage() throws IOException {
		startWithContent();
		tap(pageUrl(PAGE));

		// Any file that does not exist must end at the home page with an error toast, even when
		// another page is shown at the time.
		tap(pageUrl("content/mobil/side/findes-ikke.html"));
		assertEquals(browser.getString(R.string.browser_url_error), ShadowToast.getTextOfLatestToast());
		assertEquals(pageUrl(Const.HOME_URL), shown());
	}

	@Test
	public void externalLinksGoToOtherApps() throws IOException {
		startWithContent();

		// No app is registered for this https link, so the browser shows the unknown-URL toast and
		// starts nothing.
		tap("https://example.org/kalk");
		assertEquals(browser.getString(R.string.browser_unknown_url), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(browser).getNextStartedActivity());

		// The resolver is added for the exact http Intent, so only the next tap finds an app and
		// gets an ACTION_VIEW Intent with the link unchanged.
		ResolveInfo browserApp = new ResolveInfo();
		browserApp.activityInfo = new ActivityInfo();
		browserApp.activityInfo.packageName = "org.example.browser";
		browserApp.activityInfo.name = "Browser";
		shadowOf(browser.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/kalk")), browserApp);
		tap("http://example.org/kalk");
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.org/kalk", view.getDataString());

		tap("youtube:abc123");
		assertEquals("vnd.youtube://abc123", shadowOf(browser).getNextStartedActivity().getDataString());
	}

	@Test
	public void topBarOpensFrontPageAndDebugSequenceTogglesDebug() throws IOException {
		startWithContent();

		browser.findViewById(R.id.top_k_button).performClick();
		waitFor(() -> true);
		assertEquals(pageUrl(Const.FRONTPAGE_URL), shown());
		assertEquals("Vælg sprog", backButton().getText().toString());

		// K once more and then menu twice is the debug sequence; it sets IN_DEBUG, shows a toast
		// and asks whether to update content.
		browser.findViewById(R.id.top_k_button).performClick();
		browser.findViewById(R.id.top_menuButton).performClick();
		browser.findViewById(R.id.top_menuButton).performClick();
		waitFor(() -> true);
		assertTrue(PrefHandler.getBoolean(browser, Const.IN_DEBUG));
		assertEquals("Debug tilstand: Slået til!", ShadowToast.getTextOfLatestToast());
		assertEquals("Opdater indhold?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void jsonTypeChoosesScreen() throws IOException {
		startWithContent();
		// Each row pairs page JSON with the class of the screen it must start. Keys are unquoted
		// and strings use single quotes, which the parser must accept.
		Object[][] screens = {
				{ "{type:'vertical', image:'a.jpg', points:[10], texts:['t']}", HotAreaVerticalActivity.class },
				{ "{type:'zone', image:'a.jpg', texts:['t'], xpoints:[1], ypoints:[2], icon:'i.png'}", ZoneInfographic.class },
				{ "{type:'gallery', images:['a.jpg'], texts:['t']}", GalleryActivity.class },
				{ "{type:'timeline', images:['a.jpg']}", TimelineGalleryActivity.class },
				{ "{type:'video', src:'v.mp4'}", VideoActivity.class },
				{ "{type:'map', zoomlevel:14}", MyCustomMapActivity.class },
				{ "{type:'fiskeler'}", KlintActivity.class },
				{ "{type:'qr'}", CaptureActivity.class },
				{ "{type:'game', instance:'dino'}", DinoGameActivity.class },
				{ "{type:'game', instance:'fiskeleret'}", FishGameActivity.class },
				{ "{type:'game', instance:'sabotage'}", SabotageGameActivity.class } };
		// Every screen is started for a result with request code 0, so the browser cannot tell
		// them apart by request code.
		for (Object[] screen : screens) {
			IntentForResult started = open((String) screen[0]);
			assertEquals(((Class<?>) screen[1]).getName(), started.intent.getComponent().getClassName());
			assertEquals(0, started.requestCode);
		}
		// Two points make the list longer than one; the second value, 60, must arrive at index 1
		// of SLIDE_INT_ARRAY. BACK_TITLE is the current page's title.
		Intent vertical = open("{type:'vertical', image:'a.jpg', points:[10, 60], texts:['a', 'b']}").intent;
		assertEquals("Vælg sprog", vertical.getStringExtra(Const.BACK_TITLE));
		assertEquals("a.jpg", vertical.getStringExtra(Const.SLIDE_IMAGE_NAME));
		assertEquals(60, (int) vertical.getIntegerArrayListExtra(Const.SLIDE_INT_ARRAY).get(1));
	}

	@Test
	public void badJsonGivesToasts() throws IOException {
		startWithContent();

		// Truncated JSON and an unknown type both give json_error and start nothing, so open
		// returns null.
		assertNull(open("{type: 'vertical', "));
		assertEquals(browser.getString(R.string.json_error), ShadowToast.getTextOfLatestToast());

		assertNull(open("{type: 'hologram'}"));
		assertEquals(browser.getString(R.string.json_error), ShadowToast.getTextOfLatestToast());

		// A video without src parses but lacks a required field, which gives infographic_error
		// instead.
		assertNull(open("{type: 'video'}"));
		assertEquals(browser.getString(R.string.infographic_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screenResultsAreFollowed() throws IOException {
		startWithContent();
		// Written so that the map page referred to below exists as content.
		writeContent("content/mobil/side/kort.json", "{type:'map'}");
		IntentForResult map = open("{type:'vertical', image:'a.jpg', points:[10], texts:['t']}");

		// 1: a screen's home button opens the URL it returns
		shadowOf(browser).receiveResult(map.intent, Const.INFOGRAPHIC_URL_RESULT,
				new Intent().putExtra(Const.URL, Const.FRONTPAGE_URL));
		waitFor(() -> true);
		assertEquals(pageUrl(Const.FRONTPAGE_URL), shown());

		// 12 from a map puts the map on the history; 11 from the page opened then reopens the map
		String mapPath = basePath() + "content/mobil/side/kort.html";
		// The screen the browser starts for URL carries MAP_TITLE as its back title, so "Kort"
		// shows that the map was put on the history.
		shadowOf(browser).receiveResult(map.intent, Const.INFOGRAPHIC_MAP_URL_RESULT, new Intent()
				.putExtra(Const.URL, PAGE).putExtra(Const.MAP_URL, mapPath).putExtra(Const.MAP_TITLE, "Kort"));
		IntentForResult vertical = shadowOf(browser).getNextStartedActivityForResult();
		assertEquals("Kort", vertical.intent.getStringExtra(Const.BACK_TITLE));

		// Result 11 carries no extras; MAP_URL comes from the history entry the earlier result 12
		// created.
		shadowOf(browser).receiveResult(vertical.intent, Const.INFOGRAPHIC_REGULAR_BACK_RESULT, new Intent());
		Intent reopened = shadowOf(browser).getNextStartedActivityForResult().intent;
		assertEquals(MyCustomMapActivity.class.getName(), reopened.getComponent().getClassName());
		assertEquals(mapPath, reopened.getStringExtra(Const.MAP_URL));
	}

	@Test
	public void scannedCodeOpensThatPage() throws IOException {
		startWithContent();
		IntentForResult scan = open("{type:'qr'}");

		// The capture screen built from the browser's own Intent shows a form: its first child is
		// the text field and its second is the button that returns the typed text.
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
		ViewGroup form = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(Const.FRONTPAGE_URL);
		form.getChildAt(1).performClick();
		assertTrue(capture.isFinishing());

		// The capture screen's result code and Intent are passed on unchanged, as the system would
		// pass them.
		shadowOf(browser).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		waitFor(() -> true);
		assertEquals(pageUrl(Const.FRONTPAGE_URL), shown());
	}
}
