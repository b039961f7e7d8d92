/*
 * Checks the share menu on a broadcast's details page. The list helper opens the current channel's
 * broadcasts from home. The open helper taps one broadcast by id, and share taps the share icon
 * and returns whichever dialog is newest. Tests then press SMS, email or Facebook. They read the
 * intents the app sent out, in order, from Phone.outside, or read the alert dialogs it showed.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@After public void tearDown() { Phone.tearDown(); }

	/** Home's footer menu: the current channel's broadcasts, once loaded. */
	static Activity list(Activity home) {
		home.findViewById(R.id.ivfootermenu).performClick();
		Activity list = Phone.until(broadcasts.class, 5000);
		// The list fills after a load, so the wait is for at least one child row, not just for the
		// activity.
		Phone.until(() -> ((ListView) list.findViewById(R.id.lvBroadcasts)).getChildCount() > 0, 10000);
		return list;
	}

	/** Taps the broadcast with this id in the list and returns its details page. */
	static Activity open(Activity list, int id) {
		// The row is found by scanning ipadioApp.currentChannelBroadcastsCache, so the list rows
		// must follow the cache's order. An id that is not in the cache runs past the end and
		// throws ArrayIndexOutOfBoundsException.
		int pos = 0;
		while (ipadioApp.currentChannelBroadcastsCache[pos].id != id) pos++;
		((ListView) list.findViewById(R.id.lvBroadcasts)).performItemClick(null, pos, pos);
		return Phone.until(broadcastdetails.class, 5000);
	}

	static Dialog share(Activity details) {
		details.findViewById(R.id.ivShare).performClick();
		// Gives the app 100 ms to show its dialog. For a broadcast that cannot be shared, the
		// dialog returned is the refusal alert rather than the menu.
		Phone.run(100);
		return ShadowDialog.getLatestDialog();
	}

	@Test public void smsAndEmailCarryTheTitleAndShortUrl() throws Exception {
		Activity details = open(list(Phone.home()), 1011);
		Dialog menu = share(details);
		// The body is the fixed greeting, the broadcast's title and the short URL, each on its own
		// line. The short URL is Phone.base plus b/ plus the id, so for 1011 it is Phone.base +
		// "b/1011".
		String url = Phone.base + "b/1011", body = "Hi, listen to my audio file.\nHarbour walk\n" + url;
		assertEquals(url, ((TextView) menu.findViewById(R.id.share_code)).getText().toString());
		menu.findViewById(R.id.share_smsbtn).performClick();
		Phone.run(100);
		// Choosing SMS closes the menu as well as sending the intent.
		assertFalse(menu.isShowing());
		// Phone.outside holds the sent intents in order: index 0 is this SMS, and index 1 is the
		// email chooser below.
		assertEquals(body, Phone.outside.get(0).getStringExtra("sms_body"));

		share(details).findViewById(R.id.share_emailbtn).performClick();
		Phone.run(100);
		// The email goes out through a chooser, so the mail intent itself is the chooser's
		// EXTRA_INTENT.
		Intent mail = Phone.outside.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Alex has shared a audio file with you.", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(body, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test public void notLiveIsRefusedVideoIsWatchedAndPushErrorsAreShown() throws Exception {
		Activity list = list(Phone.home());
		share(open(list, 1008));
		// Broadcast 1008 is not live, so the share icon shows this alert instead of the menu.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("You can not share this broadcast as it is not live."));
		// Back returns to the very same list instance, so open can reuse it for the next
		// broadcast.
		assertSame(list, Phone.back());

		Activity details = open(list, 1009);
		Dialog menu = share(details);
		// 1009 is a video, so the menu speaks of video and the SMS body says watch instead of
		// listen.
		assertEquals("Share your video.", ((TextView) menu.findViewById(R.id.share_description)).getText().toString());
		menu.findViewById(R.id.share_smsbtn).performClick();
		Phone.run(100);
		assertTrue(Phone.outside.get(0).getStringExtra("sms_body").startsWith("Hi, watch my video.\nSite visit\n"));

		// Facebook sharing goes through the server. With the server stopped, the wait below
		// accepts only an alert whose message starts with Error Code: -3.
		Phone.server.stop();
		share(details).findViewById(R.id.share_facebookbtn).performClick();
		Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error Code: -3"), 15000);
	}
}
