/*
 * Simulates network changes by setting the shadow ConnectivityManager's active network and sending
 * CONNECTIVITY_ACTION. It then checks three effects: the footer's text and art, the upload queue
 * held by databaseHelper, and whether ipadioApp.uploadingAllowed lets queued uploads go. Uploads
 * are made through uploaddetails with a copied clip, and listed asks the server's channel 101 list
 * whether a title has arrived. Order matters inside each test: the network is set offline before
 * uploading, so the upload is queued rather than sent.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;

import host.Phone;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The footer shows the connection; uploads made offline are queued and resume with it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionChangeReceiverTest {

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	/** The network changes as the system reports it: a new active network and the broadcast. */
	static void network(int type, int subtype, boolean connected) {
		Context app = RuntimeEnvironment.getApplication();
		// A lost connection is modelled as no active network at all, not as a NetworkInfo in a
		// disconnected state.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED) : null);
		// The app's receiver reacts to this system broadcast; the short run gives it time before
		// anything is asserted.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.run(100);
	}

	/** The upload page as the video page opens it, for a recorded clip. */
	static uploaddetails openUploadPage() throws Exception {
		// The clip goes where the video page records, under the app's temporary video name,
		// replacing any earlier copy so repeated tests do not fail on an existing file.
		File clip = new File(ipadioApp.getRecordingsDirectory() + ipadioApp.getTempoaryVideoFileName());
		clip.getParentFile().mkdirs();
		Files.copy(new File("stubs/api/data/clip.mp4").toPath(), clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), uploaddetails.class);
		i.putExtra("filesrc", clip.getPath());
		i.putExtra("fileformat", "mp4");
		// The extras give the path and format, as the video page passes them.
		return (uploaddetails) Phone.show(i);
	}

	/** Titles the upload and sends it to the first channel; returns the uploads page. */
	static broadcastsupload upload(Activity page, String title) {
		((EditText) page.findViewById(R.id.etTitle)).setText(title);
		page.findViewById(R.id.ivUpload).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return Phone.until(broadcastsupload.class, 10000);
	}

	static boolean listed(String text) {
		try {
			return Phone.get("channels/101/broadcasts.json?udid=" + ipadioApp.udid(RuntimeEnvironment.getApplication())
					+ "&imageWidth=100&imageHeight=100&showPrivate=1&showNonLive=1").contains(text);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int footerArt(Activity page) {
		// Tells the footer art apart by the resource its drawable was built from.
		return shadowOf(((ImageView) page.findViewById(R.id.ivfooterstatus)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void uploadMadeOfflineIsQueuedAndGoesOutWhenTheConnectionReturns() throws Exception {
		Phone.home();
		network(ConnectivityManager.TYPE_WIFI, 0, false);
		uploaddetails page = openUploadPage();
		// With no active network, the footer reads None in red.
		assertEquals("None", page.tvfooterstatus.getText().toString());
		assertEquals(R.drawable.footerconnectionred, footerArt(page));

		broadcastsupload uploads = upload(page, "Queued while offline");
		assertEquals("Upload queued", ShadowToast.getTextOfLatestToast());
		// The upload waits as one database row, and after a second it has still not reached the
		// server.
		assertEquals(1, new databaseHelper(uploads).getAllUploadDetails().size());
		Phone.run(1000);
		assertFalse(listed("Queued while offline"));

		network(ConnectivityManager.TYPE_WIFI, 0, true);
		// Restoring Wi-Fi releases the queue: the title gets listed, and the row then leaves the
		// database.
		Phone.until(() -> listed("Queued while offline"), 20000);
		Phone.until(() -> new databaseHelper(uploads).getAllUploadDetails().isEmpty(), 5000);
	}

	@Test
	public void wifiOnlyKeepsTheQueueOnAMobileConnection() throws Exception {
		Activity home = Phone.home();
		// With Wi-Fi only set, a mobile connection must not release the queue.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean(ipadioApp.SETTING_UPLOAD_WIFI_ONLY, true).commit();
		network(ConnectivityManager.TYPE_WIFI, 0, false);
		upload(openUploadPage(), "Waits for Wi-Fi");
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true);
		Phone.run(2000);
		// After two seconds on UMTS, the row is still queued and nothing is listed.
		assertEquals(1, new databaseHelper(home).getAllUploadDetails().size());
		assertFalse(listed("Waits for Wi-Fi"));

		network(ConnectivityManager.TYPE_WIFI, 0, true);
		Phone.until(() -> listed("Waits for Wi-Fi"), 20000);
	}

	@Test
	public void footerColourFollowsTheLinkSpeed() throws Exception {
		Activity home = Phone.home();
		// Each case holds the network type, the mobile subtype, the footer text (null where it is
		// not checked) and the art: Wi-Fi and LTE green, UMTS orange, EDGE red.
		Object[][] cases = {
				{ ConnectivityManager.TYPE_WIFI, 0, "Wi-Fi", R.drawable.footerconnectiongreen },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, null, R.drawable.footerconnectiongreen },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, null, R.drawable.footerconnectionorange },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, null, R.drawable.footerconnectionred } };
		for (Object[] c : cases) {
			network((Integer) c[0], (Integer) c[1], true);
			((clsStandardPage) home).refreshFooterInfo();
			if (c[2] != null) assertEquals(c[2], ((clsStandardPage) home).tvfooterstatus.getText().toString());
			// The message names the subtype so that a failing case can be told apart.
			assertEquals("network " + c[1], c[3], footerArt(home));
			// Every connected case, even EDGE, allows uploading.
			assertTrue(ipadioApp.uploadingAllowed(home));
		}
		// Only a change marks the footer for redraw.
		ipadioApp.footerDataChange = false;
		// A check while still on EDGE is no change, so the flag stays false; going offline then
		// sets it and stops uploads.
		ConnectionChangeReceiver.checkConnectivity(home);
		assertFalse(ipadioApp.footerDataChange);
		network(ConnectivityManager.TYPE_WIFI, 0, false);
		assertTrue(ipadioApp.footerDataChange);
		assertFalse(ipadioApp.uploadingAllowed(home));
	}
}
