/*
 * Runs a walking game on a map where the player visits stone locations, and each visit opens a
 * question card that can add a point, remove one or leave the count alone. Once three points are
 * held, the current level location also appears on the map. Reaching that location leads through
 * the mission screens to a timed end splash and a final card. A JSON game structure drives the
 * flow: currentState names its next state and lists children whose positions become map POIs.
 * handleNextStatement switches on the shared state field (START, MAIN, MISSION) to choose which
 * screen follows. Points are kept in infosVisited and mirrored into the stored flags INV_1 to
 * INV_3.
 */
package dk.teltatix.kalklandet.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;

import dk.teltatix.kalklandet.Const;
import dk.teltatix.kalklandet.InfographicHelper;
import dk.teltatix.kalklandet.PrefHandler;
import dk.teltatix.kalklandet.R;
import dk.teltatix.kalklandet.ToastHandler;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class FishGameActivity extends SuperGameActivity {
	
	/**
	 * Set the first time the fish-clay dialog appears while the point count is at or above the
	 * threshold. It is cleared when the count drops below the threshold, so the sound and dialog
	 * play again when the threshold is reached once more.
	 */
	boolean hasShownFishClay = false;
	
	/**
	 * Points earned from question cards. This count gates the level POI in updateActiveLocations,
	 * and removePoint never lets it go below zero.
	 */
	private int infosVisited = 0;
	/**
	 * Picture currently shown on a question card. It is recycled before each replacement and when
	 * the card is left through a button.
	 */
	private Bitmap bm;
	/**
	 * Background of the welcome, warning and information screens. It is recycled before a new one
	 * is loaded and when a MISSION step is handled.
	 */
	private Bitmap background;
	
	/**
	 * Position in the current question's "img" array of the picture on screen; showQuestion resets
	 * it to 0.
	 */
	private int imagesIndex;
	/**
	 * Becomes true once the answer text has replaced the description. From then on, the positive
	 * button awards the point and returns to the map instead of stepping through images.
	 */
	private boolean hasShownPositiveText;
	
	/**
	 * The first showMissionScreen call shows the warning layout. Later MISSION steps advance
	 * currentState and return to the map.
	 */
	private boolean hasShownWarning = false;
	/**
	 * False until the first startGame call, which shows the welcome screen; every later call goes
	 * straight to the mission screen.
	 */
	private boolean hasShownInfo = false;
	
	private static final int infosThreshold = 3;
	
	@Override
	protected int getGameInputResource() {
		EasyTracker.getTracker().trackEvent("Game", "FishGame", "start", 0);
		showTime = true;
		poiDrawable = R.drawable.sten;
		startDrawable = R.drawable.sten;
		levelDrawable = R.drawable.fiskeler_2;
		endDrawable = R.drawable.fiskeler_2;
		mapDrawable = "fiskeleret/hoejerup_fiskeleret.jpg";
		mapUpperLeft = new Point(55280900, 12445600);
		mapLowerRight = new Point(55278140, 12447210);
		shouldStartClock = false;
		return R.raw.fiskeleret;
	}
	
	@Override
	protected void showInfoDialog() {
		shouldLocationNotify = false;
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.game_info_title))
		.setMessage(getString(R.string.game_fish_info_message))
		.setPositiveButton(getString(R.string.game_info_positive), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showExitDialog();
			}
		}).setNegativeButton(getString(R.string.game_info_negative), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				shouldLocationNotify = true;				
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				shouldLocationNotify = true;
			}
		}).create().show();
	}
	
    /**
     * When the player stands at currentState's position, this returns the state named by
     * currentState's next entry. Otherwise it returns the first child whose position equals the
     * current position, or null if none matches. Off the current state's position, it also
     * refreshes the children field that shuffleNextState draws from.
     */
    private JSONObject updateCurrentState() {
        JSONObject nextState = InfographicHelper.jsonExtractObject(getNext(currentState), gameStructure);
        if (!currentPosition.equals(getPosition(currentState).x, getPosition(currentState).y)) {
                children = InfographicHelper.jsonExtractArray("children", currentState);
                if (children != null) {
                        for (int i = 0; i < children.length(); i++) {
                                JSONObject obj = InfographicHelper.jsonExtractObject(children, i);
                                if (currentPosition.equals(getPosition(obj).x, getPosition(obj).y)) {
                                        nextState = obj;
                                        return nextState;
                                }
                        }
                }
                // not at the current state nor at any of its children
                nextState = null;
        }
        return nextState;
    }
    
    @Override
    protected void updateActiveLocations() {
    	// The list is rebuilt from scratch on each call, so POIs from earlier states disappear.
    	activeLocations.clear();
    	// With the default threshold, a third point makes the current state's location appear as a
    	// level POI, and losing one hides it again on the next rebuild.
    	if (infosVisited >= infosThreshold) {
    		activeLocations.add(new POI(getPosition(currentState), Const.GAME_LEVEL_TYPE));
    		if (!hasShownFishClay) {
    			playSound("JPF_fiskelerOnMap.m4a");
    			hasShownFishClay = true;
    			new AlertDialog.Builder(this)
    			.setPositiveButton("OK", null)
    			.setTitle("Fiskeleret er synligt!")
    			.setMessage(getString(R.string.game_fish_clay_available_message))
    			.create().show();
    		}
    	} else {
    		if (hasShownFishClay) {
    			hasShownFishClay = false;
    		}
    	}
    	
		// Children already visited are left off the map. A start state with no children shows its
		// own location so the player has somewhere to go.
		children = InfographicHelper.jsonExtractArray("children", currentState);
		if (children != null) {
			for (int i = 0; i < children.length(); i++) {
				JSONObject obj = InfographicHelper.jsonExtractObject(children, i);
				PointF pos = getPosition(obj);
				if (!isPointInVisited(pos)) {
					activeLocations.add(new POI(pos, Const.GAME_POI_TYPE));
				}
			}
		} else {
			if (getType(currentState).equals("start")) {
				activeLocations.add(new POI(getPosition(currentState), Const.GAME_LEVEL_TYPE));
			}
		}
		
		System.out.println("Active location count: " + activeLocations.size() + " visited location count: " + visitedLocations.size());
    }
    
    @Override
	protected void handleNextStatement() {
		// Dispatches on the screen flow: START shows the welcome screen, MAIN resolves the
		// player's position into a level, end or question screen, and MISSION moves past the
		// warning or information screen.
		switch (state) {
			case START:
				showWelcomeScreen();
				
				break;
			case MAIN:
				// Nothing happens in MAIN until a location fix has been received.
				if (currentPosition != null) {
					JSONObject nextState = updateCurrentState();
					String type = getType(nextState);
					if (type.equals("level")) {
						currentState = nextState;
						showMissionScreen(currentState);
					}
					else if (type.equals("end")) {
						currentState = nextState;
						showEndScreen();
					}
					else {
						// The card's content is drawn at random from all children, so it need not
						// be the child at this position. The matched child's position is what
						// showMainScreen gets when the card closes.
						showQuestion(shuffleNextState(), getPosition(nextState));
					}
				}
				break;
			case MISSION:
				if (background != null) background.recycle();
				background = null;
				
				JSONObject nextState = InfographicHelper.jsonExtractObject(getNext(currentState), gameStructure);
				// After the warning has been seen, currentState advances to the next state and the
				// map returns with the intro sound. Before that, the mission screen for the next
				// state is shown.
				if (hasShownWarning) {
					currentState = nextState;
					playSound("JPF_introKort.m4a");
					showMainScreen(null, 0);
				} else {
					showMissionScreen(nextState);
				}
    			break;
			default:
				break;
			}
    	}
    
    private JSONObject shuffleNextState() {
    	// Relies on children having been filled by updateCurrentState or updateActiveLocations.
    	// While no point has been earned, it redraws any child with effect -1, up to 50 times. If
    	// every child has effect -1, the loop still ends and the last draw is returned.
    	Random r = new Random();
    	int index = r.nextInt(children.length());
    	JSONObject next = InfographicHelper.jsonExtractObject(children, index);
    	
    	// before any point is earned, avoid picking a child that takes a point away
    	int count = 0;
    	while (infosVisited == 0 && InfographicHelper.jsonExtractInteger("effect", next) == -1 && count < 50) {
    		index = r.nextInt(children.length());
    		next = InfographicHelper.jsonExtractObject(children, index);
    		count++;
    	}
    	return next;
    }
    
    Bitmap splash;
    
    private class SplashHandler extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(splashTime);
			} catch (InterruptedException e) {
			}
			return null;
		}
    	
		@Override
		protected void onPostExecute(Void result) {
			if (splash != null) splash.recycle();
        	showEndInfo();
		}
    	
    }
    
    /**
     * 4000 ms keeps the end splash on screen for about four seconds.
     */
    private final static long splashTime = 4000;
    
	private void showEndScreen() {
		playSound("JPF_slut.m4a");
		
		hideMap();
		stopClock();
		// Setting END takes the flow out of every branch handleNextStatement reacts to.
		state = END;
		
		setContentView(R.layout.game_fish_end_splash);
		ImageView img = (ImageView) findViewById(R.id.game_fish_end_splash_img);
		splash = InfographicHelper.getBitmapFromAsset(this, "fiskeleret/fiskeleret_1.jpg");
		img.setImageBitmap(splash);
		
		new SplashHandler().execute();
	}
   
    private void showEndInfo() {    	
    	String title = InfographicHelper.jsonExtractString("title", currentState);
    	String description = InfographicHelper.jsonExtractString("text", currentState);
    	
    	// Reuses the question layout for the final card, with white text. The negative button is
    	// made INVISIBLE rather than GONE, so it still takes up its space.
    	View question = getLayoutInflater().inflate(R.layout.game_fish_question_layout, null);
    	TextView titleTextView = (TextView) question.findViewById(R.id.question_title);
    	titleTextView.setTextColor(Color.WHITE);
    	titleTextView.setText(title);
    	
    	TextView text = (TextView) question.findViewById(R.id.question_description);
    	text.setTextColor(Color.WHITE);
    	text.setText(description);
    	
    	String imgAsset = InfographicHelper.jsonExtractString("img", currentState);
    	ImageView img = (ImageView) question.findViewById(R.id.game_fish_q_bg);
    	
        if (imgAsset != null) {
            Bitmap bm = InfographicHelper.getBitmapFromAsset(this, imgAsset);
            if (bm != null) {
                    img.setImageBitmap(bm);
            } else {
                    System.out.println("Image asset: " + imgAsset + " not found");
            }
        }
        
        Button positiveButton = (Button) question.findViewById(R.id.game_fish_positive);
        positiveButton.setText("Til Artikler");
        positiveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This is the only place a completed game is tracked, and only when the player
				// leaves from the final card.
				EasyTracker.getTracker().trackEvent("Game", "FishGame", "Completed", 0);
				exit();
			}
		});
        
        Button negativeButton = (Button) question.findViewById(R.id.game_fish_negative);
        negativeButton.setVisibility(View.INVISIBLE);
        
        setContentView(question);
    }
    
    @SuppressWarnings("deprecation")
	private void showMissionScreen(JSONObject mission) {
    	// The map and clock are stopped before any mission layout replaces the content.
    	hideMap();
    	stopClock();
    	
    	if (getType(mission).equals("end")) {
    		showEndScreen();
    	}
	    state = MISSION;
	    View information;
	    
	    // The first call always shows the warning with the given state's text, title and image,
	    // whatever that state is.
	    if (!hasShownWarning) {
	    	hasShownWarning = true;
	    	information = getLayoutInflater().inflate(R.layout.game_fish_warning, null);
	        TextView tv = (TextView) information.findViewById(R.id.game_information_text);
	        tv.setText(InfographicHelper.jsonExtractString("text", mission));
	        
	        TextView title = (TextView) information.findViewById(R.id.game_information_title);
	        title.setText(InfographicHelper.jsonExtractString("title", mission));
	        
	        String imgAsset = InfographicHelper.jsonExtractString("img", mission);
    		ImageView img = (ImageView) information.findViewById(R.id.game_information_bg);
    		if (background != null) background.recycle();
    		background = InfographicHelper.getBitmapFromAsset(this, imgAsset);
    		if (background != null) img.setImageBitmap(background);
    		setContentView(information);
	    } else {
		    // A mission whose next state is "end" gets the information card with the clay-opening
		    // sound; any other mission goes to the end splash.
		    if (getNext(mission).equals("end")) {
		    	playSound("JPF_fiskelerOpen.m4a");
		    	information = getLayoutInflater().inflate(R.layout.game_fish_information_card, null);
		        TextView tv = (TextView) information.findViewById(R.id.game_information_text);
		        tv.setText(InfographicHelper.jsonExtractString("text", mission));
		        String imgAsset = InfographicHelper.jsonExtractString("img", mission);
		        ImageView img = (ImageView) information.findViewById(R.id.game_information_bg);
		        if (background != null) background.recycle();
		        background = InfographicHelper.getBitmapFromAsset(this, imgAsset);
		        if (background != null) img.setImageBitmap(background);
		        setContentView(information);
		    } else {
		    	showEndScreen();
		    }
	    }
    }
    
    private void showQuestion(JSONObject q, final PointF position) {
    	// Resets the per-card image stepping and answer flags before building a new card.
    	playSound("JPF_open.m4a");
    	
    	hideMap();
        stopClock();
        imagesIndex = 0;
        hasShownPositiveText = false;
        String title = InfographicHelper.jsonExtractString("title", q);
        String description = InfographicHelper.jsonExtractString("text", q);
        final String positiveText = InfographicHelper.jsonExtractString("positiveText", q);
        final int point = InfographicHelper.jsonExtractInteger("effect", q);
        
        LayoutInflater infl = getLayoutInflater();
        
        final View question = infl.inflate(R.layout.game_fish_question_layout, null);
        
        TextView questionTitle = (TextView) question.findViewById(R.id.question_title);
        questionTitle.setText(title);
        
        final TextView text = (TextView) question.findViewById(R.id.question_description);
        
        final Button positiveButton = (Button) question.findViewById(R.id.game_fish_positive);
        final Button negativeButton = (Button) question.findViewById(R.id.game_fish_negative);
        final JSONArray images = InfographicHelper.jsonExtractArray("img", q);
        // Without an image array the layout's own picture is the only image, so the first tap
        // shows the answer.
        final int imageCount = (images != null) ? images.length() : 1;
        final ImageView img = (ImageView) question.findViewById(R.id.game_fish_q_bg);
        if (images != null && images.length() > 0) {
        	String imgAsset = InfographicHelper.jsonExtractString(0, images);
    		
    		bm = InfographicHelper.getBitmapFromAsset(this, imgAsset);
    		if (bm != null) {
    			img.setImageBitmap(bm);
    		} else {
    			System.out.println("Image asset: " + imgAsset + " not found");
    		}
        }

        final FishGameActivity activity = this;
        
        // With a negative effect, the answer text appears at once and the point is removed as soon
        // as the card opens; OK only returns to the map.
        if (point < 0) {
        		text.setText(positiveText);
        		positiveButton.setText("OK");
        		negativeButton.setVisibility(View.GONE);
        		removePoint();
        		playSound("JPF_tabtFossil.m4a");
        		positiveButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showMainScreen(position, Const.GAME_FISH_POI_TIMEOUT);
					}
				});
        } else {
        		text.setText(description);
        		// Each tap steps one image forward until the answer is revealed. For example, with
        		// three images, the first tap shows image 1 and the button reads "try again"; the
        		// second tap shows image 2, and since 2 ≥ 3-1 the answer appears.
        		img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!hasShownPositiveText && imagesIndex < imageCount) {
						imagesIndex++;
						if (imagesIndex == 1) {
							playSound("JPF_investigateRock1.m4a");
						} else if (imagesIndex == 2) {
							playSound("JPF_investigateRock2.m4a");
						}
						String imgAsset = InfographicHelper.jsonExtractString(imagesIndex, images);
						if (imgAsset != null) {
							if (bm != null) bm.recycle();
							bm = InfographicHelper.getBitmapFromAsset(activity, imgAsset);
				    			if (bm != null) {
				    				img.setImageBitmap(bm);
				
				    			}
						}
						// With imageCount 1, the first tap reaches index 1, which is ≥ 0, so the
						// answer appears right away.
						if (imagesIndex >= imageCount-1) {
							positiveButton.setText("OK");
							negativeButton.setVisibility(View.GONE);
							text.setText(positiveText);
							hasShownPositiveText = true;
							if (point > 0) {
								playSound("JPF_fossil.m4a");
							} else if (point == 0) {
								playSound("JPF_intetFossil.m4a");
							}
						} else {
							positiveButton.setText(getString(R.string.game_fish_tryAgain));
						}
					}
				}
			});
				
			// Until the answer is revealed, this button steps through the images exactly like
			// tapping the picture, so either control moves the card forward.
			positiveButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// GIVE POINTS! 
					if (hasShownPositiveText) {
						// Only a positive effect earns a point. A zero-effect card just plays the
						// click and returns to the map.
						if (point > 0) givePoint();
						playSound("JPF_clickButton.m4a");
						if (bm != null) bm.recycle();
						bm = null;
						showMainScreen(position, Const.GAME_FISH_POI_TIMEOUT);
					} else if (imagesIndex < imageCount) {
						imagesIndex++;
						if (imagesIndex == 1) {
							playSound("JPF_investigateRock1.m4a");
						} else if (imagesIndex == 2) {
							playSound("JPF_investigateRock2.m4a");
						}
						String imgAsset = InfographicHelper.jsonExtractString(imagesIndex, images);
						if (imgAsset != null) {
							if (bm != null) bm.recycle();
							bm = InfographicHelper.getBitmapFromAsset(activity, imgAsset);
				    			if (bm != null) {
				    				img.setImageBitmap(bm);
				
				    			}
						}
						if (imagesIndex >= imageCount-1) {
							positiveButton.setText("OK");
							negativeButton.setVisibility(View.GONE);
							text.setText(positiveText);
							hasShownPositiveText = true;
							if (point > 0) {
								playSound("JPF_fossil.m4a");
							} else if (point == 0) {
								playSound("JPF_intetFossil.m4a");
							} else {
								playSound("JPF_tabtFossil.m4a");
							}
						} else {
							positiveButton.setText(getString(R.string.game_fish_tryAgain));
							
						}
	        			}
	    			}
	    		});
			// Leaving through the negative button gives no point and frees the card's picture.
			negativeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (bm != null) bm.recycle();
					bm = null;
					showMainScreen(position, Const.GAME_FISH_POI_TIMEOUT);
				}
			});
        }
        
        setContentView(question);
	}
    
    private void removePoint() {
    	// The count never goes below zero. A flag is cleared only if the count ends below the
    	// threshold, starting with the highest flag that is set. For example, 4→3 clears nothing,
    	// while 3→2 clears INV_3.
    	if (infosVisited > 0) infosVisited--;
        if (infosVisited < infosThreshold) {
			if (PrefHandler.getBoolean(this, "INV_3")) {
				PrefHandler.storeBoolean(this, "INV_3", false);
			} else if (PrefHandler.getBoolean(this, "INV_2")) {
				PrefHandler.storeBoolean(this, "INV_2", false);
			} else if (PrefHandler.getBoolean(this, "INV_1")) {
				PrefHandler.storeBoolean(this, "INV_1", false);
			}
        }
    }
	
	private void givePoint() {
    	// The count has no upper limit, but only the lowest unset flag is set. After INV_3,
    	// further points change no flag.
    	infosVisited++;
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
    	playSound("JPF_startpunkt.m4a");
    }
    
    @Override
    protected void startGame() {
		// step() runs on every call, before either branch.
		step();
		if (!hasShownInfo) {
			hasShownInfo = true;
		} else {
			showMissionScreen(currentState);
			return;
		}
		setContentView(R.layout.game_welcome);
		String title = "";
		String description = "";
		String bgImg = "";
		// A missing start state shows an error toast, is tracked, and finishes the activity.
		if (currentState != null) {
			title = InfographicHelper.jsonExtractString("title", currentState);
			description = InfographicHelper.jsonExtractString("text", currentState);
			bgImg = InfographicHelper.jsonExtractString("img", currentState);
		} else {
			ToastHandler.showToast(this, R.string.game_error);
			EasyTracker.getTracker().trackEvent("Game", "FishGame", "GameError", 0);
			finish();
		}
		if (background != null) background.recycle();
		background = InfographicHelper.getBitmapFromAsset(this, bgImg);
		if (background != null) ((ImageView) findViewById(R.id.game_welcome_bgImg)).setImageBitmap(background);
		
		((TextView) findViewById(R.id.game_welcome_title)).setText(title);
		TextView text = (TextView) findViewById(R.id.game_welcome_text);
		text.setText(description);
		((Button) findViewById(R.id.game_startButton)).setText(getString(R.string.game_ok_button));
	}
}
