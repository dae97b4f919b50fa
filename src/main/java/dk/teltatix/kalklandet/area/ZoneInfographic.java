/*
 * Shows a full-screen image with clickable spots, and shows a text box beside a spot when it is
 * tapped. getBundle loads the image, the icon, the texts and the spot coordinates from the intent.
 * Coordinates arrive as integer percentages of the image size. A background task waits half a
 * second and then, on the UI thread, reads the image's laid-out size and adds one icon button per
 * spot. Each button's tag holds its index into the texts. Clicks on buttons or on the layout go
 * through placeTextView, which hides a visible text box or places a new one beside the tapped
 * spot.
 */
package dk.teltatix.kalklandet.area;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.teltatix.kalklandet.InfographicHelper;
import dk.teltatix.kalklandet.PrefHandler;
import dk.teltatix.kalklandet.R;

import java.util.ArrayList;
import java.util.List;

public class ZoneInfographic extends Activity {
	/**
	 * Spot positions as fractions of the image width and height.
	 */
	private float[] spotsX, spotsY;
	private Drawable icon;
	private ArrayList<String> texts;
	private List<ImageView> buttons = new ArrayList<ImageView>();
	private Context context;
	private RelativeLayout rl;
	private ImageView img;
	private TextView tv;
	/**
	 * Image width and height in pixels, read once the buttons are placed and reused to position
	 * the text box.
	 */
	private int boundaryX, boundaryY;
	/**
	 * Text box width and height as fractions of the image size.
	 */
	private static final float textWidth=0.45f,textHeight=0.5f;
	/**
	 * Fractions of the image height that keep the text box's top and bottom inside the image.
	 */
	private static final float minHeight=0.01f, maxHeight=0.99f;
	private int topbarHeight=0;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		context = this;
		if(!getBundle()) {
			finish();
		} else {
			// Waits for layout 
			new AddHackButtons().execute();
		}
	}

	/**
	 * Asyncronous task that waits for half a second before adding the buttons.
	 * The reason we have to wait is because the image isn't ready before then. Otherwise the buttons which needs the images size wont work.
	 */
	private class AddHackButtons extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs on the UI thread after the wait, so views can be measured and added here.
		 */
		@Override
		protected void onPostExecute(Void result) {
			MyClickListener myClick = new MyClickListener();
			View topBar = findViewById(R.id.menuBar);

			rl.setOnClickListener(myClick);

			if(spotsX.length != spotsY.length ||
					texts.size() != spotsX.length) {
				System.err.println("Coordinates of buttons don't match!");
				finish();
			}
			// These sizes are only meaningful after layout, which the delay in doInBackground
			// waits for.
			boundaryX = img.getWidth();
			boundaryY = img.getHeight();
			topbarHeight = topBar.getHeight();
			System.out.println(boundaryX+", "+boundaryY);
			for(int i = 0; i < spotsX.length; i++) {
				ImageView button = new ImageView(context);

				button.setOnClickListener(myClick);
				if(icon!=null) 
					button.setBackgroundDrawable(icon);
				button.setTag(Integer.valueOf(i));
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(46, 46);

				// The 46-pixel button is shifted by 23 to centre it on the spot; with boundaryX
				// 800, spotsX 0.25 and image left 0, the left margin is 177. The top bar height is
				// added because the spot y is measured from the image top.
				lp.setMargins(img.getLeft()+ (int)(spotsX[i]*boundaryX)-23, (int)(spotsY[i]*boundaryY)-23+topbarHeight, 0, 0);
				button.setLayoutParams(lp);
				rl.addView(button);

				buttons.add(button);
			}

			rl.invalidate();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				System.out.println("Waiting...");
				// Sleeps off the UI thread so the activity can finish its layout before
				// onPostExecute runs.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}

	}

	/**
	 * Gets items from intent bundle This method parses to a bool, so we know if it loaded correctly.
	 * @return true if intent has all parrams
	 */
	private boolean getBundle() {
		Bundle bundle = getIntent().getExtras();
		// All five keys must be present; otherwise onCreate finishes the activity.
		if(bundle != null && bundle.containsKey("ZONE_IMAGE") &&
				bundle.containsKey("ZONE_TEXTS_ARRAY") &&
				bundle.containsKey("ZONE_X_ARRAY") &&
				bundle.containsKey("ZONE_Y_ARRAY") &&
				bundle.containsKey("ZONE_ICON")
				) {

			setContentView(R.layout.zone_layout);
			rl = (RelativeLayout)findViewById(R.id.zone_layout_parent);

			img = (ImageView)findViewById(R.id.main_img);
			String imageName = bundle.getString("ZONE_IMAGE");
			Bitmap bm = BitmapFactory.decodeFile(PrefHandler.getBasePath(context, true)+imageName); 
			img.setImageBitmap(bm);
			String iconName = bundle.getString("ZONE_ICON");
			Bitmap bmd = BitmapFactory.decodeFile(PrefHandler.getBasePath(this, true)+iconName); 
			icon = new BitmapDrawable(bmd);

			texts = bundle.getStringArrayList("ZONE_TEXTS_ARRAY");

			List<Integer> pointsX = bundle.getIntegerArrayList("ZONE_X_ARRAY");
			List<Integer> pointsY = bundle.getIntegerArrayList("ZONE_Y_ARRAY");

			spotsX = new float[pointsX.size()];
			spotsY = new float[pointsY.size()];

			// Converts percentages to fractions, for example 25 becomes 0.25. The loop runs over
			// the X list, and the Y list is indexed with the same positions.
			for(int i = 0; i < pointsX.size(); i++) {
				spotsX[i] = pointsX.get(i).intValue()/100f;
				spotsY[i] = pointsY.get(i).intValue()/100f;
			}

			/* ROTATION BLOCK BEGIN */
			boolean landscape = bundle.getBoolean("SLIDE_ORIENTATION");
			// Bundle.getBoolean returns false for a missing key, so the screen is locked to
			// portrait unless SLIDE_ORIENTATION is true.
			if(!landscape) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			/* ROTATION BLOCK END */

			String back_title = bundle.getString("BACK_TITLE");
			if(back_title != null) {
				((Button)findViewById(R.id.top_back_button)).setText(back_title);
			}
			return true;
		}

		return false;
	}

	/**
	 * Called when buttons are clicked
	 * @param v: Button clicked
	 */
	public void buttonClicked(View v) {
		switch(v.getId()) {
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

	/**
	 * Called when back button is pressed
	 */
	@Override
	public void onBackPressed() {
		InfographicHelper.infographicBackButton(this);
	}
	
	
	private void placeTextView(View v) {
		System.out.println("When placing textview: "+img.getWidth()+", "+img.getHeight());
		// The text view is inflated and added only once, on the first click, and reused
		// afterwards.
		if(tv == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.zone_text, null);

			rl.addView(layout);
			tv = (TextView)layout.findViewById(R.id.dialog_custom_tv);
			tv.bringToFront();
		}
		// A visible text box is hidden by any click, whether on a spot or on the layout. Only a
		// spot button opens a new one.
		if(tv.getVisibility()==View.VISIBLE) {
			tv.setAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
			tv.setVisibility(View.INVISIBLE);
		}
		else if(v instanceof ImageView) { // Make sure that the view is an image
			Point center = new Point(boundaryX/2,boundaryY/2); // Get center point 
			// The x value is made relative to the image's left edge. The y value includes the top
			// bar offset used when placing the button.
			Point buttonPoint = new Point(v.getLeft()+v.getWidth()/2-img.getLeft(),v.getTop()+v.getHeight()/2); // Get the center of the button clicked
			
			int textW = (int)(textWidth*boundaryX), textH = (int)(textHeight*boundaryY); 

			Point tvPoint = new Point(0,0); // Position for TextView
			if(buttonPoint.x < center.x) {// If the button isn't on the right side of the image
				// A spot in the left half centres the text in the space to its right; with
				// boundaryX 800, button x 200 and textW 360, this gives 200 + 300 − 180 = 320 plus
				// the image left.
				tvPoint.x = img.getLeft()+buttonPoint.x+(boundaryX-buttonPoint.x)/2-textW/2;
				// Centres the box on the button vertically, clamped between 1% and 99% of the
				// image height; with boundaryY 1000 and textH 500, button y 100 gives −150, which
				// is raised to 10.
				tvPoint.y = (int)(Math.min(Math.max(minHeight*boundaryY, buttonPoint.y-textH/2),maxHeight*boundaryY-textH));
			} else {
				// This reduces to buttonPoint.x/2 − textW/2, centring the text between the image's
				// left edge and the button; with button x 600 and textW 360, this gives 120.
				tvPoint.x = img.getLeft()+(boundaryX-(boundaryX-buttonPoint.x))/2-textW/2;
				tvPoint.y = (int)(Math.min(Math.max(minHeight*boundaryY, buttonPoint.y-textH/2),maxHeight*boundaryY-textH));
			}

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(tvPoint.x, tvPoint.y, 0, 0);
			lp.width = (int)(textWidth*boundaryX);

			// The tag set when the button was created is its index into texts.
			int value = ((Number)v.getTag()).intValue();
			tv.setText(texts.get(value));

			tv.setLayoutParams(lp);
			tv.setAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));

			tv.setVisibility(View.VISIBLE);

			rl.invalidate();
			tv.invalidate();
			tv.bringToFront();
		}
	}

	private class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			placeTextView(v);
		}
	}
}
