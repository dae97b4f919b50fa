/*
 * A WebView subclass that adds only the inflation constructor, so layout XML can create it with
 * its attributes.
 */
package dk.teltatix.kalklandet.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of browser_layout that BrowserActivity shows the content pages in.
 */
public class CustomBrowser extends WebView {

	public CustomBrowser(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
