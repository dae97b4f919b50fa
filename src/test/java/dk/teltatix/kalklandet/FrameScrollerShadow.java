/*
 * A Robolectric shadow for Scroller, active in tests that list it in @Config. It wraps
 * computeScrollOffset and still runs the real method through the reflector.
 */
package dk.teltatix.kalklandet;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.SystemClock;
import android.widget.Scroller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's clock stands still while its looper runs, so a fling that reposts itself until
 * its Scroller finishes would never end. Each look at a Scroller lets one frame's time pass, as
 * the display would.
 */
@Implements(Scroller.class)
public class FrameScrollerShadow {
	@RealObject
	private Scroller realScroller;

	@Implementation
	protected boolean computeScrollOffset() {
		// Under Robolectric, SystemClock.sleep moves the fake clock forward by 16 ms, about one 60
		// Hz frame, instead of blocking.
		SystemClock.sleep(16);
		// @Direct calls the real Scroller code rather than this shadow again, which would recurse.
		return reflector(ScrollerReflector.class, realScroller).computeScrollOffset();
	}

	@ForType(Scroller.class)
	interface ScrollerReflector {
		@Direct
		boolean computeScrollOffset();
	}
}
