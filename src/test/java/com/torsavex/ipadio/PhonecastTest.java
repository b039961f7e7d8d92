/*
 * Checks the phonecast page. The PIN and dial-in number follow the chosen channel, and the call
 * button sends an ACTION_CALL intent. The auto-PIN setting adds the PIN to the dialled number, and
 * without telephony the number moves into the page text. The helper call opens the page from home,
 * taps call and returns the first outgoing intent. It also checks that home is current again.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhonecastTest {
	@After public void tearDown() { Phone.tearDown(); }

	static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	static Intent call(Activity home) {
		home.findViewById(R.id.ivPhonecast).performClick();
		Activity page = Phone.until(phonecast.class, 3000);
		// Clearing first makes index 0 the intent sent by this tap.
		Phone.outside.clear();
		page.findViewById(R.id.ivPhonecastCall).performClick();
		assertSame(home, Phone.run(300));
		assertEquals(Intent.ACTION_CALL, Phone.outside.get(0).getAction());
		return Phone.outside.get(0);
	}

	@Test public void phonecastShowsTheChannelsPinAndDialsIt() throws Exception {
		Activity home = Phone.home();
		home.findViewById(R.id.ivPhonecast).performClick();
		Activity page = Phone.until(phonecast.class, 3000);
		assertEquals("4321", text(page, R.id.tvPhonecastPin));
		assertTrue(text(page, R.id.tvPhoneNumber).endsWith("+441632960001"));

		Spinner channels = page.findViewById(R.id.spChannel);
		// Choosing the second channel switches the PIN and number and makes channel 102 current,
		// which the later calls keep.
		channels.setSelection(1);
		Phone.run(300);
		assertEquals("8765", text(page, R.id.tvPhonecastPin));
		assertTrue(text(page, R.id.tvPhoneNumber).endsWith("+441632960002"));
		assertEquals(102, (int) ipadioApp.getCurrentChannelId());
		Phone.back();

		assertEquals("tel:+441632960002", call(home).getData().toString());

		// Auto-PIN on in settings: the PIN follows the number after a pause
		home.findViewById(R.id.ivSettings).performClick();
		Activity settings = Phone.until(settings.class, 3000);
		settings.findViewById(R.id.chkAutoPin).performClick();
		settings.findViewById(R.id.ivfooterhome).performClick();
		home = Phone.until(ipadioHome.class, 3000);
		// The channel chosen earlier is still current, so the tel: URI's scheme-specific part is
		// its number and PIN joined by a comma.
		assertEquals("+441632960002,8765", call(home).getData().getSchemeSpecificPart());
	}

	@Test public void withoutTelephonyTheNumberIsInTheTextAndThereIsNoCall() throws Exception {
		Phone.setUp();
		// Phone type NONE is set before sign-in and launch; the page then hides the call button
		// and number line, and puts the number, set off by spaces, into its first text line.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		Phone.signIn();
		Phone.launch();
		Phone.until(ipadioHome.class, 20000).findViewById(R.id.ivPhonecast).performClick();
		Activity page = Phone.until(phonecast.class, 3000);
		assertEquals(View.GONE, page.findViewById(R.id.ivPhonecastCall).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.tvPhoneNumber).getVisibility());
		assertTrue(text(page, R.id.tvPhonecastLine1).contains(" +441632960001 "));
		assertEquals("4321", text(page, R.id.tvPhonecastPin));
	}
}
