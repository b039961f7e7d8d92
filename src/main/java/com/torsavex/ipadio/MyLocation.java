/*
 * Runs one location search. getLocation cancels any earlier search, registers the listener with
 * every enabled GPS or network provider and schedules a timeout. The first fix, or the timeout's
 * newest last-known location (or null), goes to finish. finish removes the updates and timeout
 * before calling the result, so each search reports at most once. Everything runs on the main
 * looper.
 */
package com.torsavex.ipadio;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * One location search: listens to the enabled GPS and network providers and hands the first fix to
 * the result once. When the time runs out it hands over the newest last known location, or null.
 */
public class MyLocation {

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private LocationManager lm;
	private LocationResult locationResult;
	/**
	 * The timeout and the location updates both run on the main looper, so finish is never entered
	 * by two threads at once.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			finish(location);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	private final Runnable timeout = new Runnable() {
		public void run() {
			Location best = null;
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				try {
					Location last = lm.getLastKnownLocation(provider);
					// Picks the fix with the newest timestamp; a provider that throws is logged
					// and skipped.
					if (last != null && (best == null || last.getTime() > best.getTime())) best = last;
				} catch (Exception e) {
					Log.e("MyLocation", "No last location from " + provider, e);
				}
			}
			finish(best);
		}
	};

	public void getLocation(Context context, LocationResult result, int timeoutMs) {
		// Cancels the previous search first, so its result is never called.
		endSearch();
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				// A minimum time and distance of 0 mean any first fix ends the search. If no
				// provider is enabled, only the timeout can end it.
				if (lm.isProviderEnabled(provider)) lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
			} catch (Exception e) {
				Log.e("MyLocation", "Cannot listen to " + provider, e);
			}
		}
		handler.postDelayed(timeout, timeoutMs);
	}

	private void finish(Location location) {
		// Copied before endSearch clears the field, so a second call to finish finds null and the
		// result is called only once.
		LocationResult result = locationResult;
		endSearch();
		if (result != null) result.gotLocation(location);
	}

	public void endSearch() {
		handler.removeCallbacks(timeout);
		// lm is still null if endSearch runs before the first getLocation.
		if (lm != null) lm.removeUpdates(listener);
		locationResult = null;
	}
}
