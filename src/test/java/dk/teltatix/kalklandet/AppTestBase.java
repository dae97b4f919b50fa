package dk.teltatix.kalklandet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Stack;
import java.util.function.BooleanSupplier;

import org.junit.Before;

import dk.teltatix.kalklandet.browser.BrowserActivity;

/** Resets the app's static state between tests and waits for its background tasks. */
public abstract class AppTestBase {

	@Before
	public void resetStatics() throws Exception {
		setStatic(PrefHandler.class, "prefs", null);
		setStatic(ToastHandler.class, "toast", null);
		Field history = BrowserActivity.class.getDeclaredField("history");
		history.setAccessible(true);
		((Stack<?>) history.get(null)).clear();
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds, for AsyncTasks that work on real threads. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
