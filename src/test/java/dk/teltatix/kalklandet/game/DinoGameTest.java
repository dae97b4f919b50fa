/*
 * Plays the dinosaur hunt game from its splash to its exit with taps and simulated GPS fixes,
 * using the helpers in GameTestBase. The hunt has three info points and one question point.
 * Visiting all three info points makes the question the only active location. A wrong answer
 * clears the first inventory flag and brings the three info points back. The other tests cover the
 * dialogs for info, back and a disabled GPS.
 */
package dk.teltatix.kalklandet.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.RadioGroup;

import java.io.IOException;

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
public class DinoGameTest extends GameTestBase {
	/**
	 * Latitude and longitude pairs of the three info points, in the order they are visited.
	 */
	private static final double[][] INFOS = { { 55.279, 12.4435 }, { 55.2786, 12.444 }, { 55.2783, 12.4445 } };

	/** Splash, the start point, both welcome cards: the hunt is on. */
	private void playToHunt() throws IOException {
		startGame(DinoGameActivity.class, "dino");
		skipSplash();
		// Before the start point is reached, only one location is active.
		assertEquals(1, game.activeLocations.size());

		arriveAt(55.2794, 12.4431);
		assertEquals("Dinosaurjagten", text(R.id.game_welcome_title));
		click(R.id.game_startButton);
		assertEquals("Sådan spiller du", text(R.id.game_welcome_title));
		click(R.id.game_startButton);
		assertEquals(3, game.activeLocations.size());
	}

	/**
	 * Visits every info point and dismisses its card. A second round needs this after a wrong
	 * answer has reset them.
	 */
	private void visitInfos() {
		for (double[] info : INFOS) {
			arriveAt(info[0], info[1]);
			click(R.id.game_info_ok);
		}
	}

	/**
	 * Checks the radio button by its child's id, since RadioGroup.check takes a view id and not an
	 * index.
	 */
	private void answer(int index) {
		RadioGroup answers = game.findViewById(R.id.question_radiogroup);
		answers.check(answers.getChildAt(index).getId());
		click(R.id.question_okButton);
	}

	@Test
	public void dinoIsPlayableFromSplashToExit() throws IOException {
		playToHunt();

		arriveAt(INFOS[0][0], INFOS[0][1]);
		assertEquals("Mosasaurus", text(R.id.game_information_title));
		assertTrue(PrefHandler.getBoolean(game, Const.INV_1));
		click(R.id.game_info_ok);
		arriveAt(INFOS[1][0], INFOS[1][1]);
		click(R.id.game_info_ok);
		arriveAt(INFOS[2][0], INFOS[2][1]);
		click(R.id.game_info_ok);
		// Only after all three info points does the single type 3 location, the question, remain.
		assertEquals(1, game.activeLocations.size());
		assertEquals(3, game.activeLocations.get(0).getType());

		arriveAt(55.2788, 12.445);
		assertEquals("Hvad gjorde det af med dinosaurerne?", text(R.id.question_description));
		// Index 0 is the wrong answer. Pressing OK on the reply clears INV_1 and restores the
		// three info points.
		answer(0);
		assertEquals("Forkert. Besøg tre dinosaurer mere, og prøv igen.", text(R.id.question_description));
		click(R.id.question_okButton);
		assertFalse(PrefHandler.getBoolean(game, Const.INV_1));
		assertEquals(3, game.activeLocations.size());

		// Index 1 is the right answer; the closing text contains the time taken, in seconds.
		visitInfos();
		arriveAt(55.2788, 12.445);
		answer(1);
		assertEquals("Godt klaret!", text(R.id.game_information_title));
		assertTrue(text(R.id.game_information_text).startsWith("Rigtigt!"));
		assertTrue(text(R.id.game_information_text).contains("sekunder"));

		click(R.id.game_info_ok);
		exitToBrowser();
	}

	@Test
	public void backAndInfoAskBeforeLeaving() throws IOException {
		playToHunt();

		// Cancelling the info dialog must leave location notifications on, or later fixes would
		// not be acted upon.
		click(R.id.game_main_info);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.game_dino_info_message), shadowOf(info).getMessage().toString());
		clickDialog(info, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(game.shouldLocationNotify);

		// Back does not finish at once. The game finishes only after the exit dialog's positive
		// button and the exit splash, and then returns the given URL.
		game.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.game_exit_title), shadowOf(exit).getTitle().toString());
		assertFalse(game.isFinishing());
		clickDialog(exit, DialogInterface.BUTTON_POSITIVE);
		skipSplashToExit();
		assertEquals("content/mobil/kalklandet/index.html", shadowOf(game).getResultIntent().getStringExtra(Const.URL));
	}

	@Test
	public void startWithGpsOffOffersLocationSettings() throws IOException {
		startGame(DinoGameActivity.class, "dino");
		skipSplash();
		arriveAt(55.2794, 12.4431);
		// GPS is turned off after the start point is reached, so that only the start button's
		// check sees it.
		shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		click(R.id.game_startButton);
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.enable_gps_title), shadowOf(gps).getTitle().toString());
		clickDialog(gps, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
		// Opening the settings leaves the welcome card in place, so the player can press start
		// again.
		assertEquals("Dinosaurjagten", text(R.id.game_welcome_title));
	}
}
