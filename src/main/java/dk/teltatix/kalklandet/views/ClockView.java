/*
 * Draws a round progress clock: a background circle, a foreground wedge swept from 12 o'clock in
 * proportion to elapsed time, and optional centred white text. setTime stores the values and
 * requests a redraw, and onDraw renders from them.
 */
package dk.teltatix.kalklandet.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import dk.teltatix.kalklandet.R;

public class ClockView extends View {

	private float angle;
	private Paint paint = new Paint();
	private RectF rect;
	private String timeText;

	public ClockView(Context c, AttributeSet attrs) {
		super(c, attrs);

		paint.setAntiAlias(true);
		rect = new RectF();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		paint.setColor(getResources().getColor(R.color.clock_bg));
		
		int _x = getWidth() / 2;
		int _y = getHeight() / 2;

		// Both sides use the width, so the wedge matches the circle only in a square view; the
		// circle itself is centred on half the height.
		rect.set(0, 0, _x * 2, _x * 2);
		canvas.drawCircle(_x, _y, _x, paint);
		
		paint.setColor(getResources().getColor(R.color.clock_fg));
		canvas.drawArc(rect, -90, angle, true, paint);
		if (timeText != null){
			paint.setColor(Color.WHITE);
			// Text size is half the radius, and the baseline sits a quarter radius below the
			// centre so the text looks roughly centred.
			paint.setTextSize(0.5f * _x);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			canvas.drawText(timeText, _x, _y + 0.25f*_x, paint);
		}
		
		super.onDraw(canvas);
	}

	public void setTime(float pos, float duration, String timeText) {
		this.timeText = timeText;
		// With pos 15 and duration 60, the angle is 6 × 15 = 90 degrees, a quarter wedge; a
		// duration of zero gives a non-finite angle.
		this.angle = (360 / duration) * pos;
		invalidate();
	}

}
