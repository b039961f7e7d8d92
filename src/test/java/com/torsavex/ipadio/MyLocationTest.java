/*
 * Tests location lookup on the upload page and in the MyLocation class. A Geocoder shadow returns
 * one fixed two-line UK address for any point. The helper gps turns the two providers on or off on
 * the shadow LocationManager, the helper fix builds a Location with a timestamp, and the helper
 * advance moves the main looper clock so timeouts fire. The page tests read the static
 * uploaddetails.tvLocation and pbLoadingLocation views. The last test drives MyLocation directly
 * to check which location it reports and when.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import host.Phone;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** The upload page finds the location, shows its address and sends the coordinates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyLocationTest.DeviceGeocoder.class)
public class MyLocationTest {

	/** The phone's geocoding service: one address for any point. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Returns the same single address for every point; the page shows its second line followed
		 * by from gps.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.UK);
			a.setAddressLine(0, "1 Quay Hill");
			a.setAddressLine(1, "Exeter");
			return Collections.singletonList(a);
		}
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	static ShadowLocationManager gps(boolean gps, boolean network) {
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
		return lm;
	}

	static Location fix(String provider, double lat, double lng, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The time matters only for the last-known fallback, where the newest time wins.
		l.setTime(time);
		return l;
	}

	static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void fixIsShownAsAnAddressAndSentWithTheBroadcast() throws Exception {
		Phone.home();
		ShadowLocationManager lm = gps(true, false);
		uploaddetails page = ConnectionChangeReceiverTest.openUploadPage();
		assertEquals("Finding your location", uploaddetails.tvLocation.getText().toString());
		lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 50.7236, -3.5275, System.currentTimeMillis()));
		// Once a location arrives, the search stops: the spinner is hidden and no update listeners
		// remain.
		Phone.until(() -> uploaddetails.tvLocation.getText().toString().equals("Exeter from gps"), 5000);
		assertEquals(View.GONE, uploaddetails.pbLoadingLocation.getVisibility());
		assertTrue(lm.getLocationUpdateListeners().isEmpty());

		ConnectionChangeReceiverTest.upload(page, "Located report");
		Phone.until(() -> ConnectionChangeReceiverTest.listed("Located report"), 20000);
		// The queued broadcast carries the coordinates as strings, exactly as reported.
		assertTrue(ConnectionChangeReceiverTest.listed("\"latitude\":\"50.7236\",\"longitude\":\"-3.5275\""));
	}

	@Test
	public void noProviderGivesTheRetryTextAfterTheTimeout() throws Exception {
		Phone.home();
		gps(false, false);
		ConnectionChangeReceiverTest.openUploadPage();
		// With no provider the first search times out at 20 s: at 19 s the text is unchanged, and
		// at 20 s the retry text appears.
		advance(19000);
		assertEquals("Finding your location", uploaddetails.tvLocation.getText().toString());
		advance(1000);
		assertEquals("Sorry, problem getting your location. Try again?", uploaddetails.tvLocation.getText().toString());
		// A tap searches again, for 30 s this time.
		uploaddetails.tvLocation.performClick();
		// 29 s and then 30 s bracket the longer timeout used on a retry.
		advance(29000);
		assertEquals("Finding your location", uploaddetails.tvLocation.getText().toString());
		advance(1000);
		assertEquals("Sorry, problem getting your location. Try again?", uploaddetails.tvLocation.getText().toString());
	}

	@Test
	public void locationOffInSettingsStartsNoSearch() throws Exception {
		// Turning the setting off before the page opens hides the location text and registers no
		// listeners.
		PreferenceManager.getDefaultSharedPreferences(Phone.home()).edit().putBoolean(ipadioApp.SETTING_USE_LOCATION, false).commit();
		ShadowLocationManager lm = gps(true, true);
		ConnectionChangeReceiverTest.openUploadPage();
		assertEquals(View.GONE, uploaddetails.tvLocation.getVisibility());
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void firstFixOnlyThenNewestLastKnownAtTimeoutAndNothingAfterEndSearch() {
		Phone.setUp();
		ShadowLocationManager lm = gps(true, true);
		List<Location> got = new ArrayList<>();
		MyLocation.LocationResult result = new MyLocation.LocationResult() {
			public void gotLocation(Location location) {
				got.add(location);
			}
		};
		MyLocation search = new MyLocation();
		// The network location at time 1000 arrives first and is the only one reported; the later
		// gps location and the 20 s timeout add nothing.
		search.getLocation(RuntimeEnvironment.getApplication(), result, 20000);
		lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 1, 2, 1000));
		lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 3, 4, 2000));
		advance(30000);
		assertEquals(1, got.size());
		assertEquals(1, got.get(0).getLatitude(), 0);

		// With nothing delivered before the timeout, the newest last-known location is reported:
		// network's time 9000 beats gps's 1000, giving latitude 7.
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 5, 6, 1000));
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 7, 8, 9000));
		search.getLocation(RuntimeEnvironment.getApplication(), result, 20000);
		advance(20000);
		assertEquals(2, got.size());
		assertEquals(7, got.get(1).getLatitude(), 0);

		search.getLocation(RuntimeEnvironment.getApplication(), result, 20000);
		// Ending the search removes its listeners and cancels its timeout, so neither the later
		// gps location nor 30 s of clock adds a result.
		search.endSearch();
		lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 9, 9, 3000));
		advance(30000);
		assertEquals(2, got.size());
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
	}
}
