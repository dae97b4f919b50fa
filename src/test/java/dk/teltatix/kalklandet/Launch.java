/*
 * A diagnostic run rather than an assertion. It starts the app and, if the WebView has not loaded
 * a URL, taps the download link and waits for either a page or a toast. It then prints the shown
 * URL, or the HTML loaded as data, renders the window's decor view into a bitmap under native
 * graphics, and writes it out as a PNG.
 */
package dk.teltatix.kalklandet;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;


/**
 * Starts the app as its host would: BrowserActivity, past the splash, on a device with 1 GB free.
 * Without content it follows the bundled page's download link. Prints what the WebView shows and
 * saves the screen to the file named by -Dscreenshot (target/screen.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTestBase {

	@Test
	public void launch() throws Exception {
		registerFreeSpace();
		browser = startBrowser();
		// shown() stays null while the WebView has only loaded data, not a URL.
		if (shown() == null) {
			// Only the bundled page is there: follow its link to fetch the content, as a user would
			System.out.println("The app shows the bundled page; following " + Const.DOWNLOAD_DUMMY_URL);
			tap(Const.DOWNLOAD_DUMMY_URL);
			// Either outcome ends the wait: a page has loaded, or a toast such as an error has
			// appeared.
			waitFor(() -> shown() != null || ShadowToast.getLatestToast() != null);
		}
		if (ShadowToast.getLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("The app shows: " + (shown() != null ? shown() : shadowOf(webview()).getLastLoadDataWithBaseURL().data));

		View screen = browser.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode makes draw produce real pixels.
		screen.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("screenshot", "target/screen.png"));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless and ignores the quality argument.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
