/*
 * Exercises the broadcasts list page against the test server. It covers the first page plus a
 * loading footer, paging on scroll until the service reports no more, refresh, a channel switch,
 * and the per-row actions. The tests read ipadioApp.currentChannelBroadcastsCache and the flag
 * dataLoadExtraStarting, which the page shares with the app, so each value is checked only after
 * its step has settled. The last test builds clsBroadcasts directly to check how isReady treats a
 * missing flag.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Broadcasts: the channel's list, its next page, another channel, a broadcast not ready, add details. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {
	@After public void tearDown() { Phone.tearDown(); }

	/** Opens the list from home's footer and waits for the current channel's first page. */
	static ListView openList() throws Exception {
		Phone.home().findViewById(R.id.ivfootermenu).performClick();
		ListView lv = Phone.until(broadcasts.class, 5000).findViewById(R.id.lvBroadcasts);
		// Rows are child views, so waiting for a child means the first page has been drawn, not
		// just fetched.
		Phone.until(() -> lv.getChildCount() > 0, 10000);
		return lv;
	}

	@Test
	public void listLoadsPagesAndFollowsTheChannel() throws Exception {
		ListView lv = openList();
		// Main channel, newest first, ten a page, with the "loading more" footer below them
		assertEquals(10, ipadioApp.currentChannelBroadcastsCache.length);
		// lv.getAdapter wraps page.adapter and adds the footer, so 10 broadcasts give a count of
		// 11.
		assertEquals(11, lv.getAdapter().getCount());
		assertEquals("Phone broadcast", ((TextView) lv.getChildAt(0).findViewById(R.id.broadcastitemtitle)).getText().toString());
		assertEquals("Harbour walk", ((TextView) lv.getChildAt(1).findViewById(R.id.broadcastitemtitle)).getText().toString());
		// A tap on the footer opens nothing
		lv.performItemClick(null, 10, 10);
		assertEquals(broadcasts.class, Phone.run(100).getClass());
		// Scrolling to the end asks for page 2; the rest of the channel joins the list
		lv.setSelection(10);
		Phone.until(() -> ipadioApp.currentChannelBroadcastsCache.length == 12 && lv.getAdapter().getCount() == 13, 10000);
		assertEquals("Weekly update 1", ipadioApp.currentChannelBroadcastsCache[11].title);
		// Past the last page the service says so, and that is no error to show
		lv.setSelection(12);
		Phone.run(1500);
		assertEquals(12, ipadioApp.currentChannelBroadcastsCache.length);
		// The flag stays set, and the newest dialog is still the ProgressDialog, so no error alert
		// replaced it.
		assertTrue(ipadioApp.dataLoadExtraStarting);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		// Refresh empties the list at once, then shows the fresh first page and the footer again
		broadcasts page = (broadcasts) Phone.current();
		page.findViewById(R.id.ivHeaderRefresh).performClick();
		// The click empties the adapter before any reply arrives.
		assertEquals(0, page.adapter.getCount());
		Phone.until(() -> page.adapter.getCount() > 0 && !ipadioApp.dataLoadExtraStarting, 10000);
		assertEquals("Phone broadcast", page.adapter.getItem(0).title);
		// page.adapter counts only broadcasts, so it holds 10 while the footer is counted by the
		// ListView.
		assertEquals(10, page.adapter.getCount());
		assertEquals(1, lv.getFooterViewsCount());
		// and paging runs again to the channel's end, with no row skipped or repeated
		lv.setSelection(10);
		Phone.until(() -> ipadioApp.currentChannelBroadcastsCache.length == 12 && lv.getAdapter().getCount() == 13, 10000);
		assertEquals("Weekly update 1", page.adapter.getItem(11).title);
		// Another channel reloads the list with its own broadcasts
		((Spinner) Phone.current().findViewById(R.id.spChannel)).setSelection(1, false);
		Phone.until(() -> ipadioApp.currentChannelBroadcastsCache != null && ipadioApp.currentChannelBroadcastsCache.length == 3, 10000);
		// A short run lets the rows redraw after the cache fills and before they are read.
		Phone.run(300);
		assertEquals(102, (int) ipadioApp.getCurrentChannelId());
		// A count of 3 means this three-broadcast channel shows no footer row.
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("Data XML upload", ((TextView) lv.getChildAt(0).findViewById(R.id.broadcastitemtitle)).getText().toString());
	}

	@Test
	public void notReadyIsAskedForAndAddDetailsOpensTheUpdatePage() throws Exception {
		ListView lv = openList();
		// Row 0 is not ready: the tap shows a progress dialog while readiness is checked, then an
		// alert, and the list stays current.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Phone.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Broadcast not yet ready. Please try again.", Phone.texts(alert.getWindow().getDecorView()).get(0));
		assertEquals(broadcasts.class, Phone.current().getClass());
		alert.dismiss();
		// Row 1's add-details image opens the update page with that row's id, 1011, as the
		// broadcastid extra.
		lv.getChildAt(1).findViewById(R.id.ivAddDetails).performClick();
		Intent update = Phone.until(broadcastupdate.class, 5000).getIntent();
		assertEquals(1011, update.getIntExtra("broadcastid", 0));
	}

	@Test
	public void aMissingReadinessFlagCountsAsNotReady() {
		// The two broadcasts differ only in the nineteenth constructor argument, null in the first
		// and true in the second, so null must count as not ready.
		assertFalse(new clsBroadcasts(1, 101, 0, "", "", "", "", null, null, "", "", true, "", "", "", 0, "", null, null, "", "", "", "", "", true).isReady());
		assertTrue(new clsBroadcasts(1, 101, 0, "", "", "", "", null, null, "", "", true, "", "", "", 0, "", null, true, "", "", "", "", "", true).isReady());
	}
}
