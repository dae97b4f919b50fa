/*
 * Plays the fish clay game, in which a player visits stones on a beach until three fossils have
 * been found. points() reads the three inventory flags. nextStone picks a stone other than the
 * last one visited. investigate() steps through a stone until the map is back. A visited stone
 * leaves the map for GAME_FISH_POI_TIMEOUT, so the main loop waits for stones to return whenever
 * none is free.
 */
package dk.teltatix.kalklandet.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.view.View;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.teltatix.kalklandet.Const;
import dk.teltatix.kalklandet.PageWebViewShadow;
import dk.teltatix.kalklandet.PrefHandler;
import dk.teltatix.kalklandet.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class FishGameTest extends GameTestBase {
	/**
	 * Stone titles that count as a found fossil; SLIPPERY takes one away again.
	 */
	private static final List<String> FOSSILS = Arrays.asList("En flintsten", "En kridtklump", "En bryozokalksten");
	private static final String SLIPPERY = "Glat sten";

	/**
	 * Counts the set flags among INV_1 to INV_3, so the result is 0 to 3 however many fossils the
	 * game has counted.
	 */
	private int points() {
		int points = 0;
		for (String flag : new String[] { Const.INV_1, Const.INV_2, Const.INV_3 })
			points += PrefHandler.getBoolean(game, flag) ? 1 : 0;
		return points;
	}

	/**
	 * Returns the position of the first type 2 location that is not at last, or null when none is
	 * active; null as last accepts any stone.
	 */
	private PointF nextStone(PointF last) {
		for (POI poi : game.activeLocations)
			if (poi.getType() == 2 && !poi.getPosition().equals(last))
				return poi.getPosition();
		return null;
	}

	/** Steps through a stone's images (the first by a tap on the image), then closes it. */
	private void investigate() {
		// A visible negative button means the stone has images, and the first image is opened by
		// tapping it.
		if (game.findViewById(R.id.game_fish_negative).getVisibility() == View.VISIBLE)
			click(R.id.game_fish_q_bg);
		// Limited to five presses, so a stone that never returns to the map cannot make the loop
		// spin forever.
		for (int presses = 0; game.findViewById(R.id.map_wrapper) == null && presses < 5; presses++)
			click(R.id.game_fish_positive);
	}

	/** Splash, start, welcome cards and the warning: the stones are on the map. */
	private void playToBeach() throws IOException {
		startGame(FishGameActivity.class, "fiskeleret");
		skipSplash();
		// This game shows no clock.
		assertEquals(View.INVISIBLE, game.findViewById(R.id.game_main_clock).getVisibility());
		arriveAt(55.2807, 12.4458);
		assertEquals("Jagten på fiskeleret", text(R.id.game_welcome_title));
		click(R.id.game_startButton);
		// Two welcome cards are followed by the cliff warning, and only then are the five stones
		// active.
		click(R.id.game_startButton);
		assertEquals("Pas på klinten!", text(R.id.game_information_title));
		click(R.id.game_info_ok);
		assertEquals(5, game.activeLocations.size());
	}

	@Test
	public void stoneWithoutImagesShowsItsAnswerOnTheFirstTap() throws IOException {
		playToBeach();
		// Removing img from every stone in the live state makes the next stone take the path
		// without images.
		JSONArray stones = game.currentState.optJSONArray("children");
		for (int i = 0; i < stones.length(); i++)
			stones.optJSONObject(i).remove("img");

		PointF stone = nextStone(null);
		arriveAt(stone.x, stone.y);
		// Without images, the first press shows the answer and turns the button into OK.
		click(R.id.game_fish_positive);
		assertEquals("OK", text(R.id.game_fish_positive));
		click(R.id.game_fish_positive);
		assertTrue(game.findViewById(R.id.map_wrapper) != null);
	}

	@Test
	public void fishClayIsPlayableFromSplashToExit() throws IOException {
		playToBeach();

		PointF first = nextStone(null);
		arriveAt(first.x, first.y);
		String title = text(R.id.question_title);
		// On a fossil the first press changes the button to the try-again text. investigate then
		// carries on from there.
		if (FOSSILS.contains(title)) {
			click(R.id.game_fish_positive);
			assertEquals(game.getString(R.string.game_fish_tryAgain), text(R.id.game_fish_positive));
		}
		investigate();
		assertEquals(FOSSILS.contains(title) ? 1 : 0, points());
		// The visited stone leaves the map and comes back after GAME_FISH_POI_TIMEOUT, from 5 to 4
		// and back to 5.
		assertEquals(4, game.activeLocations.size());
		passTime(Const.GAME_FISH_POI_TIMEOUT);
		assertEquals(5, game.activeLocations.size());

		// the game counts fossils past three, but has only three flags
		int fossils = points();
		boolean lostOne = false;
		PointF last = first;
		// Runs until three fossils are counted and a slippery stone has been seen, at most 300
		// visits. When all stones are on timeout, passing the timeout and trying again frees them.
		for (int visits = 0; (fossils < 3 || !lostOne) && visits < 300; visits++) {
			PointF stone = nextStone(last);
			if (stone == null) {
				passTime(Const.GAME_FISH_POI_TIMEOUT);
				continue;
			}
			arriveAt(stone.x, stone.y);
			last = stone;
			title = text(R.id.question_title);
			investigate();
			if (title.equals(SLIPPERY)) {
				lostOne = true;
				// Mirrors the game's count. A slippery stone takes one away but never goes below
				// zero; for example, fossils 4 becomes 3 and points stays at min(3, 3).
				fossils = Math.max(0, fossils - 1);
			} else if (FOSSILS.contains(title)) {
				fossils++;
			}
			assertEquals(Math.min(3, fossils), points());
		}
		assertTrue(lostOne);
		// Reaching three flags with a loss along the way brings the visible-clay dialog and a type
		// 3 location at the clay.
		assertEquals("Fiskeleret er synligt!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(game.activeLocations.stream().anyMatch(p -> p.getType() == 3 && p.getPosition().equals(55.2786f, 12.4465f)));

		arriveAt(55.2786, 12.4465);
		assertTrue(text(R.id.game_information_text).startsWith("Her er det"));
		click(R.id.game_info_ok);
		// The end point shows the end splash first; the closing question appears later, so the
		// test waits for it.
		arriveAt(55.2783, 12.447);
		assertTrue(game.findViewById(R.id.game_fish_end_splash_img) != null);
		waitFor(() -> game.findViewById(R.id.question_title) != null);
		assertEquals("Tak for hjælpen!", text(R.id.question_title));
		assertEquals("Til Artikler", text(R.id.game_fish_positive));

		click(R.id.game_fish_positive);
		exitToBrowser();
	}
}
