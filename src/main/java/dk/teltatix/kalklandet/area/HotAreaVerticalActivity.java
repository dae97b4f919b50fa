/*
 * Vertical hot area: one marker and one text view move along the image's height to the spot
 * nearest the touch's y coordinate. onCreate sets the layout, optionally relabels the back button
 * from BACK_TITLE and registers a one-shot layout listener that records the image height. It then
 * calls initialize, and showText relies on that height to turn percentage spots into pixels.
 */
package dk.teltatix.kalklandet.area;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.teltatix.kalklandet.R;

/**
 * Subclass of {@link HotArea} which shows the text vertically
 */
public class HotAreaVerticalActivity extends HotArea {
	
	private static final int MARGIN = 10;
	private int imgHeight = 0;
	/**
	 * -1 until the first text is shown, then the index of the displayed spot, so touching the same
	 * spot again does not redraw.
	 */
	private int currentText = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vertical_layout);
		
		// Check if back title is set in bundle
		if (getIntent().getExtras() != null){
			String back_title = getIntent().getExtras().getString("BACK_TITLE");
			if (back_title != null) ((Button) findViewById(R.id.top_back_button)).setText(back_title);
		}		
		
		// Initialize image height (for calculations)
		findViewById(R.id.slide_layout).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override public void onGlobalLayout() { 
				// The listener removes itself so the height is captured once after layout; until
				// then imgHeight is 0 and every spot maps to y 0.
				findViewById(R.id.slide_layout).getViewTreeObserver().removeGlobalOnLayoutListener(this); 
				imgHeight = findViewById(R.id.main_img).getHeight();
			} 
		});
	
		initialize(getIntent().getExtras());
	}
	
	@Override
	protected void showText(float xPos, float yPos){
		if (imgHeight == 0) System.out.println("Height is zero!");
		
		// used in loop
		int closest = 0;
		float pos = 0;
		
		// find the closest marker
		float dist = Float.MAX_VALUE;
		for (int i = 0; i < this.spots.size(); i++) {					
			// Spots are percentages of image height: with imgHeight 800 and spots 10, 50, 90 the
			// positions are 80, 400, 720, so a touch at y 700 picks index 2. Only a strictly
			// smaller distance wins, so ties keep the earlier index.
			float relative = this.spots.get(i)/100f * imgHeight;		
			float newDist = Math.abs(relative - yPos);
			if (newDist < dist){
				pos = relative;
				dist = newDist;
				closest = i;
			}
		}
		
		// see if this is a new textView
		if (currentText == -1) currentText = closest; 
		else if (currentText == closest) return;
		else currentText = closest;
		
		TextView tv = (TextView)findViewById(R.id.custom_tv);
		// The old text fades out before it is moved and refilled.
		Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		tv.setAnimation(anim);
		tv.setVisibility(View.INVISIBLE);
		
		// adjust the marker
		ImageView marker = (ImageView)findViewById(R.id.vertical_marker);
		RelativeLayout.LayoutParams rLP = (RelativeLayout.LayoutParams) marker.getLayoutParams();
		// The marker's top margin is set to the chosen spot's pixel position.
		rLP.setMargins(0, Math.round(pos), 0, 0);
		
		// adjust the text
		tv.setText(texts.get(closest % texts.size()));
		// Texts are picked by index modulo their count, so extra spots reuse texts from the start.
		// In the lower half the text sits above the marker (pos 720 gives 720 − 5 − text height);
		// otherwise it sits below (pos 80 gives 110).
		int textY = (pos > imgHeight / 2) ? Math.round(pos) - MARGIN/2 - tv.getHeight() : Math.round(pos) + 3 * MARGIN;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tv.getLayoutParams();
		params.setMargins(15, textY, 5, 0);
		tv.setLayoutParams(params);
		marker.setVisibility(View.VISIBLE);

		anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		tv.setAnimation(anim);
		tv.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void toggleTopBarVisibility(){
		View v = findViewById(R.id.menuBar);
		// A visible bar slides out to the top; a hidden one slides back in.
		if (v.getVisibility() == View.VISIBLE){
			v.setAnimation(AnimationUtils.loadAnimation(this, R.anim.out_top));
			v.setVisibility(View.INVISIBLE);
		} else {
			v.setAnimation(AnimationUtils.loadAnimation(this, R.anim.in_top));
			v.setVisibility(View.VISIBLE);
		}
	}
}
