/*
 * Plays the sabotage game: a briefing, three right targets to sabotage and a limited time. The
 * investigate and sabotage helpers stand at a place, open it and press the Sabotér button, and
 * sabotage also reads the verdict. The tests follow winning, winning without an end node, losing
 * by wrong picks and losing when the time runs out. Each one plays through playToMission first.
 */
package dk.teltatix.kalklandet.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import dk.teltatix.kalklandet.Const;
import dk.teltatix.kalklandet.PageWebViewShadow;
import dk.teltatix.kalklandet.PrefHandler;
import dk.teltatix.kalklandet.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class SabotageGameTest extends GameTestBase {
	/**
	 * Installations these tests expect to be judged right; the second line holds places judged
	 * wrong.
	 */
	private static final double[] STATION = { 55.264, 12.411 }, RAILWAY = { 55.2635, 12.4115 }, CRANE = { 55.2632, 12.412 };
	private static final double[] SCHOOL = { 55.2638, 12.4095 }, CHURCH = { 55.2642, 12.4125 }, BAKERY = { 55.263, 12.41 };

	/** Splash, start, welcome cards, the suitcase's typed briefing and its translation, the targets. */
	private void playToMission() throws IOException {
		startGame(SabotageGameActivity.class, "sabotage");
		skipSplash();
		// Start point, two welcome cards, then the suitcase point where the briefing appears.
		arriveAt(55.265, 12.41);
		click(R.id.game_startButton);
		click(R.id.game_startButton);
		arriveAt(55.2645, 12.4105);

		assertEquals("Rozkaz", text(R.id.game_information_title));
		assertEquals("Oversæt", text(R.id.game_info_ok));
		// The briefing types itself out, so time must pass before its text can be checked.
		passTime(80 * 80);
		assertTrue(text(R.id.game_information_text).startsWith("Zniszcz trzy"));
		click(R.id.game_info_ok);
		assertEquals("Ordre", text(R.id.game_information_title));
		passTime(60 * 80);
		assertEquals("Ødelæg tre installationer, som tyskerne bruger. Lad dig ikke fange.", text(R.id.game_information_text));
		click(R.id.game_info_ok);
		assertEquals("Målene", text(R.id.game_information_title));
		click(R.id.game_info_ok);
		assertEquals("Dine mål", text(R.id.game_information_title));
		// Its targets card shows the air3 view.
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_sabotage_air3).getVisibility());
		click(R.id.game_info_ok);
		// Back on the map the main button now reads investigate.
		assertEquals(game.getString(R.string.game_sabotage_investigate), text(R.id.game_main_toQuestionButton));
	}

	/** Stands at the installation, investigates and presses Sabotér: the verdict shows. */
	private void investigate(double[] installation) {
		arriveAt(installation[0], installation[1]);
		click(R.id.game_main_toQuestionButton);
		// Half a second for the investigation view to show before Sabotér is pressed.
		passTime(500);
		click(R.id.game_sabotage_positive);
	}

	/** Investigates and answers; true when the verdict says right. */
	private boolean sabotage(double[] installation) {
		investigate(installation);
		boolean right = text(R.id.game_sabotage_question_title).equals("Korrekt");
		click(R.id.game_sabotage_positive);
		return right;
	}

	@Test
	public void threeSabotagesWinTheGame() throws IOException {
		playToMission();

		// A spot with no installation only gives the nothing-here card.
		arriveAt(55.2648, 12.4092);
		click(R.id.game_main_toQuestionButton);
		assertEquals(game.getString(R.string.game_sabotage_nothing_title), text(R.id.game_information_title));
		click(R.id.game_info_ok);

		assertTrue(sabotage(STATION));
		assertTrue(PrefHandler.getBoolean(game, Const.INV_1));
		// An installation already sabotaged gives a toast and no question.
		arriveAt(STATION[0], STATION[1]);
		click(R.id.game_main_toQuestionButton);
		passTime(500);
		assertEquals(game.getString(R.string.game_sabotage_already_sabotaged), ShadowToast.getTextOfLatestToast());

		assertTrue(sabotage(RAILWAY));
		assertTrue(sabotage(CRANE));
		assertEquals("Mission fuldført!", text(R.id.game_information_title));
		assertTrue(text(R.id.game_information_text).contains("Tid: "));
		click(R.id.game_info_ok);
		exitToBrowser();
	}

	@Test
	public void lastSabotageEndsTheGameWhenNoEndNodeFollows() throws IOException {
		playToMission();
		// Without next in the live state there is no end node, so the last sabotage itself offers
		// Afslut.
		game.currentState.remove("next");

		assertTrue(sabotage(STATION));
		assertTrue(sabotage(RAILWAY));
		assertTrue(sabotage(CRANE));
		assertEquals("Afslut", text(R.id.game_info_ok));
	}

	@Test
	public void thirdWrongSabotageAfterAPointLosesTheGame() throws IOException {
		playToMission();

		// One right pick between three wrong ones: the loss condition counts wrong picks even
		// after a point.
		assertTrue(!sabotage(SCHOOL));
		assertTrue(sabotage(STATION));
		assertTrue(!sabotage(CHURCH));
		assertTrue(!sabotage(BAKERY));
		passTime(30000);
		investigate(SCHOOL);
		// The next investigation already shows error3.
		assertTrue(text(R.id.game_sabotage_question_text).endsWith(game.getString(R.string.game_sabotage_error3)));
		// The sound file must exist for the player to be given a source.
		writeContent("plus/game/sabotage/S_forMangeForkerteSaboteringer.m4a", "lyd");
		int[] played = { 0 };
		// Counts each source the media player is asked about; exactly one means the loss sound
		// played once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played[0]++;
			return new ShadowMediaPlayer.MediaInfo();
		});
		click(R.id.game_sabotage_positive);
		assertEquals(1, played[0]);

		assertEquals(game.getString(R.string.game_sabotage_loose_title), text(R.id.game_sabotage_question_title));
		// The summary uses the counts above, 1 sabotaged and 3 wrong.
		assertTrue(text(R.id.game_sabotage_question_text).endsWith("Du saboterede: 1 installation og forsøgte at sabotere 3 forkerte installationer."));
		click(R.id.game_sabotage_positive);
		exitToBrowser();
	}

	@Test
	public void timeRunsOutAfterThreeWarnings() throws IOException {
		playToMission();
		// back to the map from the targets: the clock goes on at its own pace
		click(R.id.game_main_info);
		click(R.id.game_info_negative);

		String[] left = { "15:00", "10:00", "05:00" };
		for (String remaining : left) {
			// Each step of 300000 ms brings a warning with five minutes less, 15:00, 10:00 and
			// 05:00.
			passTime(300000);
			assertEquals("Du har nu kun: " + remaining + " tilbage!",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		// A fourth step, 2000 ms longer, passes the limit and shows the timeout verdict.
		passTime(302000);
		assertEquals(game.getString(R.string.game_sabotage_timeout_message), text(R.id.game_sabotage_question_text));
		click(R.id.game_sabotage_positive);
		exitToBrowser();
	}
}
