package dk.teltatix.kalklandet.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dk.teltatix.kalklandet.AppTestBase;
import dk.teltatix.kalklandet.R;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest extends AppTestBase {

	@Test
	public void startsWithBundledPageWithoutContent() {
		BrowserActivity activity = Robolectric.setupActivity(BrowserActivity.class);
		waitFor(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE);

		WebView webview = activity.findViewById(R.id.webview);
		assertEquals("file:///android_asset/", shadowOf(webview).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(webview).getLastLoadDataWithBaseURL().data.contains("http://test/"));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.top_back_button).getVisibility());
	}
}
