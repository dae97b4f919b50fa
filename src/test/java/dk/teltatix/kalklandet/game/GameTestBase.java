/*
 * Shared steps for the game tests: open a game through the browser as a page link would, build
 * that game activity from the browser's Intent, then play it. opened and game hold this state for
 * the other helpers, so startGame must run first. Taps and GPS fixes are each followed by
 * main-looper work, so the asserts see the game's reaction, and exitToBrowser hands the game's
 * result back to the browser.
 */
package dk.teltatix.kalklandet.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import dk.teltatix.kalklandet.AppTestBase;
import dk.teltatix.kalklandet.Const;
import dk.teltatix.kalklandet.R;

/** Opens a game from a page link and plays it with taps and GPS fixes. */
public abstract class GameTestBase extends AppTestBase {
	/**
	 * The browser's started request; the game's result must be delivered against this Intent.
	 */
	protected IntentForResult opened;
	protected SuperGameActivity game;

	/**
	 * Uses open with game JSON, so the browser's own routing is also exercised.
	 */
	protected <T extends SuperGameActivity> T startGame(Class<T> type, String instance) throws IOException {
		startWithContent();
		opened = open("{type:'game', instance:'" + instance + "'}");
		T started = Robolectric.buildActivity(type, opened.intent).setup().get();
		game = started;
		return started;
	}

	/** A tap on the splash skips it. */
	protected void skipSplash() {
		game.findViewById(R.id.game_splash_bg).performClick();
		// The splash is gone once the map wrapper exists.
		waitFor(() -> game.findViewById(R.id.map_wrapper) != null);
	}

	/** A tap on the exit splash ends the game. */
	protected void skipSplashToExit() {
		game.findViewById(R.id.game_splash_bg).performClick();
		waitFor(() -> game.isFinishing());
	}

	/** The game ends with result 1 and its exit URL, and the browser opens that page. */
	protected void exitToBrowser() {
		skipSplashToExit();
		// Result 1 is INFOGRAPHIC_URL_RESULT; every game in these tests ends at the front page.
		assertEquals(Const.INFOGRAPHIC_URL_RESULT, shadowOf(game).getResultCode());
		shadowOf(browser).receiveResult(opened.intent, Const.INFOGRAPHIC_URL_RESULT, shadowOf(game).getResultIntent());
		waitFor(() -> true);
		assertEquals(pageUrl(Const.FRONTPAGE_URL), shown());
	}

	protected void passTime(long millis) {
		// Moves the simulated clock forward and runs every main-looper task that falls due,
		// including the game's timers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A GPS fix at the place, then the time the game takes to react. */
	protected void arriveAt(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Stamps the fix with the simulated clock's current elapsed time.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// One second lets the game handle the fix and redraw before the caller asserts.
		passTime(1000);
	}

	protected void clickDialog(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// The dialog's button handler may post work, so this flushes it like click does.
		waitFor(() -> true);
	}

	protected void click(int id) {
		game.findViewById(id).performClick();
		waitFor(() -> true);
	}

	/**
	 * Throws ClassCastException if the view is not a TextView.
	 */
	protected String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}
}
