package dk.teltatix.kalklandet.game;

import android.os.Handler;
import android.widget.TextView;

/**
 * Types text into a TextView one character per tick on the shared handler. stopRunning stops it
 * after the current tick.
 */
public class TypeWriterFunctionality {
	
	private boolean running = true;
	
	// the handler that runs the Runnables
	public static Handler mHandler = new Handler();
	
	public TypeWriterFunctionality (TextView tv, String text, long delay) {
		mHandler.postDelayed(new MyTypeWriterRunnable(tv, text, delay), 0);
	}
	
	public void stopRunning () {
		running = false;
	}
	
	public class MyTypeWriterRunnable implements Runnable {
		
		// counter for character placement
		private int count = 0;
		
		// the text to be displayed
		private String displayText;
		
		// the delay between letters
		private long delay;
		
		// the text view to be manipulated
		private TextView tv;
		
		public MyTypeWriterRunnable (TextView view, String text, long del) {
			displayText = text;
			delay = del;
			tv = view;
		}
		
		
		@Override
		public void run() {
			// add one character to the count
			count++;
			
			// The text must not be empty. With an empty string the first tick asks for
			// substring(0, 1) and throws.
			tv.setText(displayText.substring(0, count));

			// re-post after the delay if the count hasn't reached the end of displayText
			if (count < displayText.length() && running) {
				mHandler.postDelayed(this, delay);
			} else {
				count = 0;
				running = false;
			}
		}
		
	}
}
