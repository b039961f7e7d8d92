/*
 * Tests the broadcast details page against the server's seeded data, reaching it through
 * StreamingMediaPlayerTest.openBroadcast or the broadcasts list, and checks its views by id. text
 * reads a view's string, listed fetches channel 101's full list straight from the server, and
 * delete taps the page's delete button and confirms. Failures are caused by deleting the broadcast
 * on the server first or by stopping the server, and each failing case expects the page to stay on
 * top.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import host.Phone;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Broadcast details: what a broadcast shows, a data-form broadcast's fields, delete, SoundCloud share. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastDetailsTest {
	@After public void tearDown() { Phone.tearDown(); }

	static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/**
	 * Asks the server directly rather than the app's cache, so a delete is checked where it was
	 * made.
	 */
	static String listed() throws Exception {
		return Phone.get("channels/101/broadcasts.json?showPrivate=1&showNonLive=1&udid=" + ipadioApp.udid(Phone.current()));
	}

	static void delete(broadcastdetails page) {
		page.findViewById(R.id.ivDelete).performClick();
		// Relies on the delete tap having raised an alert, and confirms it with the positive
		// button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void broadcastShowsItsDetailsAndDeleteReturnsToARefreshedList() throws Exception {
		broadcastdetails page = StreamingMediaPlayerTest.openBroadcast(1011);
		View v = page.getWindow().getDecorView();
		assertEquals("Main channel", text(v, R.id.tvBroadcastDetailTitleChannel));
		assertEquals("Harbour walk", text(v, R.id.tvBroadcastDetailTitle));
		assertEquals("A walk along the harbour wall.", text(v, R.id.tvBroadcastDetailsSummaryText));
		assertEquals("Exeter, UK", text(v, R.id.tvBroadcastDetailsLocationText));
		// The map area shows because this broadcast has a location.
		assertEquals(View.VISIBLE, v.findViewById(R.id.linearLayoutMap).getVisibility());
		// The gallery holds this broadcast's two pictures.
		assertEquals(2, ((android.widget.Gallery) v.findViewById(R.id.gallery1)).getAdapter().getCount());

		delete(page);
		// After a delete, both the list on top and its reloaded cache must be in place before the
		// checks.
		Phone.until(() -> Phone.current() instanceof broadcasts && ipadioApp.currentChannelBroadcastsCache != null, 10000);
		assertFalse(listed().contains("Harbour walk"));
		// The channel's remaining broadcasts, in the cache's order.
		assertEquals("Phone broadcast", ipadioApp.currentChannelBroadcastsCache[0].title);
		assertEquals("Morning news", ipadioApp.currentChannelBroadcastsCache[1].title);
	}

	@Test
	public void dataBroadcastShowsItsFieldsAsLinesAndAFailedDeleteStays() throws Exception {
		// The list opens on one channel; the spinner selection below switches to the channel at
		// index 1, which holds broadcast 2003.
		BroadcastsTest.openList();
		((Spinner) Phone.current().findViewById(R.id.spChannel)).setSelection(1, false);
		// Waits for the switched list to hold broadcast 2003, which is then tapped as row 0.
		Phone.until(() -> StreamingMediaPlayerTest.item(2003) != null, 10000);
		ListView lv = StreamingMediaPlayerTest.list();
		lv.performItemClick(null, 0, 0);
		broadcastdetails page = Phone.until(broadcastdetails.class, 5000);
		// Each form field becomes a "Name: value" line ending in a newline, in the form's order.
		assertEquals("Full name: Alex Tester\nEmail: user@example.com\nUnits: 4\nVisit type: Repair\n"
				+ "Details: Gutter fixed on the north side.\nFormidversion: 3\nDatesubmitted: 2024-Jan-15 09:30:00\n",
				text(page.getWindow().getDecorView(), R.id.tvBroadcastDetailsSummaryText));
		// Neither player nor map: it has no media and no location
		for (int id : new int[] { R.id.linearLayout1, R.id.linearLayoutInfo, R.id.ivEditDetails, R.id.ivEditAudio, R.id.linearLayoutMap })
			assertEquals(View.GONE, page.findViewById(id).getVisibility());

		// Gone from the service meanwhile: the page says so and stays
		Phone.post("broadcasts/delete/2003.json", "udid", ipadioApp.udid(page));
		// The broadcast was deleted on the server just before, so this delete fails.
		delete(page);
		// The error text puts a code and the server's message on two lines, and the poll waits
		// until the showing dialog contains it.
		Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& Phone.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Error Code: -1\nBroadcast not found."), 10000);
		// After a further 300 ms the details page is still on top, not closed as after a delete
		// that worked.
		assertEquals(page, Phone.run(300));
	}

	@Test
	public void aFailedDownloadForTheEditorSaysSoAndStays() throws Exception {
		broadcastdetails page = StreamingMediaPlayerTest.openBroadcast(1011);
		// With the server stopped, the download for the editor fails.
		Phone.server.stop();
		page.findViewById(R.id.ivEditAudio).performClick();
		// String.valueOf covers the case of no toast yet, where the latest text is null.
		Phone.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Unable to download this broadcast."), 10000);
		assertEquals(page, Phone.run(300));
	}

	@Test
	public void soundCloudShareSendsTheDownloadedMp3() throws Exception {
		broadcastdetails page = StreamingMediaPlayerTest.openBroadcast(1011);
		// The share sends an intent to another app, which step files in outside.
		page.findViewById(R.id.ivSoundCloud).performClick();
		Phone.until(() -> !Phone.outside.isEmpty(), 10000);
		// The first outside intent is the share, because setUp cleared the list.
		Intent share = Phone.outside.get(0);
		assertEquals("com.soundcloud.android.SHARE", share.getAction());
		assertEquals("Harbour walk", share.getStringExtra("com.soundcloud.android.extra.title"));
		assertEquals("A walk along the harbour wall.", share.getStringExtra("com.soundcloud.android.extra.description"));
		assertEquals("Exeter, UK", share.getStringExtra("com.soundcloud.android.extra.where"));
		// Both streams are file URIs of local copies, which must match the server's files byte for
		// byte.
		File mp3 = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertArrayEquals(Files.readAllBytes(new File("stubs/api/data/hello.mp3").toPath()), Files.readAllBytes(mp3.toPath()));
		File art = new File(((Uri) share.getParcelableExtra("com.soundcloud.android.extra.artwork")).getPath());
		assertArrayEquals(Files.readAllBytes(new File("stubs/api/data/photo1.jpg").toPath()), Files.readAllBytes(art.toPath()));
	}
}
