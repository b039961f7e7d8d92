/*
 * Tests the rating prompt shown on reaching the home screen, setting it up through the app's
 * apprater preferences. used writes a launch count and a first-launch date, and launch opens the
 * app and returns a dialog only if it has newly appeared. The assertions expect 15 launches and 15
 * days together before a prompt, no-thanks and rate to end the prompts, and remind-me-later to
 * restart the count.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
	static final long DAY = 24 * 3600 * 1000L;

	@After public void tearDown() { Phone.tearDown(); }

	static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE); }

	/** As if the app had been opened this many times, the first of them this many days ago. */
	static void used(long launches, long days) {
		// commit writes synchronously, so the values are in place before the next launch reads
		// them.
		prefs().edit().putLong("launch_count", launches).putLong("date_firstlaunch", System.currentTimeMillis() - days * DAY).commit();
	}

	/** Opens the app from the launcher; returns the rating prompt it shows, or null. */
	static Dialog launch() {
		Dialog before = ShadowDialog.getLatestDialog();
		Phone.launch();
		Phone.until(ipadioHome.class, 20000);
		Dialog d = ShadowDialog.getLatestDialog();
		// Comparing with the dialog from before the launch keeps an older prompt, still the latest
		// dialog, from being returned again.
		return d != before && d != null && d.isShowing() ? d : null;
	}

	@Test public void after15LaunchesAnd15DaysThePromptShowsAndNoThanksEndsIt() throws Exception {
		// setUp does not touch these preferences, so this launch makes the 15th with 16 days gone.
		used(14, 16);
		Phone.setUp();
		Phone.signIn();
		Dialog prompt = launch();
		assertTrue(((TextView) prompt.findViewById(R.id.rating_description)).getText().toString().startsWith("If you enjoy using ipadio"));
		prompt.findViewById(R.id.rating_nothanksbtn).performClick();
		assertFalse(prompt.isShowing());
		assertNull(launch());
		assertEquals(15, prefs().getLong("launch_count", 0)); // no longer counted
	}

	@Test public void bothLimitsMustBeReachedAndRemindMeLaterCountsAgain() throws Exception {
		used(14, 14);
		Phone.setUp();
		Phone.signIn();
		assertNull(launch()); // 15 launches in 14 days
		used(13, 15);
		assertNull(launch()); // 14 launches in 15 days
		// After the launch above the count is 14 with 15 days, so this launch reaches 15 and the
		// prompt shows.
		launch().findViewById(R.id.rating_remindbtn).performClick();
		// Remind-me-later sets the count back to 0, so the next launch only brings it to 1.
		assertEquals(0, prefs().getLong("launch_count", -1));
		assertNull(launch());
		assertEquals(1, prefs().getLong("launch_count", 0));

		// Rate opens the store page and ends the prompts
		used(14, 30);
		launch().findViewById(R.id.rating_ratebtn).performClick();
		// The run lets step file the store intent, which names no activity of this app, in
		// outside.
		Phone.run(100);
		Intent store = Phone.outside.get(Phone.outside.size() - 1);
		assertEquals("market://details?id=com.torsavex.ipadio", store.getDataString());
		assertNull(launch());
	}

	@Test public void rateWithNoStoreAppKeepsTheAppRunning() throws Exception {
		used(14, 16);
		Phone.setUp();
		Phone.signIn();
		// With checkActivities on, startActivity throws when no activity resolves the intent, as
		// on a phone with no store app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		launch().findViewById(R.id.rating_ratebtn).performClick();
		// The home activity must still be on top after the failed store launch, and the prompt
		// must not come back.
		assertTrue(Phone.run(100) instanceof ipadioHome);
		assertNull(launch());
	}
}
