/*
 * Runs a location-based dinosaur quiz walk on top of the shared game activity, driven by a JSON
 * game structure loaded from a raw resource. Each JSON state names a "next" state and may list
 * "children" positions. Walking to a child shows an information card, and once three counted cards
 * have been seen, the next "level" becomes a map target that opens a multiple-choice question.
 * handleNextStatement dispatches on the inherited state field, which the screen methods set
 * (MISSION after a card or question, END after the final screen). infosVisited, visitedLocations
 * and currentState are shared between the screens and updateActiveLocations. Answering the level
 * whose next state is "end" shows the end screen with the collected winner text and elapsed time.
 */
package dk.teltatix.kalklandet.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;

import dk.teltatix.kalklandet.Const;
import dk.teltatix.kalklandet.InfographicHelper;
import dk.teltatix.kalklandet.PrefHandler;
import dk.teltatix.kalklandet.R;
import dk.teltatix.kalklandet.ToastHandler;
import dk.teltatix.kalklandet.views.ButtonPlus;

import org.json.JSONArray;
import org.json.JSONObject;

public class DinoGameActivity extends SuperGameActivity {
	
	/**
	 * Bitmap shown on the latest information card or welcome screen; it is recycled when the
	 * MISSION step returns to the map and before startGame loads a new one.
	 */
	private Bitmap bm;
	/**
	 * Background of the current question, recycled on the click that leaves the question screen.
	 */
	private Bitmap questionBackground;
	/**
	 * Counted information cards since the last answered question; updateActiveLocations offers the
	 * level only once this reaches infosThreshold, and the first answer click resets it to 0.
	 */
	private int infosVisited = 0;
	private static final int infosThreshold = 3;
	/**
	 * Stays true until startGame runs a second time; it picks the start sound and the "Start
	 * Spillet" button text instead of the slide sound.
	 */
	private boolean inStartMode = true;
	/**
	 * Collects the textCorrect of the last question, which is shown first on the end screen.
	 */
	private String winnerText = "";
	/**
	 * Makes the first startGame call show the welcome screen and the next call go to the map.
	 */
	private boolean hasShownInfo = false;
	
	/**
	 * Sets the inherited drawables, map asset and clock flags before play begins, and returns the
	 * raw JSON resource holding the game structure. The clock stays off until the start card has
	 * been passed.
	 */
	@Override
	protected int getGameInputResource() {
		EasyTracker.getTracker().trackEvent("Game", "DinoGame", "start", 0);
		
		poiDrawable = R.drawable.dinosaur;
		startDrawable = R.drawable.dinosaur;
		levelDrawable = R.drawable.spoergsmaalstegn;
		endDrawable = R.drawable.dinosaur;
		showTime = true;
		shouldStartClock = false;
		mapDrawable = "game/hoejerup_dino.jpg";
		mapUpperLeft = new Point(55279540, 12442960);
		mapLowerRight = new Point(55278150, 12445390);
		
		return R.raw.dinosaur;
	}
	
