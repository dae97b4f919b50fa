/*
 * Button that swaps its typeface for the limestone_light font from the app assets in every
 * constructor, so the font applies whether the button is built from XML or in code.
 */
package dk.teltatix.kalklandet.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonPlus extends Button {

	public ButtonPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context);
	}

	public ButtonPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context);
	}

	public ButtonPlus(Context context) {
		super(context);
		setCustomFont(context);
	}

	/**
	 * Reads the font file again for each button instance.
	 */
	private void setCustomFont(Context ctx) {
		Typeface limestone_light = Typeface.createFromAsset(ctx.getAssets(),
				"fonts/limestone_light.otf");

		setTypeface(limestone_light);
	}

}
