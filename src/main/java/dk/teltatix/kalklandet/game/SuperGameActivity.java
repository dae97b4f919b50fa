/*
 * Runs a map-based location game: a JSON script loaded from a raw resource is walked state by
 * state through each state's "next" key. After a skippable splash, the main screen draws the
 * active points on a map and listens to GPS. When the player comes within Const.GAME_MIN_DIST of a
 * point, the phone vibrates and, 400 ms later, the subclass's handleNextStatement runs. Subclasses
 * supply the script, the icons, the active points and the statement handling. The clock runnable,
 * its running flag and the set of playing sounds are static, so every instance shares them.
 */
package dk.teltatix.kalklandet.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import dk.teltatix.kalklandet.Const;
import dk.teltatix.kalklandet.InfographicHelper;
import dk.teltatix.kalklandet.PrefHandler;
import dk.teltatix.kalklandet.R;
import dk.teltatix.kalklandet.ToastHandler;
import dk.teltatix.kalklandet.map.GroundOverlay;
import dk.teltatix.kalklandet.map.POIOverlay;
import dk.teltatix.kalklandet.map.TransparencyOverlay;
import dk.teltatix.kalklandet.views.ClockView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Super class for all game activities
 */
public abstract class SuperGameActivity extends MapActivity {
	/**
	 * Values of state; the location listener acts only while state is MAIN or START, and back
	 * exits at once only in START.
	 */
	protected static final int START = 0;
	protected static final int MAIN = 1;
	protected static final int MISSION = 2;
	protected static final int END = 4;

	/**
	 * Milliseconds the splash stays up unless a tap cancels it.
	 */
	private static final long splashTime = 4000;

	/**
	 * Drawable resource ids for the start, level, point and end markers.
	 */
	protected int startDrawable;
	protected int levelDrawable;
	protected int poiDrawable;
	protected int endDrawable;
	protected String mapDrawable;
	/**
	 * Corners of the ground image, passed straight to GeoPoint, so x and y hold latitude and
	 * longitude in microdegrees.
	 */
	protected Point mapUpperLeft;
	protected Point mapLowerRight;

	/**
	 * Root of the script; states are looked up in it by the key a state names under "next".
	 */
	protected JSONObject gameStructure;

	/**
	 * Static, so a clock started by one instance is stopped by finish or onDestroy of any other.
	 */
	private static MyClockRunnable myClock;
	private static boolean running;
	/**
	 * Holds each prepared player until it completes, fails or stopSound releases it.
	 */
	private static HashSet<MediaPlayer> mpSet = new HashSet<MediaPlayer>();
	private static final long vibrateDuration = 500;
	/**
	 * For this many seconds after an arrival, that same point cannot be picked as the nearest
	 * again.
	 */
	private static final int TIMEOUT_SECONDS = 10;

	protected boolean showTime = false;

	/**
	 * Runs the clock ticks; stopClock removes them from this handler.
	 */
	public static Handler mHandler = new Handler();
	protected int state = START;

	protected JSONObject currentState;

	protected JSONArray children;

	/**
	 * Point chosen for the next handleNextStatement; null when no point qualified.
	 */
	protected PointF currentPosition;

	/**
	 * Filled by the subclass in updateActiveLocations; drawn on the map and searched for arrivals.
	 */
	protected List<POI> activeLocations = new ArrayList<POI>();

	/**
	 * Points passed to showMainScreen; they are skipped as arrival targets until their timeout
	 * removes them.
	 */
	protected List<PointF> visitedLocations = new ArrayList<PointF>();

	private MapView mapView;
	private POIOverlay start;
	private POIOverlay level;
	private POIOverlay pois;
	private POIOverlay end;
	private GroundOverlay groundOverlay;

	/**
	 * Clock hand position in ms, wrapped modulo the clock limit.
	 */
	private int count = 0;
	/**
	 * Milliseconds elapsed since the clock first ticked; each tick adds its delay.
	 */
	protected int totalCount = 0;
	private MyLocationOverlay myPos;

	private LocationListener locationListener;
	/**
	 * Gate for GPS arrivals; it is turned off during dialogs, transitions and right after an
	 * arrival.
	 */
	protected boolean shouldLocationNotify = false;

	private ClockView cv;
	protected boolean shouldStartClock = true;
	protected long timeLimit = 0;

	private boolean exiting = false;
	/**
	 * Last GPS fix, kept only for the sabotage game in MAIN; the investigate button searches from
	 * it.
	 */
	protected PointF latestPosition;

	/**
	 * Each flag makes its time warning show only once.
	 */
	private boolean hasShownQuarter = false;
	private boolean hasShownHalf = false;
	private boolean hasShownThreeQuarters = false;

