/*
 * Base activity for an image whose texts are picked by touch. initialize reads an image file name,
 * a text list and a percentage spot list from a bundle, shows the image and installs a touch
 * listener. On touch down and move the listener asks the subclass to show the nearest text, and on
 * a tap without dragging it asks it to toggle the top bar. Subclasses must set a layout holding
 * R.id.main_img before calling initialize; an incomplete bundle ends the activity with a toast.
 */
package dk.teltatix.kalklandet.area;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import dk.teltatix.kalklandet.Const;
import dk.teltatix.kalklandet.InfographicHelper;
import dk.teltatix.kalklandet.PrefHandler;
import dk.teltatix.kalklandet.R;
import dk.teltatix.kalklandet.ToastHandler;

import java.util.List;

/**
 * Abstract class handling everything regarding a hot area image with texts.
 * Overriding classes only have to worry about displaying the text in their specific way.
 *
 */
public abstract class HotArea extends Activity {
	
	/** The spots on the image where the texts should be shown, in percent */
	protected List<Integer> spots;
	/** The texts to be shown */
	protected List<String> texts;
	
	/**
	 * Initializes the HotArea
	 * @param b The bundle holding values for the hotArea-image
	 */
	protected void initialize(Bundle b){		
		// check for data in bundle
		if (validateBundle(b)){	
			System.out.println("Initializing ...");
			// The image name is relative to getBasePath(this, true); texts and spots come from the
			// same bundle and are read later by showText.
			String imageFileName = PrefHandler.getBasePath(this, true)+b.getString("SLIDE_IMAGE_NAME");
			Bitmap bm = BitmapFactory.decodeFile(imageFileName);			
			((ImageView)findViewById(R.id.main_img)).setImageBitmap(bm);
			texts = b.getStringArrayList("SLIDE_TEXTS_ARRAY");
			spots = b.getIntegerArrayList("SLIDE_INT_ARRAY");
			
			// Set up the click listener
			findViewById(R.id.main_img).setOnTouchListener(new View.OnTouchListener() {
				
				private PointF downPoint = new PointF(0, 0);
				boolean moved = false;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					// Down clears the drag flag, shows text at once and records the start point
					// for the move threshold.
					case MotionEvent.ACTION_DOWN:						
						moved = false;
						showText(event.getX(), event.getY());
						downPoint = new PointF(event.getX(), event.getY());
						break;
					case MotionEvent.ACTION_MOVE:
						// detect movement									
						if (InfographicHelper.dist(new PointF(event.getX(), event.getY()), downPoint) > Const.MAX_MOVE_DIST){
							// Once the finger is more than Const.MAX_MOVE_DIST from the down
							// point, the whole gesture counts as a drag, even if it returns.
							moved = true;
						}
						
						showText(event.getX(), event.getY());
						break;
					case MotionEvent.ACTION_UP:
						// don't do anything if moved
						if (moved) break;
						
						// Only a tap without drag toggles the top bar.
						toggleTopBarVisibility();
						break;
					}
					// Consuming every event keeps MOVE and UP arriving for this view.
					return true;
				}
			});
		} else {
			System.out.println("Bundle not complete ...");
			ToastHandler.showToast(this, R.string.bundle_error);
			// Closes the activity because showText would have no spots or texts to work with.
			finish();
		}
	}
	
	/**
	 * Shows the text closest to the given point.
	 * @param xPos The x coordinate of the touch
	 * @param yPos The y coordinate of the touch
	 */
	protected abstract void showText(float xPos, float yPos);
	
	/**
	 * Shows or hides the top bar with menu button and back button.
	 */
	protected abstract void toggleTopBarVisibility();
	
	@Override
	public void onBackPressed() {
		InfographicHelper.infographicBackButton(this);
	}
	
	public void buttonClicked(View v){
		switch (v.getId()) {
		// The K button and the menu button both return to the home screen.
		case R.id.top_k_button:
			InfographicHelper.finishInfographicToHome(this);
			break;
		case R.id.top_menuButton:
			InfographicHelper.finishInfographicToHome(this);
			break;
		case R.id.top_back_button:
			InfographicHelper.infographicBackButton(this);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Checks if the given bundle is not null and contains all the required keys
	 * @param b The bundle to check
	 * @return true if the bundle holds all required values
	 */
	protected boolean validateBundle(Bundle b){
		// All three keys must exist; their values are not checked, so a key holding null still
		// passes.
		if (b == null) return false;
		if (!b.containsKey("SLIDE_IMAGE_NAME")) return false;
		if (!b.containsKey("SLIDE_INT_ARRAY")) return false;
		if (!b.containsKey("SLIDE_TEXTS_ARRAY")) return false;
		
		return true;
	}

}
