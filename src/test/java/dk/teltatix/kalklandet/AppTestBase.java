/*
 * Shared Robolectric setup for the app's tests. It clears static fields that would carry state
 * from one test into the next, writes content pages under the app's base path, starts
 * BrowserActivity and drives it through its WebView client. The protected browser field is set by
 * startWithContent or by the subclass, and webview, tap, shown and open all read it, so one of
 * those must run first. waitFor is the common sync point: it drains the main looper again and
 * again until background work has posted its results.
 */
package dk.teltatix.kalklandet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Stack;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowStatFs;

import dk.teltatix.kalklandet.browser.BrowserActivity;

/** Resets the app's static state between tests and waits for its background tasks. */
public abstract class AppTestBase {

	/**
	 * Runs before every test. The prefs, toast and history statics outlive a single test, so
	 * without this step a test would see the previous test's state; reflection is needed to reach
	 * them.
	 */
	@Before
	public void resetStatics() throws Exception {
		setStatic(PrefHandler.class, "prefs", null);
		setStatic(ToastHandler.class, "toast", null);
		Field history = BrowserActivity.class.getDeclaredField("history");
		history.setAccessible(true);
		((Stack<?>) history.get(null)).clear();
	}

	/** The host's storage: 1 GB free on external storage. */
	protected static void registerFreeSpace() {
		// Each of the three counts is 262144 blocks; at ShadowStatFs's 4096-byte block size that
		// is 1 GiB, all of it free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
	}

	protected static String basePath() {
		return PrefHandler.getBasePath(RuntimeEnvironment.getApplication(), true);
	}

	/** Starts the launcher and lets the splash pass. */
	protected static BrowserActivity startBrowser() {
		BrowserActivity activity = Robolectric.setupActivity(BrowserActivity.class);
		// setupActivity returns while the splash is still showing, so the helper waits for that
		// view to become GONE.
		waitFor(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE);
		return activity;
	}

	/** Writes a file under the app's base path, making its folders. */
	protected static File writeContent(String path, String text) throws IOException {
		// path is appended to basePath as it is, with nothing inserted between them.
		File file = new File(basePath() + path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	protected static File writePage(String path, String title) throws IOException {
		return writeContent(path, "<html><head><title>" + title + "</title></head><body></body></html>");
	}

	/** The file URL BrowserActivity uses for a page under the base path. */
	protected static String pageUrl(String path) {
		return "file:///" + basePath() + path;
	}

	/**
	 * The page the tests open; open writes its .json companion beside it.
	 */
	protected static final String PAGE = "content/mobil/side/kalk.html";
	protected BrowserActivity browser;

	/** Content with the language page as home, then the browser past its splash. */
	protected void startWithContent() throws IOException {
		writePage(Const.HOME_URL, "Vælg sprog");
		writePage(Const.FRONTPAGE_URL, "Forside");
		writePage(PAGE, "Kalk");
		browser = startBrowser();
		// Robolectric loads nothing itself, so the load callbacks are fired by hand to let the
		// activity treat the page as loaded.
		shadowOf(webview()).performSuccessfulPageLoadClientCallbacks();
	}

	protected WebView webview() {
		return browser.findViewById(R.id.webview);
	}

	/** A link the user taps, as the WebView hands it to its client. */
	protected void tap(String url) {
		// Calls the client directly, as a tapped link would; waitFor(() -> true) then drains the
		// looper once so that posted work runs.
		shadowOf(webview()).getWebViewClient().shouldOverrideUrlLoading(webview(), url);
		waitFor(() -> true);
	}

	protected String shown() {
		return shadowOf(webview()).getLastLoadedUrl();
	}

	/** Follows a link to PAGE with this json beside it; answers the screen the browser starts. */
	protected IntentForResult open(String json) throws IOException {
		// For kalk.html this writes content/mobil/side/kalk.json.
		writeContent(PAGE.replace(".html", ".json"), json);
		tap(pageUrl(PAGE));
		return shadowOf(browser).getNextStartedActivityForResult();
	}

	/** Logo and back on the screen answer 1 with the home page and 11; the browser opens home. */
	protected void assertHomeAndBack(Class<? extends Activity> screen, Intent intent) {
		// Two fresh screens are built because each click finishes its screen with a result.
		Activity home = Robolectric.buildActivity(screen, intent).setup().get();
		home.findViewById(R.id.top_k_button).performClick();
		assertEquals(Const.INFOGRAPHIC_URL_RESULT, shadowOf(home).getResultCode());
		assertEquals(Const.HOME_URL, shadowOf(home).getResultIntent().getStringExtra(Const.URL));

		Activity back = Robolectric.buildActivity(screen, intent).setup().get();
		back.findViewById(R.id.top_back_button).performClick();
		assertEquals(Const.INFOGRAPHIC_REGULAR_BACK_RESULT, shadowOf(back).getResultCode());

		// The back result is delivered first and the home result last, so the URL checked
		// afterwards comes from the home result.
		shadowOf(browser).receiveResult(intent, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
		shadowOf(browser).receiveResult(intent, shadowOf(home).getResultCode(), shadowOf(home).getResultIntent());
		waitFor(() -> true);
		assertEquals(pageUrl(Const.HOME_URL), shown());
	}

	protected static MotionEvent touch(int action, float x, float y) {
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds, for AsyncTasks that work on real threads. */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline is 15 s. Each pass idles the main looper, checks the condition, then sleeps
		// 20 ms so that worker threads can make progress.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Fails the test instead of looping forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
