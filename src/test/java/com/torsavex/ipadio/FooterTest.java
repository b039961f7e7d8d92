/*
 * Checks the footer shared by the app's pages: its connection text and icon, the upload-count
 * badge, and the buttons that move between home, the broadcasts list and settings. The helper art
 * reads back which drawable resource an ImageView shows, so icons can be compared with R.drawable
 * values. The helper tap clicks a view and then waits for the next page. The helper tick moves the
 * main looper past the footer's refresh before letting queued work run. Each test resets the
 * upload state before it starts and tears the simulated phone down after it ends.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import host.Phone;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, for the status text's lines
public class FooterTest {
	@After public void tearDown() { Phone.tearDown(); }
	@Before public void newProcess() { ipadioApp.setNoUploads(0); } // statics outlive a test here

	/**
	 * Compares the drawable by the resource id it was created from; the cast fails for any view
	 * that is not an ImageView.
	 */
	static int art(Activity a, int id) { return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId(); }

	/**
	 * Clicks the view, then waits up to five seconds for an activity of class to, and returns it;
	 * the caller checks whether the page it left was finished.
	 */
	static Activity tap(Activity a, int id, Class<? extends Activity> to) {
		a.findViewById(id).performClick();
		return Phone.until(to, 5000);
	}

	/** Lets the footer's 2-second refresh and the uploads page's 1-second poll run. */
	static void tick() {
		// 2100 ms clears the 2000 ms refresh with a margin, so each tick lets at least one footer
		// refresh and two upload-page polls fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		Phone.run(100);
	}

	/**
	 * Home shows Wi-Fi with the green icon and a hidden badge; settings finishes the list that
	 * opened it, and the home button finishes settings.
	 */
	@Test public void footerShowsTheConnectionAndOpensHomeBroadcastsAndSettings() throws Exception {
		Activity home = Phone.home();
		assertEquals("Wi-Fi", ((TextView) home.findViewById(R.id.tvfooterstatus)).getText().toString());
		assertEquals(R.drawable.footerconnectiongreen, art(home, R.id.ivfooterstatus));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.ivFooterUploadNo).getVisibility());

		Activity list = ShareTest.list(home);
		assertFalse(home.isFinishing()); // home stays below
		Activity settings = tap(list, R.id.ivSettings, settings.class);
		assertTrue(list.isFinishing());
		tap(settings, R.id.ivfooterhome, ipadioHome.class);
		assertTrue(settings.isFinishing());
	}

	@Test public void uploadCountFollowsTheQueue() throws Exception {
		Activity home = Phone.home();
		Phone.setNetwork(ConnectivityManager.TYPE_WIFI, false); // the queue stays put
		databaseHelper dd = new databaseHelper(home);
		// Ten queued rows is one more than the highest badge image, so the badge caps at
		// footeruploads9 while its description still gives the true count of 10.
		for (int i = 0; i < 10; i++)
			dd.addUploadRow("ref" + i, 101, 3, "Queued " + i, "", "", 1, 1, 0, "", "", "20240101120000", "", "wav", 0, "");
		Activity uploads = tap(ShareTest.list(home), R.id.ivComplete, broadcastsupload.class);
		tick();
		ImageView count = uploads.findViewById(R.id.ivFooterUploadNo);
		assertEquals(View.VISIBLE, count.getVisibility());
		assertEquals(R.drawable.footeruploads9, art(uploads, R.id.ivFooterUploadNo));
		assertEquals("10 uploads", count.getContentDescription());
		TextView status = uploads.findViewById(R.id.tvfooterstatus);
		// Because setNetwork above passed false, the status reads None on a single line, measured
		// with the real text widths the class's graphics mode gives.
		assertEquals("None", status.getText().toString());
		assertEquals(1, status.getLineCount());
		assertEquals(R.drawable.footerconnectionred, art(uploads, R.id.ivfooterstatus));

		// Deleting ref1 to ref9 leaves one row, so after the next refresh the badge shows
		// footeruploads1 and the singular description.
		for (int i = 1; i < 10; i++) dd.deleteUploadDetails("ref" + i);
		tick();
		assertEquals(R.drawable.footeruploads1, art(uploads, R.id.ivFooterUploadNo));
		assertEquals("1 upload", count.getContentDescription());

		ListView lv = uploads.findViewById(R.id.lvBroadcasts);
		// The last row is removed through its delete button and the confirm dialog's positive
		// button; the wait accepts either a null or an empty list.
		lv.getChildAt(0).findViewById(R.id.ivDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until(() -> dd.getAllUploadDetails() == null || dd.getAllUploadDetails().isEmpty(), 5000);
		// Two refresh periods pass before the check, so the footer refreshes at least once after
		// the deletion has landed.
		tick();
		tick();
		assertEquals(View.INVISIBLE, count.getVisibility());
	}
}
