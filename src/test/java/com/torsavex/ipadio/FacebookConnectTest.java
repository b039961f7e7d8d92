/*
 * Tests publishing a broadcast to Facebook. From the details page's share dialog, facebookconnect
 * signs in through Session, shows the profile, and on authorise sends the credential and
 * crossposts. Session's static accountId and accountName, cleared in one test, decide whether
 * sign-in finds a user. ipadioApp.apiUrl is swapped through StartTest.answers to force a failing
 * crosspost reply.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;

import host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Publishing a broadcast on Facebook through the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookConnectTest {

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	/** Home, the broadcast list, then the details of live broadcast 1010. */
	static broadcastdetails openBroadcast() throws Exception {
		Phone.home().findViewById(R.id.ivfootermenu).performClick();
		broadcasts list = Phone.until(broadcasts.class, 10000);
		ListView lv = (ListView) list.findViewById(R.id.lvBroadcasts);
		Phone.until(() -> lv.getCount() > 0, 10000);
		// Here the page's first frame comes after the list, and the channel spinner's first
		// selection then drops the cache: Refresh loads it again.
		list.findViewById(R.id.ivHeaderRefresh).performClick();
		// The cache is non-null only once the refreshed list has arrived.
		Phone.until(() -> ipadioApp.currentChannelBroadcastsCache != null, 10000);
		// Clicks 1010 at whatever position the cache holds it, rather than at a fixed row.
		for (int i = 0; i < ipadioApp.currentChannelBroadcastsCache.length; i++)
			if (ipadioApp.currentChannelBroadcastsCache[i].id == 1010) lv.performItemClick(null, i, 0);
		return Phone.until(broadcastdetails.class, 10000);
	}

	/** The share dialog's "Publish on facebook". */
	static void publish(Activity details) {
		details.findViewById(R.id.ivShare).performClick();
		// The button is looked up in the latest dialog, which is the share dialog just opened.
		View share = ShadowDialog.getLatestDialog().findViewById(R.id.share_facebookbtn);
		assertEquals("Publish on facebook", ((TextView) share).getText().toString());
		share.performClick();
	}

	static String info(Activity a) {
		return ((TextView) a.findViewById(R.id.tvFacebookInfo)).getText().toString();
	}

	@Test
	public void publishWithoutCredentialSignsInStoresItAndCrossposts() throws Exception {
		publish(openBroadcast());
		facebookconnect fb = Phone.until(facebookconnect.class, 10000);
		// Sign-in finishes without a tap, and the greeting carries the account's name.
		Phone.until(() -> info(fb).equals("Hello Sam Tester."), 5000);
		assertEquals(View.VISIBLE, fb.findViewById(R.id.llFbProfile).getVisibility());
		// The profile image loads after the text, so it is awaited separately.
		Phone.until(() -> ((ImageView) fb.findViewById(R.id.ivFbProfileImage)).getDrawable() != null, 5000);

		// Authorising finishes the page and returns to details with a toast naming the broadcast's
		// title.
		fb.findViewById(R.id.ivFbAuthorise).performClick();
		Phone.until(broadcastdetails.class, 10000);
		assertTrue(fb.isFinishing());
		assertTrue(ShadowToast.showedToast("\"Morning news\" has been posted to facebook."));

		// the credential is now the channel's: a second publish posts at once
		ShadowToast.reset();
		publish(Phone.current());
		Phone.run(1500);
		// This time no connect page opens; details stays current.
		assertTrue(Phone.current() instanceof broadcastdetails);
		assertTrue(ShadowToast.showedToast("\"Morning news\" has been posted to facebook."));
	}

	@Test
	public void withNoAccountThePageCannotConnect() throws Exception {
		broadcastdetails details = openBroadcast();
		// Clearing both fields leaves sign-in with no user to find.
		Session.accountId = null;
		Session.accountName = null;
		publish(details);
		facebookconnect fb = Phone.until(facebookconnect.class, 10000);
		Phone.until(() -> info(fb).startsWith("Unable to connect to facebook"), 5000);
		assertEquals(View.GONE, fb.findViewById(R.id.llFbProfile).getVisibility());
		// with no user there is no credential to send
		fb.findViewById(R.id.ivFbAuthorise).performClick();
		// The tap does nothing: after 300 ms the same page is current.
		assertSame(fb, Phone.run(300));
	}

	@Test
	public void aFailedCrosspostIsShownAsAnError() throws Exception {
		publish(openBroadcast());
		facebookconnect fb = Phone.until(facebookconnect.class, 10000);
		Phone.until(() -> info(fb).startsWith("Hello"), 5000);
		// create.json now answers Code 1 with the message Saved., and the page must show it as
		// Error Code: -6 and stay current.
		ipadioApp.apiUrl = StartTest.answers("create.json", "{\"Code\":1,\"Message\":\"Saved.\"}");
		fb.findViewById(R.id.ivFbAuthorise).performClick();
		assertTrue(LoginRegisterTest.alert().startsWith("Error Code: -6"));
		assertSame(fb, Phone.current());
	}

	@Test
	public void logoutClearsTheSessionAndTheToggleLogsInAgain() throws Exception {
		Phone.home();
		// Opened directly with the broadcastid extra, skipping the share dialog.
		facebookconnect fb = (facebookconnect) Phone.show(new Intent(Phone.current(), facebookconnect.class).putExtra("broadcastid", 1010));
		Phone.until(() -> info(fb).startsWith("Hello"), 5000);
		// Kept to show that logout closes this same session object.
		Session first = Session.getActiveSession();

		fb.findViewById(R.id.ivFbLogoutLogin).performClick();
		assertEquals("You have been logged out.", info(fb));
		assertFalse(first.isOpened());
		assertNull(first.getAccessToken());
		assertEquals(View.GONE, fb.findViewById(R.id.llFbProfile).getVisibility());

		// The same button toggles: a second tap signs in again and leaves an open active session.
		fb.findViewById(R.id.ivFbLogoutLogin).performClick();
		Phone.until(() -> info(fb).startsWith("Hello"), 5000);
		assertTrue(Session.getActiveSession().isOpened());
	}
}
