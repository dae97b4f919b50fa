/*
 * Extends Robolectric's ShadowWebView for every WebView in the tests that list it. The browser
 * reads titles and history from its WebView, so these overrides supply them from the file the URL
 * names. getTitle reads that file on every call. copyBackForwardList wraps the current URL and
 * title as a list of one item.
 */
package dk.teltatix.kalklandet;

import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the part of the WebView's renderer that Robolectric leaves out: a loaded local page has
 * its <title> as the title, the back-forward list holds the current page, and a page loaded from
 * data has its history URL, about:blank when none is given, as its URL.
 */
@Implements(WebView.class)
public class PageWebViewShadow extends ShadowWebView {

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		// Without this substitution, a data load without a history URL would leave the page with
		// no URL to report.
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl == null ? "about:blank" : historyUrl);
	}

	@Implementation
	@Override
	protected String getTitle() {
		String url = getUrl();
		// A URL that is not a file URL, about:blank included, is returned as the title; a null URL
		// gives null.
		if (url == null || !url.startsWith("file:"))
			return url;
		try {
			String page = new String(Files.readAllBytes(Paths.get(url.replaceFirst("^file:/+", "/"))), StandardCharsets.UTF_8);
			// The non-greedy match takes the first title. A title split across lines is not
			// matched, because . does not match a newline.
			Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(page);
			return title.find() ? title.group(1) : "";
		} catch (IOException e) {
			return null;
		}
	}

	@Implementation
	@Override
	protected WebBackForwardList copyBackForwardList() {
		final String url = getUrl();
		final String title = getTitle();
		final WebHistoryItem item = new WebHistoryItem() {
			public int getId() { return 0; }
			public String getUrl() { return url; }
			public String getOriginalUrl() { return url; }
			public String getTitle() { return title; }
			public android.graphics.Bitmap getFavicon() { return null; }
			protected WebHistoryItem clone() { return this; }
		};
		// Every index returns the same item, so the list always has size 1 and current index 0.
		return new WebBackForwardList() {
			public WebHistoryItem getCurrentItem() { return item; }
			public int getCurrentIndex() { return 0; }
			public WebHistoryItem getItemAtIndex(int index) { return item; }
			public int getSize() { return 1; }
			protected WebBackForwardList clone() { return this; }
		};
	}
}
