/*
 * Exercises the login and register pages. It covers signing in with the seeded account, the
 * messages for a wrong password and for empty fields, filling the country spinner, registering
 * with text beyond Latin-1, validation messages, and refetching a country list that failed.
 * Helpers open the login page on a fresh phone, type into fields and click a view found by its
 * text. Another helper waits for the latest alert that is not a progress dialog, returns its
 * message and dismisses it, so each call reads a new alert.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import host.Phone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in and registering through the app's pages, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	/**
	 * Starts a fresh phone and launches the app with nobody signed in, so the first page is
	 * expected to be login within five seconds.
	 */
	static login loginPage() {
		Phone.setUp();
		Phone.launch();
		return Phone.until(login.class, 5000);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void logIn(Activity a, String email, String password) {
		type(a, R.id.email, email);
		type(a, R.id.password, password);
		a.findViewById(R.id.ivlogin).performClick();
	}

	/** Taps the view that shows the text. */
	static boolean tap(View v, String text) {
		// Depth-first walk of the view tree; the first TextView whose text matches exactly is
		// clicked, and false means nothing matched.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/** The message of the latest alert once it shows. */
	static String alert() {
		// Progress dialogs are AlertDialogs too, so they are skipped, and the dialog must be
		// showing so an alert dismissed earlier is not read again.
		Phone.until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		}, 10000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String m = shadowOf(d).getMessage().toString();
		// Dismissing lets the next call wait for a fresh alert instead of returning this one.
		d.dismiss();
		return m;
	}

	@Test
	public void theSeededAccountLogsInAndReachesHome() {
		login page = loginPage();
		// the app's light theme: what the user types is dark on the light page
		assertTrue(Color.luminance(((EditText) page.findViewById(R.id.email)).getCurrentTextColor()) < 0.5f);
		logIn(page, Phone.EMAIL, Phone.PASSWORD);
		Phone.until(ipadioHome.class, 20000);
		assertEquals("Access token created.", ShadowToast.getTextOfLatestToast());
		assertEquals("Alex", ipadioApp.iu.firstname);
		// The stored udid is the 32-character access token the server handed back.
		assertEquals(32, ipadioApp.udid(RuntimeEnvironment.getApplication()).length());
	}

	@Test
	public void aWrongPasswordShowsTheServersMessageAndAnEmptyFieldTheAppsWarning() {
		login page = loginPage();
		logIn(page, Phone.EMAIL, "wrong");
		// The first message is the server's answer; the empty password is caught by the app before
		// any request, so no token is stored and udid stays empty.
		assertEquals("The email address or password you entered is incorrect.", alert());
		logIn(page, Phone.EMAIL, "");
		assertEquals("You must enter your email and password.", alert());
		Phone.run(300);
		assertTrue(Phone.current() instanceof login);
		assertEquals("", ipadioApp.udid(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void registerFillsCountriesShowsTermsCreatesAnAccountThatLogsIn() throws Exception {
		loginPage().findViewById(R.id.ivRegister).performClick();
		register page = Phone.until(register.class, 5000);
		Spinner countries = page.findViewById(R.id.register_countryId);
		Phone.until(() -> countries.getAdapter() != null, 10000);
		// The spinner holds one entry per country the server lists, with Ireland expected at
		// position 1.
		assertEquals(new org.json.JSONArray(Phone.get("countries.json")).length(), countries.getAdapter().getCount());
		assertEquals("Ireland", countries.getAdapter().getItem(1).toString());

		// The terms link is found by its string resource's text, and the alert it opens begins
		// with Terms of use.
		tap(page.getWindow().getDecorView(), page.getString(R.string.register_viewonline));
		assertTrue(alert().startsWith("Terms of use"));

		// Non-Latin-1 text in the name and password checks that both survive the round trip
		// through registration and login.
		type(page, R.id.register_firstname, "Łukasz"); // beyond Latin-1, as is the password
		type(page, R.id.register_lastname, "New");
		type(page, R.id.register_email, "sam@example.com");
		type(page, R.id.register_password, "sécret€9");
		type(page, R.id.register_telephone, "+441632960123");
		// Spinner position 2 is expected to register countryId 3, which is checked after logging
		// in.
		countries.setSelection(2);
		((CheckBox) page.findViewById(R.id.chkTerms)).setChecked(true);
		// butRegister is called directly with a null view, as the button handler.
		page.butRegister(null);
		login again = Phone.until(login.class, 10000);
		assertEquals("Success! Your account has been created.", ShadowToast.getTextOfLatestToast());

		logIn(again, "sam@example.com", "sécret€9");
		Phone.until(ipadioHome.class, 20000);
		assertEquals("Łukasz", ipadioApp.iu.firstname);
		assertEquals(3, ipadioApp.iu.countryId);
		assertFalse(ipadioApp.iu.videoEnabled);
		// The server's record fetched with the new token confirms the email the account was
		// created with.
		JSONObject me = new JSONObject(Phone.get("account.json?udid=" + ipadioApp.udid(page)));
		assertEquals("sam@example.com", me.getString("email"));
	}

	@Test
	public void registerReportsWhatIsMissing() {
		Phone.setUp();
		register page = (register) Phone.show(new android.content.Intent(RuntimeEnvironment.getApplication(), register.class));
		Phone.until(() -> ((Spinner) page.findViewById(R.id.register_countryId)).getAdapter() != null, 10000);
		// With the terms unticked only that error shows; after ticking, the remaining field errors
		// are listed one per line in form order: last name, email, then telephone.
		page.butRegister(null);
		assertEquals("Please correct the following error(s):\nYou must accept the terms and conditions.", alert());
		((CheckBox) page.findViewById(R.id.chkTerms)).setChecked(true);
		type(page, R.id.register_firstname, "Sam");
		type(page, R.id.register_email, "not-an-address");
		type(page, R.id.register_password, "secret9");
		page.butRegister(null);
		assertEquals("Please correct the following error(s):\nMissing lastname.\nInvalid email address.\nMissing telephone.", alert());
		type(page, R.id.register_lastname, "New");
		type(page, R.id.register_email, Phone.EMAIL);
		type(page, R.id.register_telephone, "+441632960123");
		page.butRegister(null);
		// Once the form passes the app's checks, the server's duplicate-email message is shown and
		// the page stays open.
		assertEquals("An account with this email address already exists.", alert());
		assertTrue(Phone.current() instanceof register);
	}

	@Test
	public void aCountryListThatFailsPartwayIsFetchedAgainOnTheNextOpening() throws Exception {
		Phone.setUp();
		ipadioApp.countriesData = null;
		// The answer's second country has no name, so loading fails with an error alert; opening
		// the page again with the normal server must refetch rather than keep a partial list.
		ipadioApp.apiUrl = StartTest.answers("countries.json", "[{\"country\":\"United Kingdom\",\"id\":1},{\"id\":2}]");
		Phone.show(new android.content.Intent(RuntimeEnvironment.getApplication(), register.class));
		assertTrue(alert().startsWith("Error Code: -4"));
		ipadioApp.apiUrl = Phone.base;
		register page = (register) Phone.show(new android.content.Intent(RuntimeEnvironment.getApplication(), register.class));
		Phone.until(() -> ((Spinner) page.findViewById(R.id.register_countryId)).getAdapter() != null, 10000);
		assertEquals("Ireland", ((Spinner) page.findViewById(R.id.register_countryId)).getAdapter().getItem(1).toString());
	}
}