	@Override
	protected void showInfoDialog() {
		// Location notifications are paused while the dialog is open; the negative button and
		// cancelling turn them back on, while the positive button goes on to the exit dialog.
		shouldLocationNotify = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.game_info_title))
			.setMessage(getString(R.string.game_dino_info_message))
			.setPositiveButton(getString(R.string.game_info_positive), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showExitDialog();
				}
			})
			.setNegativeButton(getString(R.string.game_info_negative), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					shouldLocationNotify = true;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					shouldLocationNotify = true;
				}
			})
			.create().show();
	}
	
	/**
	 * Finds the state at the player's spot: the next state if currentPosition matches its
	 * position, otherwise the first child of currentState at that position. For example, standing
	 * on a child's point while the next level lies elsewhere returns that child.
	 */
	private JSONObject updateCurrentState() {
		JSONObject nextState = InfographicHelper.jsonExtractObject(getNext(currentState), gameStructure);
		if (!currentPosition.equals(getPosition(nextState).x, getPosition(nextState).y)) {
			children = InfographicHelper.jsonExtractArray("children", currentState);
			if (children != null) {
				JSONObject child;
				for (int i = 0; i < children.length(); i++) {
					child = InfographicHelper.jsonExtractObject(children, i);
					if (currentPosition.equals(getPosition(child).x, getPosition(child).y)) {
						nextState = child;
						return nextState;
					}
				}
			}
			// Neither the next state nor any child matches, so the caller receives null.
			nextState = null;
		}
		return nextState;
	}
	
	@Override
	protected void updateActiveLocations() {
		// Rebuilt from scratch on each call, from currentState, its next state and infosVisited.
		activeLocations.clear();
		JSONObject nextState = InfographicHelper.jsonExtractObject(getNext(currentState), gameStructure);
		// The question point appears only after infosThreshold counted cards: with infosVisited at
		// 2 the level stays hidden, and at 3 it is added. An end state is offered without that
		// check.
		if (infosVisited >= infosThreshold && getType(nextState).equals("level")) {
			activeLocations.add(new POI(getPosition(nextState), Const.GAME_LEVEL_TYPE));
		} else if (getType(nextState).equals("end")) {
			activeLocations.add(new POI(getPosition(nextState), Const.GAME_END_TYPE));
		}
		children = InfographicHelper.jsonExtractArray("children", currentState);
		if (children != null) {
			JSONObject child;
			PointF pos;
			for (int i = 0; i < children.length(); i++) {
				child = InfographicHelper.jsonExtractObject(children, i);
				pos = getPosition(child);
				// Children already shown since the last answered question are left off;
				// visitedLocations is cleared after each answer, so they come back.
				if (!isPointInVisited(pos))
					activeLocations.add(new POI(pos, Const.GAME_POI_TYPE));
			}
		} else if (getType(currentState).equals("start")) {
			// A start state with no children offers its own position, typed as a level.
			activeLocations.add(new POI(getPosition(currentState), Const.GAME_LEVEL_TYPE));
		}
	}
	
	@Override
	protected void handleNextStatement() {
		switch (state) {
		case -1:
			break;
		case START:
			showWelcomeScreen();
			break;
		case MAIN:
			if (currentPosition != null) {
				// At the start state, currentState moves on to its next state before the card is
				// shown. The card therefore uses the saved start object, is not counted, and lets
				// the clock start afterwards.
				if (getType(currentState).equals("start")) {
					String next = getNext(currentState);
					JSONObject nextObject = InfographicHelper.jsonExtractObject(next, gameStructure);
					JSONObject newCurrent = currentState;
					currentState = nextObject;
					showInformationCard(newCurrent, false);
					shouldStartClock = true;
				} else {
					// Otherwise the state at the player's position decides: a level opens its
					// question, and anything else opens a counted information card.
					JSONObject nextState = updateCurrentState();
					String type = getType(nextState);

					if (type == null) {
						System.out.println("Type is null!: " + nextState);
					} else if (type.equals("level")) {
						showQuestion();
					} else {
						showInformationCard(nextState, true);
					}
				}
			} else {
				System.out.println("ERROR: currentPosition was null in handleNextStatement!");
			}
			break;
		case MISSION:
			// Leaving a card releases the card's bitmap before the map is shown again.
			if (bm != null) {
				bm.recycle();
			}
			if (inStartMode) {
				playSound("DD_tidenBegynder.m4a");
			} else {
				playSound("DD_clickButton.m4a");
			}
			showMainScreen(null, 0L);
			break;
		case END:
			// In this class only showEndScreen sets END, so this closes the activity after the
			// final screen.
			EasyTracker.getTracker().trackEvent("Game", "DinoGame", "Completed", 0);
			exit();
		default:
			break;
		}
	}
	
	private void showEndScreen() {
		playSound("DD_musik.m4a");
		// With END set, the next handleNextStatement call tracks completion and exits.
		state = END;
		String title = InfographicHelper.jsonExtractString("title", currentState);
		// Joins the winner text, the end state's own text and the total elapsed time, one per
		// line.
		String text = winnerText + "\n" + InfographicHelper.jsonExtractString("text", currentState) + "\n" + InfographicHelper.parseTime(totalCount);
		String imgAsset = InfographicHelper.jsonExtractString("img", currentState);
		
		hideMap();
		stopClock();
		
		View information = getLayoutInflater().inflate(R.layout.game_information_card, null);
		((TextView) information.findViewById(R.id.game_information_title)).setText(title);
		
		((TextView) information.findViewById(R.id.game_information_text)).setText(text + "\n");
		ImageView img = (ImageView) information.findViewById(R.id.game_information_bg);
		// A local bitmap, separate from the field bm, so the MISSION branch's recycle does not
		// touch it.
		Bitmap bm = InfographicHelper.getBitmapFromAsset(this, imgAsset);
		if (bm != null) {
			img.setImageBitmap(bm);
		}
		
		setContentView(information);
	}
	
	private void showInformationCard(JSONObject obj, boolean shouldCountVisited) {
		if (!inStartMode)
			playSound("DD_slide_1.m4a");
		
		String title = InfographicHelper.jsonExtractString("title", obj);
		String text = InfographicHelper.jsonExtractString("text", obj);
		String imgAsset = InfographicHelper.jsonExtractString("img", obj);
		
		// MISSION makes the next handleNextStatement call recycle bm and return to the map.
		state = MISSION;
		hideMap();
		stopClock();
		// Only cards reached from a child count, since the start card passes false; the new count
		// is persisted at once.
		if (shouldCountVisited) infosVisited++;
		updatePoint();
		
		View information = getLayoutInflater().inflate(R.layout.game_information_card, null);
		((TextView) information.findViewById(R.id.game_information_title)).setText(title);
		((TextView) information.findViewById(R.id.game_information_text)).setText(text);
		
		ImageView img = (ImageView) information.findViewById(R.id.game_information_bg);
		bm = InfographicHelper.getBitmapFromAsset(this, imgAsset);
		if (bm != null)
			img.setImageBitmap(bm);
		
		if (inStartMode)
			((Button) information.findViewById(R.id.game_info_ok)).setText("Start Spillet");
		
		// Marks this point visited so updateActiveLocations stops offering it until the next
		// answered question.
		visitedLocations.add(getPosition(obj));
		
		setContentView(information);
	}
	
	private void showQuestion() {
		state = MISSION;
		hideMap();
		stopClock();
		
		playSound("DD_question.m4a");
		
		// The question comes from the state after currentState, the same level that
		// updateActiveLocations placed on the map.
		final JSONObject level = InfographicHelper.jsonExtractObject(getNext(currentState), gameStructure);
		String title = InfographicHelper.jsonExtractString("title", level);
		String description = InfographicHelper.jsonExtractString("text", level);
		final JSONArray answers = InfographicHelper.jsonExtractArray("answers", level);
		
		final DinoGameActivity activity = this;
		
		LayoutInflater infl = getLayoutInflater();
		View question = infl.inflate(R.layout.game_dino_question_layout, null);
		
		((TextView) question.findViewById(R.id.question_title)).setText(title);
		
		final TextView qDescription = ((TextView) question.findViewById(R.id.question_description));
		qDescription.setText(description);
		
		ImageView img = (ImageView) question.findViewById(R.id.game_dino_bgImg);
		String imgAsset = InfographicHelper.jsonExtractString("img", level);
		questionBackground = InfographicHelper.getBitmapFromAsset(this, imgAsset);
		if (questionBackground != null)
			img.setImageBitmap(questionBackground);
		
		final RadioGroup rg = ((RadioGroup) question.findViewById(R.id.question_radiogroup));
		RadioButton rb;
		JSONObject q;
		int correctId = 0;
		for (int i = 0; i < answers.length(); i++) {
			q = InfographicHelper.jsonExtractObject(answers, i);
			rb = new RadioButton(this);
			rb.setText(InfographicHelper.jsonExtractString("text", q));
			rb.setButtonDrawable(getResources().getDrawable(R.drawable.checkbox_button_grey));
			rg.addView(rb);
			
			// The id is read after addView because RadioGroup gives a child without an id one when
			// it is added. If several answers are marked correct the last one wins; if none is,
			// correctId stays 0.
			String correct = InfographicHelper.jsonExtractString("correct", q);
			if (correct != null && correct.equals("true"))
				correctId = rb.getId();
		}
		final int correctId2 = correctId;
		final JSONObject levelNext = InfographicHelper.jsonExtractObject(getNext(level), gameStructure);
		// A level that leads straight to an end state finishes the game when it is answered
		// correctly.
		final boolean lastQuestion = getType(levelNext).equals("end");
		final ButtonPlus bp = ((ButtonPlus) question.findViewById(R.id.question_okButton));
		
		bp.setOnClickListener(new View.OnClickListener() {
			
			// The listener works in two clicks: the first judges the answer and shows feedback,
			// and the second returns to the map.
			boolean hasAnswered = false;
			
			public void onClick(View v) {
				int checkedId = rg.getCheckedRadioButtonId();
				if (hasAnswered) {
					// A correct choice moves currentState to this level, so the walk continues
					// from its next state. After a wrong answer the same level is offered again
					// once three more cards are seen.
					if (checkedId == correctId2)
						currentState = level;
					// Clearing visited points makes every child of the current state available
					// again.
					visitedLocations.clear();
					updatePoint();
					playSound("DD_clickButton.m4a");
					if (questionBackground != null)
						questionBackground.recycle();
					showMainScreen(null, 0L);
				} else {
					if (checkedId == -1) {
						ToastHandler.showToast(activity, R.string.dino_game_selectAnswer);
					} else {
						// Any answer, right or wrong, resets the card count, so three more cards
						// are needed before another question point appears.
						infosVisited = 0;
						updatePoint();
						if (checkedId == correctId2) {
							if (!lastQuestion) {
								playSound("DD_win.m4a");
								hasAnswered = true;
								Animation slideOut = AnimationUtils.loadAnimation(activity, android.R.anim.slide_out_right);
								// The description slides out, its text is swapped for the
								// feedback, and it slides back in while the answers are hidden.
								qDescription.setAnimation(slideOut);
								qDescription.setVisibility(View.INVISIBLE);
								rg.setVisibility(View.GONE);
								qDescription.setText(InfographicHelper.jsonExtractString("textCorrect", level));
								qDescription.setAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left));
								qDescription.setVisibility(View.VISIBLE);
							} else {
								// For the last question the correct text goes to the end screen,
								// and currentState becomes the end state whose fields
								// showEndScreen reads.
								winnerText += InfographicHelper.jsonExtractString("textCorrect", level);
								currentState = levelNext;
								playSound("DD_clickButton.m4a");
								if (questionBackground != null)
									questionBackground.recycle();
								showEndScreen();
							}
						} else {
							playSound("DD_fail.m4a");
							Animation slideOut = AnimationUtils.loadAnimation(activity, android.R.anim.slide_out_right);
							qDescription.setAnimation(slideOut);
							qDescription.setVisibility(View.INVISIBLE);
							rg.setVisibility(View.GONE);
							qDescription.setText(InfographicHelper.jsonExtractString("textFalse", level));
							qDescription.setAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left));
							qDescription.setVisibility(View.VISIBLE);
							hasAnswered = true;
						}
					}
				}
			}
		});

		setContentView(question);
	}
	
	// Stores how many of the three info points have been visited as flags INV_1..INV_3
	private void updatePoint() {
		// For example, infosVisited 2 stores INV_1 and INV_2 as true and INV_3 as false. Any count
		// of 3 or more sets all three, since cards keep counting past the threshold.
		if (infosVisited == 0) {
			PrefHandler.storeBoolean(this, "INV_1", false);
			PrefHandler.storeBoolean(this, "INV_2", false);
			PrefHandler.storeBoolean(this, "INV_3", false);
		} else if (infosVisited == 1) {
			PrefHandler.storeBoolean(this, "INV_1", true);
			PrefHandler.storeBoolean(this, "INV_2", false);
			PrefHandler.storeBoolean(this, "INV_3", false);
		} else if (infosVisited == 2) {
			PrefHandler.storeBoolean(this, "INV_1", true);
			PrefHandler.storeBoolean(this, "INV_2", true);
			PrefHandler.storeBoolean(this, "INV_3", false);
		} else {
			PrefHandler.storeBoolean(this, "INV_1", true);
			PrefHandler.storeBoolean(this, "INV_2", true);
			PrefHandler.storeBoolean(this, "INV_3", true);
		}
	}

	@Override
	protected void playInitSound() {
		playSound("DD_startpunkt.m4a");
	}

	@Override
	protected void startGame() {
		// step() runs on every call; the first call shows the start state's welcome screen, and
		// the second enters the game with the clock allowed to run.
		step();
		if (hasShownInfo) {
			shouldStartClock = true;
			inStartMode  = false;
			playSound("DD_tidenBegynder.m4a");
			showMainScreen(null, 0L);
		} else {
			hasShownInfo = true;
			setContentView(R.layout.game_welcome);
			String title = "";
			String description = "";
			String bgImg = "";
			// Without a start state the game reports an error and finishes, and the texts stay
			// empty.
			if (currentState != null) {
				 title = InfographicHelper.jsonExtractString("title", currentState);
				 description = InfographicHelper.jsonExtractString("text", currentState);
				 bgImg = InfographicHelper.jsonExtractString("img", currentState);
			} else {
				EasyTracker.getTracker().trackEvent("Game", "DinoGame", "GameError", 0);
				ToastHandler.showToast(this, R.string.game_error);
				finish();
			}
			// The previous welcome or card image is released before the field is overwritten.
			if (bm != null)
				bm.recycle();
			bm = InfographicHelper.getBitmapFromAsset(this, bgImg);
			if (bm != null) {
				((ImageView) findViewById(R.id.game_welcome_bgImg)).setImageBitmap(bm);
			}
			((TextView) findViewById(R.id.game_welcome_title)).setText(title);
			TextView text = (TextView) findViewById(R.id.game_welcome_text);
			text.setText(description);
			((Button) findViewById(R.id.game_startButton)).setText(getString(R.string.game_ok_button));

		}
	}

	
}
