/*
 * Drives the settings and help screens under Robolectric, always starting from the home screen.
 * The settingsPage helper reaches the settings activity through the footer cog. Tests then flip a
 * switch, or tap Unlink or Reload. They check the result in toasts, shared preferences, the static
 * fields of ipadioApp, the database cache and the server's own answers. The unlink helper answers
 * the confirmation dialog, so callers only wait for where the app lands.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.CheckBox;

import host.Phone;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings page (switches, unlink, reload) and help, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsInfoTest {

	@After
	public void tearDown() {
		// Resets the simulated phone after every test, because tests below replace the static
		// Phone.server and ipadioApp.apiUrl and edit ipadioApp.userChannels.
		Phone.tearDown();
	}

	/** Home, then the footer's cog. */
	static settings settingsPage() throws Exception {
		Phone.home().findViewById(R.id.ivSettings).performClick();
		// Waits up to 5000 ms for a settings activity to be on top, and returns it already typed.
		return Phone.until(settings.class, 5000);
	}

	/** Taps Unlink and answers Yes. */
	static void unlink(settings page) {
		page.findViewById(R.id.butUnlink).performClick();
		// The confirmation is taken as the newest AlertDialog, so nothing else may show a dialog
		// between the click and this line.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aSwitchIsSavedAndShownOnTheNextVisit() throws Exception {
		settings page = settingsPage();
		CheckBox wifiOnly = page.findViewById(R.id.chkWifiOnly);
		// A fresh install starts with Wi-Fi only off, so the single click below turns it on.
		assertFalse(wifiOnly.isChecked());
		wifiOnly.performClick();
		assertEquals(page.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		// The click writes the preference at once, before the page is left. The default of false
		// makes a missing key fail the check.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(page).getBoolean(ipadioApp.SETTING_UPLOAD_WIFI_ONLY, false));
		Phone.back();
		Phone.current().findViewById(R.id.ivSettings).performClick();
		// A wait on the class alone could return the old page while it is still finishing, so the
		// wait also requires a different instance.
		Phone.until(() -> Phone.current() != page && Phone.current() instanceof settings, 5000);
		settings again = (settings) Phone.current();
		assertTrue(((CheckBox) again.findViewById(R.id.chkWifiOnly)).isChecked());
		// The location switch was never touched, so this shows that it starts checked.
		assertTrue(((CheckBox) again.findViewById(R.id.chkLocation)).isChecked());
	}

	@Test
	public void unlinkClearsTheTokenAndReturnsToTheStart() throws Exception {
		settings page = settingsPage();
		// The token is kept before unlinking, because afterwards udid returns an empty string and
		// the server must still be asked about the old token.
		String token = ipadioApp.udid(page);
		unlink(page);
		Phone.until(login.class, 10000);
		assertEquals("This device has been unlinked from your account.", ShadowToast.getTextOfLatestToast());
		assertEquals("", ipadioApp.udid(page));
		assertNull(ipadioApp.iu);
		assertNull(new databaseHelper(page).getUserChannelDetails());
		// The server itself no longer knows the token: its account lookup answers with Code -1.
		assertEquals(-1, new JSONObject(Phone.get("account.json?udid=" + token)).getInt("Code"));
	}

	@Test
	public void unlinkTreatsAnUnknownDeviceAsUnlinkedAndKeepsTheTokenWhenOffline() throws Exception {
		settings page = settingsPage();
		String token = ipadioApp.udid(page);
		// With the server stopped, the unlink request fails, so the page must stay and the token
		// must survive.
		Phone.server.stop();
		unlink(page);
		// ProgressDialog is itself an AlertDialog, so the wait lasts until the progress dialog has
		// been replaced by the error dialog.
		Phone.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog), 10000);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error Code: -3"));
		assertEquals(token, ipadioApp.udid(page));
		assertTrue(Phone.current() instanceof settings);

		// This is a new server instance over the same data directory, which no longer knows the
		// token. The next unlink therefore gets the server's not-found message, yet still ends on
		// login with the token cleared.
		Phone.server = new stub.api.ApiServer(new File("stubs/api/data"));
		// The return value of start becomes the base URL that ipadioApp uses for its requests.
		ipadioApp.apiUrl = Phone.server.start();
		unlink(page);
		Phone.until(login.class, 10000);
		assertEquals("No user was found with those details", ShadowToast.getTextOfLatestToast());
		assertEquals("", ipadioApp.udid(page));
	}

	@Test
	public void reloadDataGoesBackThroughTheStart() throws Exception {
		settings page = settingsPage();
		// A one-byte logo is put in place so the test can see the reload overwrite it with the
		// server's logo.
		File logo = new File(ipadioApp.getRecordingsDirectory() + "ipadioUserLogo_logo.png");
		Files.write(logo.toPath(), new byte[] {1});
		// A stale title proves that the reload fetched the channels again instead of keeping the
		// array.
		ipadioApp.userChannels[0].title = "stale";
		page.findViewById(R.id.butReloadData).performClick();
		Phone.until(ipadioHome.class, 20000);
		assertEquals("Main channel", ipadioApp.userChannels[0].title);
		// After the reload, the logo matches the server's logo.png byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/api/data/logo.png").toPath()), Files.readAllBytes(logo.toPath()));
	}

	@Test
	public void helpShowsTheHelpText() throws Exception {
		// The image in the header and footer of the home screen opens the info page.
		Phone.home().findViewById(R.id.ivheaderfooter).performClick();
		info page = Phone.until(info.class, 5000);
		WebView wv = page.findViewById(R.id.webView);
		Phone.until(() -> "app://helpfile".equals(shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl), 10000);
		// The loaded HTML is exactly what the server returns for text/31330, and it must include
		// the edit anchor.
		assertEquals(Phone.get("text/31330"), shadowOf(wv).getLastLoadDataWithBaseURL().data);
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("<a name=\"edit\">"));
	}
}
