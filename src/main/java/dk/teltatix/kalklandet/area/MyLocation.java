/*
 * Asks the GPS and network providers for updates and hands one location to the caller's
 * LocationResult. That location is either the first fix that arrives or, after WAIT, the newest
 * last known fix. Both paths call stop first, which cancels the other path. They share lm and
 * locationResult, so whichever runs first decides the result.
 */
package dk.teltatix.kalklandet.area;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;

/**
 * Fetches one location: the first fix from the enabled providers or, if none arrives in time, the
 * newest last known location (or null).
 */
public class MyLocation {
	/**
	 * The time in milliseconds (20 s) before the code falls back to the last known locations.
	 */
	private static final long WAIT = 20000;

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private LocationManager lm;
	private LocationResult locationResult;
	private final Handler handler = new Handler();
	private final String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			stop();
			locationResult.gotLocation(location);
		}
	};

	private final Runnable lastKnown = new Runnable() {
		@Override
		public void run() {
			stop();
			Location newest = null;
			for (String provider : providers) {
				Location l = lm.getLastKnownLocation(provider);
				// Picks by fix time. A GPS fix stamped 1000 and a network fix stamped 2000 yield
				// the network fix; if neither provider has one, the result is null.
				if (l != null && (newest == null || l.getTime() > newest.getTime()))
					newest = l;
			}
			locationResult.gotLocation(newest);
		}
	};

	/**
	 * Returns false when no location provider is enabled; the result then never comes.
	 */
	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = false;
		for (String provider : providers) {
			if (lm.isProviderEnabled(provider)) {
				// A minTime and minDistance of 0 ask for every update; the first update ends the
				// request through stop.
				lm.requestLocationUpdates(provider, 0, 0, listener);
				enabled = true;
			}
		}
		// The timeout is armed only when some provider is listening, so a false return leaves
		// nothing pending.
		if (enabled)
			handler.postDelayed(lastKnown, WAIT);
		return enabled;
	}

	private void stop() {
		handler.removeCallbacks(lastKnown);
		lm.removeUpdates(listener);
	}
}
