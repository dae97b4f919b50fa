package dk.teltatix.kalklandet;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import dk.teltatix.kalklandet.browser.BrowserActivity;

/**
 * Starts the app as its host would: BrowserActivity, past the splash. Prints what the WebView
 * shows and saves the screen to the file named by -Dscreenshot (target/screen.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTestBase {

	@Test
	public void launch() throws Exception {
		BrowserActivity activity = Robolectric.setupActivity(BrowserActivity.class);
		waitFor(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE);

		WebView webview = activity.findViewById(R.id.webview);
		String url = shadowOf(webview).getLastLoadedUrl();
		System.out.println("The app shows: " + (url != null ? url : shadowOf(webview).getLastLoadDataWithBaseURL().data));

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("screenshot", "target/screen.png"));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