	/**
	 * Sent back to the caller as the "URL" extra when the game ends.
	 */
	private String exitUrl;

	private SplashHandler splashHandler;

	Bitmap splash;
	/**
	 * Last arrival point and when it happened, used with TIMEOUT_SECONDS.
	 */
	private PointF lastVisited = null;
	private long lastVisitTime = 0;

	/**
	 * Plays a file from the game's sound folder, chosen by subclass type; a missing file is
	 * skipped with only a log line. The prepared listener starts playback, and the player stays in
	 * mpSet until completion or error removes and releases it.
	 */
	protected void playSound(String source) {
		MediaPlayer mp = null;
		try{

			String realSource;

			if(this instanceof DinoGameActivity)
				realSource = PrefHandler.getBasePath(this, true) + "plus/game/dino/" + source;
			else if(this instanceof SabotageGameActivity)
				realSource = PrefHandler.getBasePath(this, true) + "plus/game/sabotage/" + source;
			else
				realSource = PrefHandler.getBasePath(this, true) + "plus/game/fiskeler/" + source;

			mp = new MediaPlayer();

			File f = new File(realSource);
			if(!f.exists()){

				System.out.println("File doesn't exist!");
				mp.release();
				return;
			}
			// The stream is closed as soon as setDataSource returns.
			try (FileInputStream fis = new FileInputStream(f)) {
				mp.setDataSource(fis.getFD());
			}
			mp.setVolume(1, 1);
			// Returning false from the error listener lets the player also report completion.
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					System.out.println("Mediaplayer error!: " + what + ", " + extra);
					mpSet.remove(mp);
					mp.stop();
					mp.release();
					return false;
				}

			});
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					mpSet.remove(mp);
					mp.stop();
					mp.release();
				}
			});
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();

				}
			});

			// Synchronous prepare; an IOException gets one more prepare attempt, and if that fails
			// too the player is stopped and released.
			mp.prepare();
			mpSet.add(mp);

		} catch (IOException e) {
			System.out.println("IOException: " + e.getMessage());
			try {
				System.out.println("Trying again...");
				mp.prepare();
			} catch(IllegalStateException e1) {
				e1.printStackTrace();
				mp.stop();
				mp.release();
			} catch (IOException e1) {
				e.printStackTrace();
				mp.stop();
				mp.release();
			}

		}
	}

	/**
	 * Releases every tracked player and empties the set; finish and onDestroy both call it.
	 */
	static void stopSound() {
		for(MediaPlayer mp : mpSet) {
			if(mp != null) {
				mp.stop();
				mp.release();
			}

		}
		mpSet.clear();
	}

	/**
	 * Final, so every game starts the same way: clear stored progress, load the script, and leave
	 * with an error toast if it failed to parse. The "startSplash" state's image is then shown for
	 * splashTime, and a tap skips ahead.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();

		resetGameState();
		loadGameStructure();
		if(gameStructure == null) {
			ToastHandler.showToast(this, R.string.game_error);
			finish();
			return;
		}

		// The local SplashHandler below is named like the splash bitmap field; this line sets the
		// field.
		currentState = InfographicHelper.jsonExtractObject("startSplash", gameStructure);

		updateActiveLocations();
		setContentView(R.layout.game_splash);

		ImageView bg = (ImageView) findViewById(R.id.game_splash_bg);

		splash = InfographicHelper.getBitmapFromAsset(this, InfographicHelper.jsonExtractString("img", currentState));
		bg.setImageBitmap(splash);

		final SplashHandler splash = new SplashHandler(this);
		bg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// cancel(true) interrupts the background sleep, and onCancelled then loads the
				// game right away instead of onPostExecute.
				splash.cancel(true);
			}
		});
		splash.execute(true);
	}

	/**
	 * Advances currentState to the object named by its "next" key; callers such as
	 * showWelcomeScreen check the result for null.
	 */
	protected void step(){

		currentState = InfographicHelper.jsonExtractObject(getNext(currentState), gameStructure);
	}

	/**
	 * Shows the "splash" state's image and reads its exit URL; the handler runs with false, so
	 * after the delay or a tap it returns the URL as the activity result and finishes.
	 */
	protected void exit(){
		setContentView(R.layout.game_splash);

		ImageView bg = (ImageView) findViewById(R.id.game_splash_bg);

		JSONObject splashState = InfographicHelper.jsonExtractObject("splash", gameStructure);

		splash = InfographicHelper.getBitmapFromAsset(this, InfographicHelper.jsonExtractString("img", splashState));
		bg.setImageBitmap(splash);

		exitUrl  = InfographicHelper.jsonExtractString("exitUrl", splashState);

		splashHandler = new SplashHandler(this);
		bg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				splashHandler.cancel(true);
			}
		});
		splashHandler.execute(false);

	}

	protected void showWelcomeScreen() {
		hideMap();
		setContentView(R.layout.game_welcome);
		playInitSound();

		String title = "";
		String description = "";
		String bgImg = "";
		// Moves past the state current at this call, and its successor supplies the title, text
		// and image.
		step();

		if(currentState != null) { 
			title = InfographicHelper.jsonExtractString("title", currentState);
			description = InfographicHelper.jsonExtractString("text", currentState);
			bgImg = InfographicHelper.jsonExtractString("img", currentState);
		} else {
			ToastHandler.showToast(this, R.string.game_error);
			finish();
		}

		Bitmap bm = InfographicHelper.getBitmapFromAsset(this, bgImg);
		if(bm != null)
			((ImageView)findViewById(R.id.game_welcome_bgImg)).setImageBitmap(bm);
		((TextView) findViewById(R.id.game_welcome_title)).setText(title);

		TextView text = ((TextView) findViewById(R.id.game_welcome_text));
		text.setText(description);
	}

	protected abstract void playInitSound();

	/**
	 * Builds the map view once; showMainScreen and removePoi call this only while mapView is null.
	 */
	private void initializeMap() {
		mapView = new MapView(this, getString(R.string.gmap_api_key));

		mapView.setClickable(true);
		mapView.setSatellite(false);

		// Multi-touch events are consumed here and never reach the map; single touches return
		// false and pass through.
		mapView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getPointerCount() > 1)
					return true;
				return false;
			}
		});

		mapView.setBuiltInZoomControls(true);

		List<Overlay> mapOverlays = mapView.getOverlays();

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location startPoint = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		GeoPoint p;
		// Centres on the first active point, or on the last known GPS fix if the list is null.
		if(activeLocations != null)
			p = geoFromPoint(activeLocations.get(0).getPosition());
		else
			p = new GeoPoint( (int) (startPoint.getLatitude() * 1E6), (int) (startPoint.getLongitude() * 1E6));

		Bitmap ground = InfographicHelper.getBitmapFromAsset(this, mapDrawable);
		groundOverlay = new GroundOverlay(ground, new GeoPoint(mapUpperLeft.x, mapUpperLeft.y), new GeoPoint(mapLowerRight.x, mapLowerRight.y));

		Drawable iconBitmap = getResources().getDrawable(poiDrawable);

		int w = iconBitmap.getIntrinsicWidth();
		int h = iconBitmap.getIntrinsicHeight();

		// Anchors the icon at its bottom centre: a 32 by 48 icon spans -16 to 16 across and -48 to
		// 0 down, so its tip sits on the coordinate.
		iconBitmap.setBounds(-w/2, -h, w/2, 0);

		pois = new POIOverlay(null, iconBitmap, mapView);
		start = new POIOverlay(null, getResources().getDrawable(startDrawable), mapView);
		level = new POIOverlay(null, getResources().getDrawable(levelDrawable), mapView);
		end = new POIOverlay(null, getResources().getDrawable(endDrawable), mapView);

		// Overlays draw in list order, so the ground image lies under the markers and the player's
		// own position is added last, on top.
		mapOverlays.add(new TransparencyOverlay());

		mapOverlays.add(groundOverlay);
		mapOverlays.add(pois);
		mapOverlays.add(start);
		mapOverlays.add(level);
		mapOverlays.add(end);
		myPos = new MyLocationOverlay(this, mapView);
		myPos.enableMyLocation();
		mapOverlays.add(myPos);

		MapController controller = mapView.getController();
		controller.setZoom(18);
		controller.animateTo(p);

	}

	/**
	 * Degrees to microdegrees, truncated; x is latitude, y longitude, so 56.5 becomes 56500000.
	 */
	private GeoPoint geoFromPoint(PointF point) {
		return new GeoPoint((int) (point.x * 1E6), (int) (point.y * 1E6));
	}

	/**
	 * Empties all four marker overlays and refills them from activeLocations; addView is true only
	 * after a fresh setContentView, when the map must be attached to the new map_wrapper.
	 */
	private void updateMap(boolean addView) {
		start.clear(true);
		end.clear(true);
		level.clear(true);
		pois.clear(true);

		if(activeLocations != null) {
			// These two games show every marker type; the else branch shows only level markers.
			if(this instanceof DinoGameActivity || this instanceof FishGameActivity) {
				POIOverlay overlay = null;
				for(POI p : activeLocations) {
					overlay = null;
					switch (p.getType()) {
					case Const.GAME_START_TYPE: // start
						overlay = start;
						break;
					case Const.GAME_END_TYPE: // end
						overlay = end;
						break;
					case Const.GAME_POI_TYPE: // point of interest
						overlay = pois;
						break;
					case Const.GAME_LEVEL_TYPE: // level
						overlay = level;
						break;
					}

					overlay.addOverlay(new OverlayItem(geoFromPoint(p.getPosition()), null, null));				

				}
			} else {
				POIOverlay overlay;
				for(POI p : activeLocations) {
					overlay = null;
					switch (p.getType()) {
					case Const.GAME_LEVEL_TYPE: // level
						overlay = level;
						break;
					}
					if(overlay != null)
						overlay.addOverlay(new OverlayItem(geoFromPoint(p.getPosition()), null, null));			

				}
			}

			if(addView) {
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.map_wrapper);
				rl.addView(mapView);
			}
			mapView.invalidate();
		}
	}

	/**
	 * Detaches the map before another layout is set, because a view can be added to a new parent
	 * only after leaving its old one.
	 */
	protected void hideMap() {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.map_wrapper);
		if(rl != null) {
			rl.removeView(mapView);
			rl.removeAllViews();
			RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.game_outer);
			if(wrapper != null)
				wrapper.removeAllViews();
		}
	}

	/**
	 * Location updates for the position overlay follow the activity's visibility.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(myPos != null)
			myPos.enableMyLocation();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(myPos != null) {
			myPos.disableMyLocation();
		}
	}

	/**
	 * Back leaves at once on the start screen or while exiting, reporting the game as unfinished;
	 * otherwise it asks first.
	 */
	@Override
	public void onBackPressed() {
		if(state == START || exiting) {
			String s = (this instanceof SabotageGameActivity)?"SabotageGame":(this instanceof FishGameActivity)?"FishGame":"DinoGame";
			EasyTracker.getTracker().trackEvent("Game", s, "unFinished", 0);
			finish();

		} else {
			showExitDialog();
		}

	}

	/**
	 * Sets exiting so a second back press finishes directly; "No" or cancelling clears it and
	 * turns arrivals back on, while "Yes" shows the exit splash.
	 */
	protected void showExitDialog() {
		final String s = (this instanceof SabotageGameActivity)?"SabotageGame":(this instanceof FishGameActivity)?"FishGame":"DinoGame";
		exiting = true;
		// No arrival may replace the dialog or the exit splash with game content.
		shouldLocationNotify = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.game_exit_title))
		.setMessage(getString(R.string.game_exit_message))
		.setPositiveButton(getString(R.string.game_exit_positive), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				EasyTracker.getTracker().trackEvent("Game", s, "unFinished", 0);
				exit();
			}
		}).setNegativeButton(getString(R.string.game_exit_negative), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				shouldLocationNotify = true;
				exiting = false;
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				shouldLocationNotify = true;
				exiting = false;
			}
		}).create().show();
	}

	/**
	 * Tears down in order: clock, GPS listener, position overlay, ground image, markers and
	 * sounds, then drops the script and point lists. onDestroy repeats the teardown, and each step
	 * checks for null first, so running both does not release anything twice.
	 */
	@Override
	public void finish() {
		shouldLocationNotify = false;
		if(myClock != null) {
			stopClock();
			myClock = null;
		}
		stopLocationListener();
		if(myPos != null) {
			myPos.disableMyLocation();
			myPos = null;
		}

		if(groundOverlay != null) {
			groundOverlay.cleanUp();
			groundOverlay = null;
		}
		if(mapView != null) {
			for(Overlay o : mapView.getOverlays()) {
				if(o instanceof POIOverlay) {
					((POIOverlay) o).clear(false);
				}
			
			}
			mapView.removeAllViews();
			mapView = null;
		}

		stopSound();

		gameStructure = null;
		currentState = null;
		children = null;

		if(activeLocations != null) {
			activeLocations.clear();
			activeLocations = null;
		}

		if(visitedLocations != null) {
			visitedLocations.clear();
			visitedLocations = null;
		}
		System.gc();

		super.finish();
	}

	@Override
	protected void onDestroy() {
		if(myClock != null) {
			stopClock();
			myClock = null;
		}
		stopLocationListener();
		if(myPos != null) {
			myPos.disableMyLocation();
			myPos = null;
		}

		if(groundOverlay != null) {
			groundOverlay.cleanUp();
			groundOverlay = null;
		}
		if(mapView != null) {
			for(Overlay o : mapView.getOverlays()) {
				if(o instanceof POIOverlay) {
					((POIOverlay) o).clear(false);
				}
			
			}
			mapView.removeAllViews();
			mapView = null;
		}
		stopSound();

		super.onDestroy();
	}

	protected abstract int getGameInputResource();

	/**
	 * Reads the subclass's raw resource line by line; on a read error gameStructure stays null,
	 * and onCreate reports it.
	 */
	protected void loadGameStructure() {
		InputStreamReader  is = new InputStreamReader(this.getResources().openRawResource(getGameInputResource()));
		String json = "";
		try (BufferedReader br = new BufferedReader(is)) {
			String line;
			while(( line = br.readLine()) != null) {
				// Lines are joined without separators, which leaves the JSON intact unless a
				// string value spans lines.
				json += line;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		gameStructure = InfographicHelper.jsonExtractObjectFromString(json);
	}

	protected String getType(JSONObject obj) {
		return InfographicHelper.jsonExtractString("type", obj);
	}

	protected String getNext(JSONObject obj) {
		return InfographicHelper.jsonExtractString("next", obj);
	}

	/**
	 * Enters MAIN and rebuilds the main screen: inventory boxes from stored flags, the clock
	 * (hidden for the fish game), and the sabotage investigate button. A non-null point is marked
	 * visited and becomes eligible again after time ms.
	 */
	protected void showMainScreen(PointF point, long time) {
		state = MAIN;

		setContentView(R.layout.game_main);
		((CheckBox) findViewById(R.id.main_inv1)).setChecked(PrefHandler.getBoolean(this, "INV_1"));
		((CheckBox) findViewById(R.id.main_inv2)).setChecked(PrefHandler.getBoolean(this, "INV_2"));
		((CheckBox) findViewById(R.id.main_inv3)).setChecked(PrefHandler.getBoolean(this, "INV_3"));

		if(PrefHandler.getBoolean(this, "IN_DEBUG")) {
			findViewById(R.id.game_main_toQuestionButton).setVisibility(View.VISIBLE);

		}

		if(this instanceof FishGameActivity) {
			findViewById(R.id.game_main_clock).setVisibility(View.INVISIBLE);
		} else {
			if(shouldStartClock)
				startClock();
		}

		if(point != null) {
			visitedLocations.add(point);
			setTimeout(point, time);
		}

		if(this instanceof SabotageGameActivity && shouldStartClock) {
			Button toggle = (Button) findViewById(R.id.game_main_toQuestionButton);
			toggle.setText(getString(R.string.game_sabotage_investigate));
			toggle.setVisibility(View.VISIBLE);
		}

		updateActiveLocations();

		if(mapView == null) {
			initializeMap();
		}
		updateMap(true);
		// Arrivals are enabled only after the map and points are ready.
		shouldLocationNotify = true; 
	}

	protected abstract void updateActiveLocations();

	/**
	 * The dino clock sweeps once per 60000 ms; the sabotage clock's limit is timeLimit; any other
	 * game gets no clock, though a running one is still removed first.
	 */
	protected void startClock() {
		cv = (ClockView) findViewById(R.id.game_main_clock);
		if(cv != null) {
			// Removing the running clock first prevents a second runnable from ticking at double
			// speed.
			mHandler.removeCallbacks(myClock);
			if(this instanceof DinoGameActivity)
				myClock = new MyClockRunnable(this, cv, 1000, 60000);
			else if(this instanceof SabotageGameActivity)
				myClock = new MyClockRunnable(this, cv, 1000, timeLimit);
			else
				return;
			mHandler.postDelayed(myClock, 0);
			running = true;
		}
	}

	/**
	 * Clearing running also stops a tick that is already executing from posting itself again.
	 */
	protected void stopClock() {
		if(myClock != null)
			mHandler.removeCallbacks(myClock);
		running = false;
	}

	/**
	 * Clears the three inventory flags and sets the stored question id to -1 before each game.
	 */
	protected void resetGameState() {
		stopClock();
		PrefHandler.storeBoolean(this, "INV_1", false);
		PrefHandler.storeBoolean(this, "INV_2", false);
		PrefHandler.storeBoolean(this, "INV_3", false);
		PrefHandler.storeInt(this, "QUESTION_ID", -1);
	}

	/**
	 * Handles the layout's click callbacks: starting (only with GPS on), the question or
	 * investigate button, the info OK button and the info dialog.
	 */
	public void buttonClicked(View v) {
		switch(v.getId()) {
		case R.id.game_startButton:
			if(isGPSEnabled(this)) {
				startGame();
			} else {
				checkEnableGPS(this);
			}
			break;
		// Arrivals are paused while a point is chosen by hand.
		case R.id.game_main_toQuestionButton:
			shouldLocationNotify = false;

			if(activeLocations != null && activeLocations.size() > 0) {
				if(this instanceof SabotageGameActivity) {
					currentPosition = null;
					PointF closestPoint = null;
					double dist;
					double minDistance = Double.MAX_VALUE;
					// Sabotage picks the nearest active point within Const.GAME_MIN_DIST of the
					// last fix; with no fix, nothing is picked.
					if(latestPosition != null) {
						for(POI p : activeLocations) {
							dist = InfographicHelper.calculateDistance(latestPosition, p.getPosition());	
							if(dist < Const.GAME_MIN_DIST) {
								// A point rejected as just visited leaves minDistance alone, so a
								// farther candidate can still be chosen.
								if(dist < minDistance) {
									// Example: at 50000 ms acceptTime is 40000, so a point arrived
									// at 45000 is still blocked, but one at 35000 may be chosen.
									long acceptTime = System.currentTimeMillis() - TIMEOUT_SECONDS * 1000;
									if(lastVisited == null || lastVisitTime < acceptTime || !lastVisited.equals(p.getPosition().x, p.getPosition().y)) {
										minDistance = dist;
										closestPoint = p.getPosition();
									}
								}
							}
						}
					}
					currentPosition = closestPoint;
					if(shouldStartClock)
						playSound("S_investigateKnap.m4a");
					// With no point nearby, debug mode picks a random one; otherwise
					// handleNoLocation takes over, and this method does not turn arrivals back on.
					if(currentPosition == null) {
						if(PrefHandler.getBoolean(this, "IN_DEBUG")) {
							currentPosition = activeLocations.get(new Random().nextInt(activeLocations.size())).getPosition();
						} else {
							((SabotageGameActivity) this).handleNoLocation();
						}
					}
				} else {
					// Other games pick at random, with up to eleven draws in all to avoid visited
					// points, so the search is random, not exhaustive.
					int index = new Random().nextInt(activeLocations.size());
					int count = 0;
					while(count < 10 && isPoiInVisited(activeLocations.get(index))) {
						index = new Random().nextInt(activeLocations.size());
						count++;
					}
					// If the last draw is still visited, the player is told and arrivals resume.
					if(isPoiInVisited(activeLocations.get(index))) {
						ToastHandler.showToastString(this, "Kunne ikke finde et gyldigt punkt!");
						shouldLocationNotify = true;
						break;
					}

					currentPosition = activeLocations.get(index).getPosition();
					System.out.println("Current set: " + currentPosition.x + ", " + currentPosition.y + " at state: " + state);
				}
				if(currentPosition != null) {
					mapView.getController().animateTo(new GeoPoint((int) (currentPosition.x * 1E6), (int) (currentPosition.y * 1E6)));
					// The delay lets the map start moving to the point before the next statement
					// runs.
					new Handler().postDelayed(new GoToRunnable(), 400);
				}
				break;

			} else {
				System.out.println("No active locations to choose between...");
			}
			break;
		case R.id.game_info_ok:
			handleNextStatement();
			break;
		case R.id.game_main_info:
			showInfoDialog();
			break;
		}
	}

	private class GoToRunnable implements Runnable {

		public void run() {
			handleNextStatement();
		}
	}

	protected abstract void showInfoDialog();

	protected abstract void handleNextStatement();

	protected abstract void startGame();

	/**
	 * Ticks every delay ms and redraws the ClockView; it posts itself again only while running is
	 * true and the limit has not passed.
	 */
	public class MyClockRunnable implements Runnable {
		private long delay;
		private ClockView cv;
		private long limit;
		private SuperGameActivity superClass;

		public MyClockRunnable(SuperGameActivity superClass, ClockView cv, long delay, long limit) {
			this.superClass = superClass;
			this.delay = delay;
			this.limit = limit;
			this.cv = cv;
		}

		public void run() {
			totalCount += delay;
			boolean warning = false;
			// The else-if chain shows at most one warning per tick. With timeLimit 600000 they
			// come at 150000, 300000 and 450000, and a last one at 601000, after which the clock
			// stops posting.
			if(superClass instanceof SabotageGameActivity && timeLimit != 0) {
				if((totalCount >= ((timeLimit / 4)) && !hasShownQuarter)){
					hasShownQuarter = true;
					((SabotageGameActivity)superClass).showTimeWarning();
				} else if((totalCount >= ((timeLimit / 2))) && !hasShownHalf ) {
					hasShownHalf = true;
					((SabotageGameActivity)superClass).showTimeWarning();
				} else if(totalCount >= ((3*timeLimit / 4)) && !hasShownThreeQuarters) {
					hasShownThreeQuarters = true;
					((SabotageGameActivity)superClass).showTimeWarning();
				} else if(totalCount > timeLimit) {
					((SabotageGameActivity)superClass).showTimeWarning();
					warning = true;

				}

			}

			if(!warning) {
				// Wraps the hand: with limit 60000, count goes 59000, then 0.
				count = (int)((count + delay) % limit);
				String text = null;
				if(showTime) {
					if(this.superClass instanceof DinoGameActivity || this.superClass instanceof FishGameActivity) {
						// Long division, so this is whole limits elapsed: minutes for the dino
						// clock.
						text = "" + Math.round(totalCount / limit);
					} else {
						// Under a minute left, seconds are shown without padding: 5000 ms left
						// reads "0:5". Otherwise whole minutes are shown: limit 600000 and 125000
						// elapsed give 10 - 2 = 8.
						if((limit - totalCount) < 60000) {
							text = "0:" + ((limit-totalCount)/1000);
						} else {
							text = "" + ((limit/60000) - Math.round(totalCount / 60000));
						}
					}
				}

				cv.setTime(count, limit, text);

				if(running) {
					mHandler.postDelayed(this, delay);

				}
			}
		}
	}

	/**
	 * Asks for GPS fixes at most every 1000 ms and every 1 m of movement.
	 */
	protected void startLocationListener() {
		locationListener = new MyLocationListener(this);
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		lm.requestLocationUpdates(
				LocationManager.GPS_PROVIDER,
				1000,
				1,
				locationListener
				);
	}

	/**
	 * Does nothing if the listener was never started.
	 */
	private void stopLocationListener() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if(locationListener != null ) {
			lm.removeUpdates(locationListener);
		}

	}

	/**
	 * Turns GPS fixes into arrivals: the nearest active, unvisited point within
	 * Const.GAME_MIN_DIST.
	 */
	private final class MyLocationListener implements LocationListener {
		private SuperGameActivity context;

		public MyLocationListener(SuperGameActivity context) {
			this.context = context;
		}
		public void onLocationChanged(Location locFromGps) {
			// loadGame sets state back to START after showMainScreen, so arrivals are searched for
			// on the first main screen too.
			if(shouldLocationNotify && activeLocations != null && (state == MAIN || state == START)) {
				double dist;
				double minDistance = Double.MAX_VALUE;
				PointF closestPoint = null;
				PointF pos = new PointF((float) locFromGps.getLatitude(), (float) locFromGps.getLongitude());
				// The sabotage game in MAIN only records the fix; arrivals there come from the
				// investigate button.
				if(context instanceof SabotageGameActivity && state == MAIN) {
					latestPosition = pos;
				} else {
					for(POI p : activeLocations) {
						if(isPoiInVisited(p))
							continue;
						dist = InfographicHelper.calculateDistance(pos, p.getPosition());	
						if(dist < Const.GAME_MIN_DIST) {
							if(dist < minDistance) {
								long acceptTime = System.currentTimeMillis() - TIMEOUT_SECONDS * 1000;
								if(lastVisited == null || lastVisitTime < acceptTime || !lastVisited.equals(p.getPosition().x, p.getPosition().y)) {
									minDistance = dist;
									closestPoint = p.getPosition();
								}
							}
						}
					}
					if(closestPoint != null) {
						currentPosition = closestPoint;
						Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(vibrateDuration);
						lastVisitTime = System.currentTimeMillis();
						lastVisited = closestPoint;
						// Arrivals stop here so later fixes cannot trigger the same point again
						// before handleNextStatement has run.
						shouldLocationNotify = false;
						mapView.getController().animateTo(new GeoPoint((int)(closestPoint.x * 1E6), (int)(closestPoint.y * 1E6)));
						new Handler().postDelayed(new GoToRunnable(), 400);
					} else {
						currentPosition = null;
					}
				}
			}
		}
		/**
		 * Losing GPS mid-game prompts the player to turn it back on.
		 */
		public void onProviderDisabled(String provider) {
			if(provider.equals(LocationManager.GPS_PROVIDER) ) {
				System.out.println("GPS turned off!");
				checkEnableGPS(context);
			}
		}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}

	private static boolean isGPSEnabled(Context context) {
		LocationManager lm = 
			(LocationManager)context.getSystemService(Context.LOCATION_SERVICE); 
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	/**
	 * Shows a toast if GPS is already on; otherwise a dialog whose positive button opens the
	 * system location settings, reusing the exit dialog's button labels.
	 */
	public static void checkEnableGPS(final Context context) {
		if(isGPSEnabled(context)) {
			Toast.makeText(context, "GPS Enabled", Toast.LENGTH_LONG).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(context.getString(R.string.enable_gps_title))
			.setMessage(context.getString(R.string.enable_gps_message))
			.setPositiveButton(context.getString(R.string.game_exit_positive), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
					context.startActivity(intent);
				}

			}).setNegativeButton(context.getString(R.string.game_exit_negative), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create().show();
		}

	}

	/**
	 * Reads "latitude" and "longitude" into x and y; narrowing to float keeps about seven
	 * significant digits.
	 */
	protected PointF getPosition(JSONObject obj) {
		double latitude = InfographicHelper.jsonExtractDouble(obj, "latitude");
		double longitude = InfographicHelper.jsonExtractDouble(obj, "longitude");
		return new PointF((float) latitude, (float) longitude);
	}

	/**
	 * Matches by exact float equality, so only points copied from the same source values match.
	 */
	private boolean isPoiInVisited(POI p) {
		int index = -1;
		for(int i = 0; i < visitedLocations.size(); ++i) {
			PointF point = visitedLocations.get(i);
			if(p.getPosition().equals(point.x, point.y)) {
				index = i;
				break;
			}
		}
		return index != -1;
	}
	protected boolean isPointInVisited(PointF p) {
		boolean result = false;
		for(PointF point : visitedLocations) {
			if(p.equals(point.x, point.y)) {
				result = true;
				break;
			}
		}
		return result;

	}

	/**
	 * Required by MapActivity; no route is drawn.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Fires after a visited point's timeout to make it a target again.
	 */
	private class TimeoutHandler implements Runnable {
		private PointF point;
		public TimeoutHandler(PointF point) {
			this.point = point;
		}
		@Override
		public void run() {
			removePoi(point);
		}

	}
	/**
	 * The handler is not kept, so the timeout cannot be cancelled; removePoi checks for the list
	 * being cleared by finish.
	 */
	private void setTimeout(PointF point, long time) {
		Handler h = new Handler();
		h.postDelayed(new TimeoutHandler(point), time);

	}

	private void removePoi(PointF point) {
		if(visitedLocations != null) {
			int deleteIndex = -1;
			// The loop does not stop at a match, so the last equal entry is the one removed.
			for(int i = 0; i < visitedLocations.size(); ++i) {
				if(visitedLocations.get(i).equals(point.x, point.y))
					deleteIndex = i;
			}
			if(deleteIndex != -1)
				visitedLocations.remove(deleteIndex);
			updateActiveLocations();

			if(mapView == null) {
				initializeMap();
			}
			updateMap(false);
		}
	}

	/**
	 * Sleeps splashTime in the background, then calls loadGame if started with true or exitGame
	 * with false; handled makes either act at most once per handler.
	 */
	private class SplashHandler extends AsyncTask<Boolean, Void, Void>{
		private boolean start;
		private boolean handled = false;
		private SuperGameActivity superClass;

		public SplashHandler(SuperGameActivity superClass) {
			this.superClass = superClass;
		}

		@Override
		protected Void doInBackground(Boolean... params) {
			// Set on the background thread and read later by onCancelled or onPostExecute.
			start = params[0];
			try {
				Thread.sleep(splashTime);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			if(start) {
				loadGame();
			} else {
				exitGame();
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			if(!isCancelled()){
				if(start) {
					loadGame();
				} else {
					exitGame();
				}
			}
		}

		/**
		 * Frees the splash bitmap and returns the exit URL, falling back to the current state's
		 * "exitUrl", as an INFOGRAPHIC_URL_RESULT before finishing.
		 */
		private synchronized void exitGame() {
			if(!handled) {
				handled = true;
				if(splash != null) {
					splash.recycle();
					splash = null;
				}
				if(splashHandler != null)
					splashHandler = null;

				Intent i = new Intent();
				if(exitUrl == null)
					exitUrl = InfographicHelper.jsonExtractString("exitUrl", currentState);
				i.putExtra("URL", exitUrl);
				setResult(Const.INFOGRAPHIC_URL_RESULT, i);

				finish();

			}

		}

		/**
		 * Frees the splash bitmap and steps past the splash state before the intro sound and the
		 * main screen.
		 */
		private synchronized void loadGame() {
			if(!handled) {
				handled = true;
				if(splash != null) {
					splash.recycle();
					splash = null;
				}
				if(splashHandler != null)
					splashHandler = null;

				step();
				if(superClass instanceof SabotageGameActivity) {
					playSound("S_introKort.m4a");
				} else if(superClass instanceof DinoGameActivity) {
					playSound("DD_introKort.m4a");
				}
				showMainScreen(null, 0);
				// Back to START so that back exits directly; GPS starts listening only after the
				// map exists.
				state = START;
				startLocationListener();
			}

		}
	}

}
