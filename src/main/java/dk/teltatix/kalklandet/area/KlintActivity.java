/*
 * Shows a horizontally scrolling map of a coastline and marks the device's position on it. The
 * device location is projected onto the straight line between two fixed latitude/longitude points
 * to get a fraction from 0 to 1 along the map width. updatePosition stores the resulting marker
 * margin and scroll offset in fields and flips a boolean preference. A preference listener
 * registered in onCreate then reads those fields to place the marker and scroll the view. Taps
 * without dragging toggle the top bar, and the legend hides and restores it.
 */
package dk.teltatix.kalklandet.area;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import dk.teltatix.kalklandet.Const;
import dk.teltatix.kalklandet.InfographicHelper;
import dk.teltatix.kalklandet.PrefHandler;
import dk.teltatix.kalklandet.R;
import dk.teltatix.kalklandet.ToastHandler;

public class KlintActivity extends Activity {
	private int margin;
	private int scrollTo;
	/**
	 * True only when opening the legend hid a visible top bar, so closing the legend brings the
	 * bar back only in that case.
	 */
	private boolean hasLegendHiddenTopbar = false; 
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	/**
	 * Receives the location from MyLocation and passes it on, including null, which updatePosition
	 * reports with a toast.
	 */
	public MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
		@Override
		public void gotLocation(Location location) {
			System.out.println("Got location ...");
			updatePosition(location);
		}
	};


	// Start point: 55.25561N	12.38542E
	// End point:	 55.36604N	12.41750E
	private final static PointF startP = new PointF(55.25561f,12.385422f);
	/**
	 * The line from startP to endP is the axis the map image spans; x holds latitude and y holds
	 * longitude.
	 */
	private final static PointF endP = new PointF(55.366047f,12.417501f);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.klint_layout);

		if(getIntent().getExtras() != null) {
			String back_title = getIntent().getExtras().getString("BACK_TITLE");
			if(back_title != null) {
				((Button)findViewById(R.id.top_back_button)).setText(back_title);
			}
		}

		ToastHandler.showToast(this, R.string.klint_finding_location);

		// Shows/Hides topbar when the view is tapped without moving
		HorizontalScrollView scroll = (HorizontalScrollView)findViewById(R.id.klint_scrollView);
		// Returning false from onTouch leaves the event to the scroll view, so scrolling still
		// works while taps are watched.
		scroll.setOnTouchListener(new View.OnTouchListener() {
			boolean moved = false;
			private PointF downPoint = new PointF(0,0);
			@Override
			public boolean onTouch(View v, MotionEvent m) {
				switch (m.getAction()) {
				case MotionEvent.ACTION_DOWN:
					moved = false;
					downPoint = new PointF(m.getX(),m.getY());
					break;
				case MotionEvent.ACTION_MOVE: {
					// Once the finger has moved farther than Const.MAX_MOVE_DIST from the down
					// point, the gesture counts as a drag and releasing it will not toggle the
					// bar.
					if (InfographicHelper.dist(new PointF(m.getX(),m.getY()), downPoint) > Const.MAX_MOVE_DIST)
						moved = true;
					break;
				}
				case MotionEvent.ACTION_UP: 
				{
					if (!moved)
					{
						toggleTopBar();
					}
					moved = false;
					break;
				}
				}
				return false;
			}
		});
		
		
		MyLocation ml = new MyLocation();
		if(!ml.getLocation(this, locationResult)) {
			ToastHandler.showToast(this,R.string.klint_no_location);
		}

		final ImageView img = (ImageView)findViewById(R.id.klint_location);
		KlintActivity activity = this;
		// Reads margin and scrollTo, which updatePosition fills in just before it writes this key,
		// then unregisters itself, so only the first handled update moves the marker.
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,String key) {
				if(key.equals("KLINT_LOCATION")) {
					scroll.smoothScrollTo(scrollTo, 0);
					img.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(30,RelativeLayout.LayoutParams.MATCH_PARENT);
					// The marker is 30 pixels wide, so subtracting half its width centres it on
					// margin.
					params.setMargins(margin-15, 0, 0, 0);
					img.setLayoutParams(params);
					PrefHandler.getPrefs(activity).unregisterOnSharedPreferenceChangeListener(this);
				}
			}
		};
		PrefHandler.getPrefs(this).registerOnSharedPreferenceChangeListener(listener);
		// Flips the top bar once at start, so it begins in the opposite of its layout state.
		toggleTopBar();
	}

	/**
	 * Called when the device back button is pressed
	 */
	@Override
	public void onBackPressed() {
		InfographicHelper.infographicBackButton(this);
	}

	/**
	 * Called when any button is clicked
	 * @param v: Button clicked
	 */
	public void buttonClicked(View v) {
		// The four legend ids all toggle the legend, and the two home ids behave alike.
		switch(v.getId()) {
		case R.id.klint_legendButtonWrapper:
			showLegend();
			break;
		case R.id.klint_legendButton:
			showLegend();
			break;
		case R.id.klint_legend_exitWrapper:
			showLegend();
			break;
		case R.id.klint_legend_exit:
			showLegend();
			break;
		case R.id.top_k_button:
			InfographicHelper.finishInfographicToHome(this);
			break;
		case R.id.top_menuButton:
			InfographicHelper.finishInfographicToHome(this);
			break;
		case R.id.top_back_button:
			InfographicHelper.infographicBackButton(this);
			break;
		}
	}

	private void toggleTopBar() {
		View top = findViewById(R.id.menuBar);
		if (top.getVisibility() == View.VISIBLE)
		{
			top.setAnimation(AnimationUtils.loadAnimation(this,R.anim.out_top));
			top.setVisibility(View.INVISIBLE);
		}
		else
		{
			top.setAnimation(AnimationUtils.loadAnimation(this,R.anim.in_top));
			top.setVisibility(View.VISIBLE);
		}
	}

	private void showLegend() {
		View legendView = findViewById(R.id.klint_legend);
		if(legendView.getVisibility() == View.VISIBLE) {
			legendView.setAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_out));
			legendView.setVisibility(View.GONE);
			if (hasLegendHiddenTopbar)
				toggleTopBar();
		} else {
			// Hide the top bar while the legend is open, remembering whether this happened.
			if ((findViewById(R.id.menuBar)).getVisibility() == View.VISIBLE) {
				hasLegendHiddenTopbar = true;
				toggleTopBar();
			}
			else
				hasLegendHiddenTopbar = false;
			legendView.setAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_in));
			legendView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePosition(Location location) {
		if(location != null) {
			// Makes the location a vector relative to startP, in the same (latitude, longitude)
			// order as base.
			PointF pos = new PointF((float)location.getLatitude()-startP.x,(float)location.getLongitude()-startP.y);
			PointF base = new PointF(endP.x-startP.x,endP.y-startP.y);
			double length = dotProduct(pos,base)/length(base); // What location is the point on the line

			// Dividing the projection length by the base length again gives dot/|base|², the
			// position along the line: 0 at startP, 1 at endP.
			double factor = length/length(base); // Normalise the length. 
			factor = Math.min((Math.max(0,factor)),1); // Make sure its between 0 and 1

			int width = findViewById(R.id.klint_map).getWidth();
			int circleWidth = 30/2;
			// Keeps the marker centre at least half a marker from both edges; with width 1000 and
			// factor 0.5 this gives min(max(15, 485), 985) = 485.
			margin = Math.min(Math.max(circleWidth, (int)(width*factor)-circleWidth),width-circleWidth);
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth()/2;
			// Centres the position on screen where possible; with width 1000, factor 0.5 and a
			// screen half-width of 400, scrollTo is min(max(0, 100), 600) = 100.
			scrollTo = Math.min(Math.max(0, (int)(width*factor)-screenWidth),width-screenWidth);
			// Writes the negation of the stored value, so the key changes on each update and the
			// listener from onCreate is notified.
			PrefHandler.storeBoolean(this, "KLINT_LOCATION", !PrefHandler.getBoolean(this, "KLINT_LOCATION"));
		} else {
			ToastHandler.showToast(this,R.string.klint_no_location);
		}
	}

	/**
	 * Returns the length of a vector
	 */
	private double length(PointF p) {
		return Math.sqrt(Math.pow(p.x,2)+Math.pow(p.y,2));
	}

	/**
	 * Returns result of dotproduct of two vectors
	 */
	private double dotProduct(PointF a, PointF b) {
		return a.x*b.x+a.y*b.y;
	}
}
