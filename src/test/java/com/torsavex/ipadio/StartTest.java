/*
 * Exercises the splashscreenloader start path. With no token it goes to login. With a token it
 * fetches the account, the channels and the user's logo, caches them in the database and opens
 * home. When a request fails it shows an error dialog whose buttons retry, exit, or work offline,
 * and work offline appears only when cached data exists. The answers helper builds a small HTTP
 * server for partial failures, and errorDialog waits for that dialog.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import host.Phone;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start (splashscreenloader) against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	/** A server answering each path that ends with a given name with that body, any other with 500; returns its base URL. */
	static String answers(String... nameBody) throws Exception {
		// Port 0 lets the system pick a free loopback port, and the port is read back from the
		// bound address.
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.createContext("/", x -> {
			byte[] b = null;
			// Each pair of arguments is a path suffix and its body. The last matching pair wins,
			// and a path that matches none gets no body.
			for (int i = 0; i < nameBody.length; i += 2) if (x.getRequestURI().getPath().endsWith(nameBody[i])) b = nameBody[i + 1].getBytes("UTF-8");
			// A length of -1 tells HttpServer there is no body, which goes with status 500.
			// Otherwise the exact byte count is declared before the body is written.
			x.sendResponseHeaders(b == null ? 500 : 200, b == null ? -1 : b.length);
			if (b != null) x.getResponseBody().write(b);
			x.close();
		});
		s.start();
		// The trailing slash gives it the same form as the other values assigned to
		// ipadioApp.apiUrl in these tests.
		return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
	}

	/** The error dialog the splash shows once its request has failed. */
	static AlertDialog errorDialog() {
		// The wait also requires isShowing, because the newest alert can exist without being on
		// screen.
		Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newInstallEndsOnLogin() {
		// setUp alone leaves no stored token, so launch must end on the login form.
		Phone.setUp();
		Phone.launch();
		Phone.until(login.class, 5000);
		assertTrue(Phone.current().findViewById(R.id.email).isShown());
	}

	@Test
	public void storedTokenLoadsUserAndChannelsCachesThemAndOpensHome() throws Exception {
		// Phone.home runs the whole start with a stored token. The checks below read what that
		// start left in static fields and on disk.
		Phone.home();
		assertEquals("user@example.com", ipadioApp.iu.email);
		assertEquals(2, ipadioApp.userChannels.length);
		assertEquals("8765", ipadioApp.userChannels[1].pinNumber);
		assertEquals(101, (int) ipadioApp.getCurrentChannelId());
		assertTrue(new File(ipadioApp.getRecordingsDirectory() + "ipadioUserLogo_logo.png").length() > 0);

		// The row cached in the database must match the server's fields, including the flags and
		// the per-channel numbers.
		databaseHelper.clsUserChannelData cache = new databaseHelper(RuntimeEnvironment.getApplication()).getUserChannelDetails();
		assertEquals(1, cache.userInfo.id);
		assertEquals("Alex", cache.userInfo.firstname);
		assertEquals(1, cache.userInfo.countryId);
		assertTrue(cache.userInfo.videoEnabled);
		assertEquals(2, cache.channelInfo.length);
		assertEquals("Field reports", cache.channelInfo[1].title);
		assertEquals("+441632960001", cache.channelInfo[0].numberToCall);
		assertEquals("4321", cache.channelInfo[0].pinNumber);
		assertTrue(cache.channelInfo[1].dataCollectionEnabled);
		// ipadioChannelId and videoWidth are compared with the in-memory channel rather than with
		// literals, so the cache must round-trip them unchanged.
		assertEquals(ipadioApp.userChannels[0].ipadioChannelId, cache.channelInfo[0].ipadioChannelId);
		assertEquals(ipadioApp.userChannels[0].videoWidth, cache.channelInfo[0].videoWidth);
	}

	@Test
	public void withTheStandInGoneTheCachedDataWorksOffline() throws Exception {
		Phone.home();
		Phone.server.stop();
		// Clearing the in-memory user and channels means that working offline has to load them
		// back from the database cache.
		ipadioApp.iu = null;
		ipadioApp.userChannels = null;
		Phone.launch();
		AlertDialog d = errorDialog();
		assertTrue(shadowOf(d).getMessage().toString().startsWith("Error: -3"));
		// The neutral button is offered because the earlier Phone.home left cached data behind.
		assertEquals("Work Offline", d.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Work Offline opens home from the cache alone, so the user and the current channel come
		// back without the server.
		Phone.until(ipadioHome.class, 5000);
		assertEquals("Alex", ipadioApp.iu.firstname);
		assertEquals(101, (int) ipadioApp.getCurrentChannelId());
	}

	@Test
	public void withNoCacheAnOfflineStartOffersOnlyRetryOrExit() {
		Phone.setUp();
		// This gives a token but no cached data: the request fails and nothing is there to work
		// offline with.
		ipadioApp.setUdid(RuntimeEnvironment.getApplication(), "sometoken");
		Phone.server.stop();
		Phone.launch();
		AlertDialog d = errorDialog();
		assertNull(ipadioApp.iu);
		// Either no neutral button at all or a hidden one counts as not offered.
		assertTrue(d.getButton(DialogInterface.BUTTON_NEUTRAL) == null || !d.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.run(200);
		// The negative button exits, so no activity is current afterwards.
		assertNull(Phone.current());
	}

	@Test
	public void failedChannelsOfferNoOfflineWorkRetryCanBeCancelledAndAFailedLogoStillOpensHome() throws Exception {
		Phone.setUp();
		// A real sign-in lets the account and channels bodies be captured from the server, so that
		// answers can serve them later.
		String token = Phone.signIn();
		// imagePath is pointed at a missing file, so the logo download fails later on.
		String account = new JSONObject(Phone.get("account.json?udid=" + token)).put("imagePath", Phone.base + "none/missing.png").toString();
		String channels = Phone.get("account/channels.json?udid=" + token);
		// Only account.json answers, so the channels request gets 500. The splash then shows
		// Error: -6 with no offline option.
		ipadioApp.apiUrl = answers("account.json", account);
		Phone.launch();
		AlertDialog d = errorDialog();
		assertTrue(shadowOf(d).getMessage().toString().startsWith("Error: -6"));
		assertTrue(d.getButton(DialogInterface.BUTTON_NEUTRAL) == null || !d.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());

		// Back while the retry waits for an answer cancels it
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The socket accepts connections into its backlog of 1 but never replies, so the
			// retried request hangs until Back cancels it.
			ipadioApp.apiUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// One step lets the retry start its request before Back is pressed.
			Phone.step();
			Phone.back();
		}
		// Cancelling keeps the splash on top and replaces the error with a try-again prompt.
		assertTrue(Phone.current() instanceof splashscreenloader);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Login cancelled.\nTry again?", shadowOf(d).getMessage().toString());

		// Now both requests answer. The logo URL still points at a missing file, yet home opens
		// with both channels.
		ipadioApp.apiUrl = answers("account.json", account, "channels.json", channels);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until(ipadioHome.class, 20000);
		assertEquals(2, ipadioApp.userChannels.length);
	}

	@Test
	public void anUnknownTokenShowsTheServersMessageAndGoesToLogin() {
		Phone.setUp();
		// The server does not know this token: its not-found message is shown as a toast, and no
		// user is set.
		ipadioApp.setUdid(RuntimeEnvironment.getApplication(), "revoked");
		Phone.launch();
		Phone.until(login.class, 20000);
		assertEquals("No user was found with those details", ShadowToast.getTextOfLatestToast());
		assertNull(ipadioApp.iu);
	}
}
