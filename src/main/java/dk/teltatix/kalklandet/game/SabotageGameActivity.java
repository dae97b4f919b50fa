/*
 * Runs a location-based sabotage game: the player walks to map points, answers a question card at
 * each, and wins after three correct sabotages or loses after three counted mistakes or when time
 * runs out. handleNextStatement is the single dispatcher for every confirm click and switches on
 * the inherited state field (START, MAIN, MISSION, NO_LOCATION, END). updateCurrentState matches
 * currentPosition against the JSON game structure to pick the card to show. A chain of boolean
 * flags (shouldTranslate, hasTranslated, shouldShowTargets, shouldStartClock) steps the first
 * mission briefing through its screens in a fixed order. Most screens load one background into the
 * shared field bm, and some paths recycle it before replacing the view.
 */
package dk.teltatix.kalklandet.game;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;

import dk.teltatix.kalklandet.Const;
import dk.teltatix.kalklandet.InfographicHelper;
import dk.teltatix.kalklandet.PrefHandler;
import dk.teltatix.kalklandet.R;
import dk.teltatix.kalklandet.ToastHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SabotageGameActivity extends SuperGameActivity {

	// the current point count
	private int points = 0;
	
	// a list of points that are sabotaged
	private List<PointF> sabotagedPois = new ArrayList<PointF>();
	
	// list of error messages
	private int[] errorMessages = new int[]{R.string.game_sabotage_error1,
											R.string.game_sabotage_error2,
											R.string.game_sabotage_error3};
	
	// variable containing the progress of the errors. This is used to get the correct text from the error message list
	private int errors = 0;
	
	// the needed amount of points to complete the game
	private final int POINT_LIMIT = 3;
	
	// no location, used when updating state
	private static final int NO_LOCATION = 10;	

	// bitmap id to manage 
	private Bitmap bm;
	
	// keep track of whether the start screen has been shown or not
	private boolean hasShownStartScreen = false;
	
	// init values for translation
	private boolean shouldTranslate = true;
	/**
	 * Set true by translateText once the translated text starts typing; the next MISSION click
	 * sees it, clears it and redraws the briefing, which then skips typing because shouldTranslate
	 * is already false.
	 */
	private boolean hasTranslated = false;
	
	// should the targets be shown
	private boolean shouldShowTargets = true;
	
	/**
	 * Holds the card last built by showMissionScreen or handleNoLocation; showTargets writes its
	 * texts into this view and only prints an error if it is still null. showEndScreen uses a
	 * local of the same name, so it does not update this field.
	 */
	private View information;
	
	// used to display time warnings
	private AlertDialog dialog = null;

	/**
	 * Lets startGame run as two passes: the first fills the welcome card and sets this flag, the
	 * second moves on to the map.
	 */
	private boolean hasShownInfo = false;
	
	// the typer
	private TypeWriterFunctionality typer;
	
	// used to determines if the change text should be shown immediately or waited for an "enter"
	private boolean hasShownText;
	
	
	/**
	 * Configures the game before the JSON loads: marker drawables, a 1,200,000 ms limit, a clock
	 * held back until the briefing ends, the map asset and its corner points. It returns the raw
	 * resource holding the game JSON, and each call also sends a start event to analytics.
	 */
	@Override
	protected int getGameInputResource() {
		EasyTracker.getTracker().trackEvent("Game", "SabotageGame", "start", 0);
		poiDrawable = R.drawable.spoergsmaalstegn;
		startDrawable = R.drawable.spoergsmaalstegn;
		levelDrawable = R.drawable.kuffert;
		endDrawable = R.drawable.spoergsmaalstegn;
		timeLimit = 1000*20*60; // 20 minutes
		showTime = true;
		// The MISSION branch plays the start sound only while this is false and then sets it true,
		// so the sound plays once per game.
		shouldStartClock = false;
		
		mapDrawable = "sabotage/teltatix_sabotage.jpg";
		
		mapUpperLeft = new Point(55265130,12408860);
		mapLowerRight = new Point(55262860,12413250);
		
		return R.raw.sabotage;
	}
	
	/**
	 * Builds the targets card from the "targets" object in gameStructure: images from entries 0, 1
	 * and 2 of its array, plus its title, text and background. The positive button asks to exit;
	 * the negative button frees the background and returns to the map.
	 */
	@Override
	protected void showInfoDialog() {
		hideMap();
		
		// Cleared while a card covers the map; the already-sabotaged branch of handleNextStatement
		// sets it back to true for the case where the map stays visible.
		shouldLocationNotify = false;
		
		
		LayoutInflater infl = getLayoutInflater();
		View info = infl.inflate(R.layout.game_sabotage_targets, null);
		
		JSONObject targetObj = InfographicHelper.jsonExtractObject("targets", gameStructure);
		String title = InfographicHelper.jsonExtractString("title", targetObj);
		String text = InfographicHelper.jsonExtractString("text", targetObj);
		JSONArray targetImages = InfographicHelper.jsonExtractArray("targets", targetObj);

		// set images for the targets
		ImageView img1 = (ImageView)info.findViewById(R.id.game_sabotage_air1);
		String src1 = InfographicHelper.jsonExtractString(0, targetImages);
		img1.setImageBitmap(InfographicHelper.getBitmapFromAsset(this, src1));
		img1.setVisibility(View.VISIBLE);

		ImageView img2 = (ImageView)info.findViewById(R.id.game_sabotage_air2);
		String src2 = InfographicHelper.jsonExtractString(1, targetImages);
		img2.setImageBitmap(InfographicHelper.getBitmapFromAsset(this, src2));
		img2.setVisibility(View.VISIBLE);

		ImageView img3 = (ImageView)info.findViewById(R.id.game_sabotage_air3);
		String src3 = InfographicHelper.jsonExtractString(2, targetImages);
		img3.setImageBitmap(InfographicHelper.getBitmapFromAsset(this, src3));
		img3.setVisibility(View.VISIBLE);

		
		// set the text fields
		TextView tv = (TextView)info.findViewById(R.id.game_sabotage_text);
		tv.setText(text);
		
		TextView titleTv = (TextView)info.findViewById(R.id.game_sabotage_title);
		titleTv.setText(title);
		
		// set image icon
		ImageView img = (ImageView)info.findViewById(R.id.game_sabotage_bg);
		String bgImg = InfographicHelper.jsonExtractString("img", targetObj);
		// Kept in the field, not a local, so the negative button listener can recycle it later.
		bm = InfographicHelper.getBitmapFromAsset(this, bgImg);
		if (bm != null) {
			img.setImageBitmap(bm);
		}
		
		// show positive button
		Button positiveButton = (Button)info.findViewById(R.id.game_info_positive);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showExitDialog();
			}
		});
		
		// show go-back info card button
		Button negativeButton = (Button)info.findViewById(R.id.game_info_negative);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The bitmap is recycled before the map is shown and the reference is nulled, so
				// later null checks skip it instead of touching a recycled bitmap.
				if (bm != null) {
					bm.recycle();
				}
				bm = null;
				
				showMainScreen(null, 0);
			}
		});
		
		setContentView(info);
	}
	
	/**
	 * Finds the node for the player's position. It first scans the current state's children and
	 * returns the one whose position equals currentPosition. Failing that, it returns the node
	 * named by getNext, but only if the player stands on the current state's own position, else
	 * null. Example: a level with children at A, B and C and the player at B returns child B; at
	 * the level's point it returns the next node; anywhere else it returns null. It also
	 * overwrites the inherited children field.
	 */
	private JSONObject updateCurrentState() {
	
		// try to get the children
		children = InfographicHelper.jsonExtractArray("children", currentState);
		
		JSONObject nextState;
		// if we have children, loop through them
		if (children != null) {
			for (int i = 0; i < children.length(); i++) {
				nextState = InfographicHelper.jsonExtractObject(children, i);
	
				// currentPosition is dereferenced here, so it must be non-null whenever this
				// method is called.
				if (currentPosition.equals(getPosition(nextState).x, getPosition(nextState).y)) {
					
					// return the correct object
					return nextState;
				}
			}		
		}
		
		// The next node is looked up by key in gameStructure before the position check, and is
		// discarded if that check fails.
		nextState = InfographicHelper.jsonExtractObject(getNext(currentState), gameStructure);

		
		
		// only move on if the player is at the current state's position
		if (currentPosition.equals(getPosition(currentState).x, getPosition(currentState).y)) {
			return nextState;
		}

		return null;
	}
	
	/**
	 * Shows a nothing-to-sabotage card and stops the clock. Setting state to NO_LOCATION makes the
	 * next confirm click take the NO_LOCATION case, which returns to the map.
	 */
	protected void handleNoLocation () {
		playSound("S_intetAtSabotere.m4a");
		// With no position, the MAIN branch of handleNextStatement skips its lookup until a new
		// position arrives.
		currentPosition = null;
		hideMap();
		stopClock();
		state = NO_LOCATION;

		information = getLayoutInflater().inflate(R.layout.game_sabotage_information_card, null);
		
		TextView tv = (TextView) information.findViewById(R.id.game_information_text);
		tv.setTextColor(Color.BLACK);
		tv.setText(getString(R.string.game_sabotage_nothing_text));

		TextView title = (TextView) information.findViewById(R.id.game_information_title);
		title.setTextColor(Color.BLACK);
		title.setText(getString(R.string.game_sabotage_nothing_title));

		// set image icon
		ImageView img = (ImageView)information.findViewById(R.id.game_information_bg);
		bm = InfographicHelper.getBitmapFromAsset(this, "sabotage/sabotage_bg.jpg");
		if (bm != null) {
			img.setImageBitmap(bm);
		}


		// Only the label is set here; the layout's ok button gets no listener in this method.
		Button positiveButton = (Button)information.findViewById(R.id.game_info_ok);

		positiveButton.setText(getString(R.string.game_ok_button));
		
		setContentView(information);
	}
	
	/**
	 * Rebuilds the map markers. If the current state has children, each child position for which
	 * isPointInVisited is false becomes a POI marker; otherwise one level marker sits at the
	 * state's own position. Example: three children with one visited gives two markers.
	 */
	@Override
	protected void updateActiveLocations() {
		activeLocations.clear();
		
		children = InfographicHelper.jsonExtractArray("children", currentState);
		
		if (children != null) {
			for (int i = 0; i < children.length(); i++) {
				
				JSONObject obj = InfographicHelper.jsonExtractObject(children, i);
				
				// get current pos
				PointF pos = getPosition(obj);
				
				if (!isPointInVisited(pos)) {
					activeLocations.add(new POI(pos, Const.GAME_POI_TYPE));
				}
			}
		} else {
			POI poi = new POI(getPosition(currentState), Const.GAME_LEVEL_TYPE);
			activeLocations.add(poi);
		}
	}
	
	@Override
	protected void handleNextStatement() {
		JSONObject nextState;
		switch(state) {
		case START: // main screen
			// hasShownStartScreen is only set by startGame's second pass, so until then every
			// START click shows the welcome screen again.
			if (!hasShownStartScreen) {
				showWelcomeScreen();
				break;
			}
			
			// In START only a "level" result matters: reaching the level's point advances
			// currentState and opens its briefing. A "poi" result is ignored here.
			nextState = updateCurrentState();
			// get type of next state
			String type = getType(nextState);
			// A null type ends the click without changing state, for example when the player is on
			// neither a child's point nor the level's point.
			if (type == null) {
				System.out.println("Type is null!: " + nextState);
				break;
			}
			
			// check if it's a level
			if (type.equals("level")) {
				// currentState is re-read through getNext, not set to nextState, so the advance
				// always follows the current state's next link.
				currentState = InfographicHelper.jsonExtractObject(getNext(currentState), gameStructure);
				showMissionScreen();
			}
			
			break;
		case MAIN: // poi	
			// check if the user is on a point
			if (currentPosition != null) {
				nextState = updateCurrentState();
				
				// get type of next state
				type = getType(nextState);
				if (type == null) {
					System.out.println("Type is null!: " + nextState);
					break;
				}
				
				// check if we've encountered a poi
				if (type.equals("poi")) {
					// check if this POI has already been sabotaged
					if (!sabotagedPois.contains(getPosition(nextState))) {
						showQuestion(nextState);
					} else {
						ToastHandler.showToastString(this, getString(R.string.game_sabotage_already_sabotaged));
						// still on the map, so the fixes must reach latestPosition again
						shouldLocationNotify = true;
					}
				} else if (type.equals("level")) {
					// Reaching the level point while playing moves on to the next level and opens
					// its briefing, which stops the clock.
					currentState = InfographicHelper.jsonExtractObject(getNext(currentState), gameStructure);
					showMissionScreen();
				}
			}
			
			break;
		// The first briefing takes four clicks in this order: typing of the translated text, the
		// plain description shown again with the continue label, the targets, then the start of
		// the clock and the map. Both shouldTranslate and shouldShowTargets stay false afterwards,
		// so every later level needs only one click to reach the map.
		case MISSION: // Level
			if (shouldTranslate) {
				translateText();
			} else if (hasTranslated) {
				hasTranslated = false;
				stopSound();
				step();
				showMissionScreen();
			} else if (shouldShowTargets) {
				showTargets();
			} else {
				// Frees the briefing background before switching to the map view.
				if (bm != null) {
					bm.recycle();
				}
				
				if (!shouldStartClock) {
					playSound("S_tidenBegynder.m4a");
				}
				shouldStartClock = true;
				step();
				showMainScreen(null, 0);
			}
			break;
			
		// The click on the no-location card simply returns to the map.
		case NO_LOCATION:
			showMainScreen(null, 0);
			break;
			
		// Logs completion to analytics, then leaves the game.
		case END: // end reached
			EasyTracker.getTracker().trackEvent("Game", "SabotageGame", "Completed", 0);
			exit();
			break;
			
		default:
		}
	}
	
	/**
	 * Uses currentState's title, text and image, so the caller must first point currentState at
	 * the node whose texts should appear. The elapsed totalCount is appended to the text through
	 * parseTime. Setting state to END sends the next confirm click to the END case, which exits.
	 */
	private void showEndScreen() {
		playSound("S_vundetSpil.m4a");
		state = END;
		String title = InfographicHelper.jsonExtractString("title", currentState);
		String text = InfographicHelper.jsonExtractString("text", currentState) + "\n" + "Tid: "+InfographicHelper.parseTime(totalCount);
		String imgAsset = InfographicHelper.jsonExtractString("img", currentState);

		hideMap();
		stopClock();
		View information = getLayoutInflater().inflate(R.layout.game_sabotage_end_card, null);

		TextView tv = (TextView) information.findViewById(R.id.game_information_title);
		tv.setText(title);
		tv = (TextView) information.findViewById(R.id.game_information_text);
		tv.setText(text);
		
		Button positiveButton = (Button)information.findViewById(R.id.game_info_ok);
		positiveButton.setText("Afslut");
		
		// display background
		ImageView img = (ImageView)information.findViewById(R.id.game_information_bg);
		bm = InfographicHelper.getBitmapFromAsset(this, imgAsset);
		if (bm != null) {
			img.setImageBitmap(bm);
		}
		
		setContentView(information);
	}

	/**
	 * Stops the typer started by showMissionScreen so the two do not write to the same view, then
	 * types translatedText at 60 ms per character. Example: a 120-character text is posted once at
	 * 0 ms and 119 more times at 60 ms, so it finishes after about 7 seconds.
	 */
	private void translateText() {
		if (typer != null) {
			typer.stopRunning();
		}
				
		shouldTranslate = false;
		
		// Looked up on the activity, so the briefing card set by showMissionScreen must be the
		// current content view.
		Button positiveButton = (Button)findViewById(R.id.game_info_ok);
		positiveButton.setText("OK");
		
		// show the translated title and type out the translated text
		String translatedTitle = InfographicHelper.jsonExtractString("translatedTitle", currentState);
		String translatedText = InfographicHelper.jsonExtractString("translatedText", currentState);
		
		TextView tv = (TextView)findViewById(R.id.game_information_title);
		tv.setText(translatedTitle);
		
		TextView descriptionTV = (TextView)findViewById(R.id.game_information_text);	
		typer = new TypeWriterFunctionality(descriptionTV, translatedText, 60);
		hasTranslated = true;
	}
	
	/**
	 * Fills the briefing card with the "targets" data: its three images are found through the
	 * activity view and its title and text through the information field. Both lookups reach the
	 * same card only while that card is the content view.
	 */
	private void showTargets() {
		step();
		shouldShowTargets = false;
		
		if (information == null) {
			System.err.println("No view to handle targets");
		} else {
			JSONObject targetObj = InfographicHelper.jsonExtractObject("targets", gameStructure);
			String title = InfographicHelper.jsonExtractString("title", targetObj);
			String text = InfographicHelper.jsonExtractString("text", targetObj);
			JSONArray targetImages = InfographicHelper.jsonExtractArray("targets", targetObj);

			// set images for the targets
			ImageView img1 = (ImageView)findViewById(R.id.game_sabotage_air1);
			String src1 = InfographicHelper.jsonExtractString(0, targetImages);
			img1.setImageBitmap(InfographicHelper.getBitmapFromAsset(this, src1));
			img1.setVisibility(View.VISIBLE);

			ImageView img2 = (ImageView)findViewById(R.id.game_sabotage_air2);
			String src2 = InfographicHelper.jsonExtractString(1, targetImages);
			img2.setImageBitmap(InfographicHelper.getBitmapFromAsset(this, src2));
			img2.setVisibility(View.VISIBLE);

			ImageView img3 = (ImageView)findViewById(R.id.game_sabotage_air3);
			String src3 = InfographicHelper.jsonExtractString(2, targetImages);
			img3.setImageBitmap(InfographicHelper.getBitmapFromAsset(this, src3));
			img3.setVisibility(View.VISIBLE);

			
			// set the text fields
			TextView tv = (TextView)information.findViewById(R.id.game_information_text);
			tv.setText(text);
			
			TextView titleTv = (TextView)information.findViewById(R.id.game_information_title);
			titleTv.setText(title);
		}
	}
	
	/**
	 * Draws the briefing for currentState and sets state to MISSION. Before translation the
	 * description is typed at 80 ms per character along with the briefing sound; after translation
	 * it is set at once. The button label follows the flags: one label before translation, another
	 * while targets are pending, and the layout default after that.
	 */
	private void showMissionScreen() {
		hideMap();
		stopClock();
		state = MISSION;
		
		information = getLayoutInflater().inflate(R.layout.game_sabotage_information_card, null);
		
		TextView tv = (TextView) information.findViewById(R.id.game_information_text);
		tv.setTextColor(Color.BLACK);
		String description = InfographicHelper.jsonExtractString("text", currentState);
		
		if (shouldTranslate) {
			typer = new TypeWriterFunctionality(tv, description, 80);
			stopSound();
			playSound("S_polskBriefing.m4a");
		} else {
			tv.setText(description);
		}

		TextView title = (TextView) information.findViewById(R.id.game_information_title);
		title.setTextColor(Color.BLACK);
		title.setText(InfographicHelper.jsonExtractString("title", currentState));
		
		String imgAsset = InfographicHelper.jsonExtractString("img", currentState);

		
		// display background
		ImageView img = (ImageView)information.findViewById(R.id.game_information_bg);
		bm = InfographicHelper.getBitmapFromAsset(this, imgAsset);
		if (bm != null) {
			img.setImageBitmap(bm);
		}
		

		Button positiveButton = (Button)information.findViewById(R.id.game_info_ok);
		if (shouldTranslate) {
			positiveButton.setText("Oversæt");
		} else if (shouldShowTargets) {
			positiveButton.setText("Fortsæt");
		}
		setContentView(information);
		
		// The click sound plays only when the briefing sound is not started, so the two do not
		// play together.
		if (!shouldTranslate) {
			playSound("S_clickButton.m4a");
		}
	}
	
	/**
	 * Runs on the second click of a correct answer; givePoint has already counted it on the first
	 * click. When points reaches POINT_LIMIT (3), a following node of type "end" becomes
	 * currentState so the end card shows its texts; otherwise the end card shows the current
	 * level's texts. Below the limit it returns to the map.
	 */
	private void handleCorrectAnswer () {
		// check if it was the last one
		if (points == POINT_LIMIT) {
			// show end screen
			JSONObject levelNext = InfographicHelper.jsonExtractObject(getNext(currentState), gameStructure);
			
			// use the end level if there is one
			if ("end".equals(getType(levelNext))) {
				currentState = levelNext;
				showEndScreen();
			} else {
				showEndScreen();
			}
			
		} else {
			// show main screen
			showMainScreen(null, 0);
		}
	}
	
	/**
	 * errors only grows once the player has at least one point, so wrong answers before the first
	 * correct one never count toward losing. Example: with 1 point and errors at 2, a third
	 * counted mistake raises errors to 3, equal to the message count, and shows the losing card.
	 */
	private void handleWrongAnswer(PointF p) {
		// advance the message error text
		if (points > 0) {
			errors++;
		}
		
		if (errors == errorMessages.length) {
			// got it wrong three times, GAME OVER!
			LayoutInflater infl = getLayoutInflater();
			View info = infl.inflate(R.layout.game_sabotage_question, null);

			TextView titleTV = (TextView)info.findViewById(R.id.game_sabotage_question_title);			
			TextView descriptionTV = (TextView)info.findViewById(R.id.game_sabotage_question_text);
			
			titleTV.setText(getString(R.string.game_sabotage_loose_title));
			
			// With zero points errors never grows, so this card only appears with at least one
			// point; exactly 1 takes the singular word and more take the plural.
			String installationWord = points == 1 ? " installation " : " installationer ";
			
			String looseMessage = getString(R.string.game_sabotage_loose_message)+"\n"
								 +"Du saboterede: "+points+installationWord
								 +"og forsøgte at sabotere "+errors+" forkerte installationer.";
			descriptionTV.setText(looseMessage);
			
			// set image icon
			ImageView img = (ImageView)info.findViewById(R.id.game_sabotage_question_bg);
			bm = InfographicHelper.getBitmapFromAsset(this, "sabotage/sabotage_fail.jpg");
			if (bm != null) {
				img.setImageBitmap(bm);
			}
			
			Button negative = (Button)info.findViewById(R.id.game_sabotage_negative);
			negative.setVisibility(View.GONE);
			
			Button positiveButton = (Button)info.findViewById(R.id.game_sabotage_positive);
			
			positiveButton.setText(getString(R.string.game_ok_button));
			positiveButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					exit();
				}
			});
			
			setContentView(info);
			
			playSound("S_forMangeForkerteSaboteringer.m4a");
			
		} else {
			// The wrongly chosen position is passed back to the map along with the 30 second
			// timeout, where every other return to the map passes null and 0.
			showMainScreen(p, Const.GAME_SABOTAGE_POI_TIMEOUT);
		}
		

	}
	
	/**
	 * Shows a question card whose positive button works in two steps, tracked by hasShownText. The
	 * first click reveals the verdict and feedback, and a correct answer is scored at once. The
	 * second click applies the outcome through handleCorrectAnswer or handleWrongAnswer. The
	 * negative button returns to the map with no outcome, and it is hidden once the verdict is
	 * shown.
	 */
	private void showQuestion(final JSONObject q) {
		// set the showText flag to false
		hasShownText = false;
		
		hideMap();
		stopClock();
		
		String title = InfographicHelper.jsonExtractString("title", q);
		final String description = InfographicHelper.jsonExtractString("text", q);
		// show "correct text" after clicking the true-button
		final String positiveText = InfographicHelper.jsonExtractString("positiveText", q);
		final boolean correct = InfographicHelper.jsonExtractBoolean("correct", q);
		final String imgAsset = InfographicHelper.jsonExtractString("img", q);
		
		// inflate the question card
		LayoutInflater infl = getLayoutInflater();
		final View question = infl.inflate(R.layout.game_sabotage_question, null);

		final TextView titleTV = (TextView)question.findViewById(R.id.game_sabotage_question_title);			
		final TextView descriptionTV = (TextView)question.findViewById(R.id.game_sabotage_question_text);
				
		titleTV.setText(title);
		descriptionTV.setText(description);
		
		// set image icon
		ImageView img = (ImageView)question.findViewById(R.id.game_sabotage_question_bg);
		bm = InfographicHelper.getBitmapFromAsset(this, imgAsset);
		if (bm != null) {
			img.setImageBitmap(bm);
		}
		
		// show positive button
		Button positiveButton = (Button)question.findViewById(R.id.game_sabotage_positive);
		// Inside the anonymous listener "this" is the listener, so this reference supplies the
		// Context for loadAnimation.
		final SabotageGameActivity activity = this;
		
		positiveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// if we haven't already shown the text, it is probably time to show it
				if (!hasShownText) {
					// set the text of the button
					((Button)question.findViewById(R.id.game_sabotage_positive)).setText("OK");
					((Button)question.findViewById(R.id.game_sabotage_negative)).setVisibility(View.GONE);
					
					if (!correct) {
						String errorMessage = positiveText;								
						// The sound chosen follows errors, which is 0, 1 or 2 here, because the
						// losing card appears as soon as errors reaches 3.
						if (errors == 0) {
							playSound("S_forkertSabotage1.m4a");
						}
						if (errors == 1) {
							playSound("S_forkertSabotage2.m4a");
						}
						if (errors == 2) {
							playSound("S_forkertSabotage3.m4a");
						}
						// Uses the same points > 0 condition that guards errors++ in
						// handleWrongAnswer, so the message index matches the mistake being
						// counted, 0 to 2.
						if (points > 0) {
							errorMessage += "\n\n" +(getString(errorMessages[errors]));
						}
						titleTV.setText("Forkert");
						
						// The text is hidden, replaced and shown again with a slide-in animation,
						// so the feedback slides over the question text.
						descriptionTV.setVisibility(View.INVISIBLE);
						
						descriptionTV.setText(errorMessage);
						descriptionTV.setAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left));
						descriptionTV.setVisibility(View.VISIBLE);
						hasShownText = true;
					} else {
						playSound("S_saboterJA.m4a");
						playSound("S_korrektSabotage.m4a");
						// Scoring on the reveal click means points already includes this answer
						// when handleCorrectAnswer compares it with the limit.
						givePoint();
						
						// notify correctness
						titleTV.setText("Korrekt");
						
						descriptionTV.setVisibility(View.INVISIBLE);
						
						descriptionTV.setText(positiveText);
						descriptionTV.setAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left));
						descriptionTV.setVisibility(View.VISIBLE);
						hasShownText = true;
					}				
				} else {
					// action
					if (correct) {
						// The position is recorded only on the confirm click, which is what the
						// already-sabotaged check in handleNextStatement relies on.
						sabotagedPois.add(getPosition(q));
						handleCorrectAnswer();
					} else {
						handleWrongAnswer(getPosition(q));
					}
				}
			}
		});
		
		// show negative button
		Button negativeButton = (Button)question.findViewById(R.id.game_sabotage_negative);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMainScreen(null, 0);
			}
		});
		
		
		setContentView(question);
	}
	
	/**
	 * Any open warning is dismissed first so warnings do not stack. Past the limit it shows a
	 * game-over card whose only button exits; otherwise it shows the remaining time. Example:
	 * timeLimit 1,200,000 and totalCount 900,000 passes 300,000 to parseTime.
	 */
	protected void showTimeWarning() {
		if (dialog != null && dialog.isShowing()) {
        	dialog.dismiss();
        }
		
		if (totalCount > timeLimit) {
			playSound("S_tidenRunsOut.m4a");
			stopClock();
			
			// it's game over
			LayoutInflater infl = getLayoutInflater();
			View info = infl.inflate(R.layout.game_sabotage_question, null);

			TextView titleTV = (TextView)info.findViewById(R.id.game_sabotage_question_title);			
			TextView descriptionTV = (TextView)info.findViewById(R.id.game_sabotage_question_text);
			
			titleTV.setText(getString(R.string.game_sabotage_loose_title));
			descriptionTV.setText(getString(R.string.game_sabotage_timeout_message));
			
			// set image icon
			ImageView img = (ImageView)info.findViewById(R.id.game_sabotage_question_bg);
			bm = InfographicHelper.getBitmapFromAsset(this, "sabotage/sabotage_fail.jpg");
			if (bm != null) {
				img.setImageBitmap(bm);
			}
			
			Button negative = (Button)info.findViewById(R.id.game_sabotage_negative);
			negative.setVisibility(View.GONE);
			
			Button positiveButton = (Button)info.findViewById(R.id.game_sabotage_positive);
			
			positiveButton.setText(getString(R.string.game_ok_button));
			positiveButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					exit();
				}
			});
			
			setContentView(info);
			

		} else {
			playSound("S_tidenRunsOut.m4a");
			// Stored in the field so the next warning can dismiss this one.
			dialog = new AlertDialog.Builder(this)
	        .setTitle("Skynd dig!")
	        .setMessage("Du har nu kun: "+InfographicHelper.parseTime((int) (timeLimit-totalCount))+" tilbage!")
	        .setPositiveButton("OK", null)
	        .create();
	
	        dialog.show();
		}
	}
	
	/**
	 * Adds a point and sets the first of INV_1, INV_2 or INV_3 that is still false. These
	 * preferences outlive the game, so with INV_1 already set from an earlier run, INV_2 is set;
	 * once all three are set, nothing further is stored.
	 */
	private void givePoint () {
		points++;
		// store the progress
		
		// award the first inventory item that has not been unlocked yet
		if (!PrefHandler.getBoolean(this, "INV_1")) {
			PrefHandler.storeBoolean(this, "INV_1", true);
		} else if (!PrefHandler.getBoolean(this, "INV_2")) {
			PrefHandler.storeBoolean(this, "INV_2", true);
		} else if (!PrefHandler.getBoolean(this, "INV_3")) {
			PrefHandler.storeBoolean(this, "INV_3", true);
		}
	}
	
	@Override
	protected void playInitSound() {
		playSound("S_internationale.m4a");
	}
	
	/**
	 * Called twice. The first call fills the welcome views from currentState after step() and sets
	 * hasShownInfo. The second marks the start screen shown and opens the map in START state. If
	 * currentState is null, the player sees an error toast, the error goes to analytics and
	 * finish() is called, while the rest of the method still runs with empty strings.
	 */
	@Override
	protected void startGame() {
		if (hasShownInfo) {
			hasShownStartScreen = true;
			step();
			showMainScreen(null, 0);
			// START is assigned after showMainScreen, so it is the state in force when the next
			// click reaches handleNextStatement.
			state = START;
		} else {
			hasShownInfo = true;
			step();
			
			String title = "";
			String description = "";
			String bgImg = "";
			if (currentState != null) {
				title = InfographicHelper.jsonExtractString("title", currentState);
				description = InfographicHelper.jsonExtractString("text", currentState);
				bgImg = InfographicHelper.jsonExtractString("img", currentState);
			} else {
				ToastHandler.showToast(this, R.string.game_error);
				EasyTracker.getTracker().trackEvent("Game", "SabotageGame", "GameError", 0);
				finish();
			}
			
			// The previous background is recycled before a new one takes its place in bm.
			if (bm != null) {
				bm.recycle();
			}
			bm = InfographicHelper.getBitmapFromAsset(this, bgImg);
			if (bm != null) {
				((ImageView)findViewById(R.id.game_welcome_bgImg)).setImageBitmap(bm);
			}
						
			((TextView)findViewById(R.id.game_welcome_title)).setText(title);
			
			// The welcome title, text and button label are only set on this first pass; the second
			// pass leaves them unchanged.
			TextView text = ((TextView)findViewById(R.id.game_welcome_text));
			text.setText(description);
			
			((Button)findViewById(R.id.game_startButton)).setText(getString(R.string.game_ok_button));
			
		}
	}	
}
