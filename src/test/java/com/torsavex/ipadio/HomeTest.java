/*
 * Drives the home page for three kinds of account: the seeded one with video and a form channel, a
 * newly registered one with neither, and one on a device without a camera. The helper art reads
 * the resource id a view's drawable came from. A downloaded logo therefore shows up as a bitmap
 * and not as the ipadiohomelogo id. Each test tears the phone down afterwards.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@After public void tearDown() { Phone.tearDown(); }

	/**
	 * The cast to ImageView means this only works on image views; it identifies drawables built
	 * from resources.
	 */
	static int art(View v) { return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId(); }

	@Test public void homeShowsTheAccountsButtonsAndLogo() throws Exception {
		Activity home = Phone.home();
		View video = home.findViewById(R.id.ivVideo), forms = home.findViewById(R.id.ivDataForms);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(R.drawable.ipadiohomevideo, art(video));
		assertEquals(View.VISIBLE, forms.getVisibility()); // channel 102 has a form
		ImageView logo = home.findViewById(R.id.ivHomeLogo);
		// Waits until the built-in logo has been replaced, then the 48-pixel width confirms the
		// replacement is the seeded image.
		Phone.until(() -> art(logo) != R.drawable.ipadiohomelogo, 5000);
		assertEquals(48, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth()); // the seeded logo.png, from the downloaded file

		video.performClick();
		// With a camera present, a video tap opens the video page, and going back returns to the
		// same home instance, not a new one.
		assertTrue(Phone.run(500) instanceof video);
		Phone.back();
		assertSame(home, Phone.current());
		// A picked video that the provider gives no path for leaves home as it is
		((ipadioHome) home).onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/9")));
		assertSame(home, Phone.run(100));
		// The only form channel is picked without asking; its form is fetched and built
		forms.performClick();
		Phone.until(dataforms.class, 5000);
		// Picking the lone form channel also makes it the current channel, and its form data is
		// already loaded when the form page opens.
		assertEquals(102, (int) ipadioApp.getCurrentChannelId());
		assertNotNull(ipadioApp.currentChannel().formData);
	}

	@Test public void accountWithoutVideoOrFormsGetsNeitherButton() throws Exception {
		Phone.setUp();
		Phone.post("account/create.json", "firstname", "Sam", "lastname", "New", "email", "sam@example.com", "password", "pw",
				"country", "Ireland", "countryId", "2", "tel", "");
		// The account is created and its token fetched through direct server posts, not through
		// the login page, and the token in the Data field is stored as the udid before launch.
		ipadioApp.setUdid(RuntimeEnvironment.getApplication(), new org.json.JSONObject(Phone.post("account/getaccesstoken.json",
				"email", "sam@example.com", "password", "pw", "application", "android")).getString("Data"));
		Phone.launch();
		Activity home = Phone.until(ipadioHome.class, 20000);
		// GONE rather than INVISIBLE, so neither button takes space, and with no downloaded logo
		// the built-in one remains.
		assertEquals(View.GONE, home.findViewById(R.id.ivVideo).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.ivDataForms).getVisibility());
		assertEquals(R.drawable.ipadiohomelogo, art(home.findViewById(R.id.ivHomeLogo)));
	}

	@Test public void withoutCameraVideoIsGreyedAndFormErrorsAreShown() throws Exception {
		Phone.setUp();
		// The camera feature is switched off before sign-in and launch, so home is built already
		// without a camera.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		Phone.signIn();
		Phone.launch();
		Activity home = Phone.until(ipadioHome.class, 20000);
		View video = home.findViewById(R.id.ivVideo);
		assertEquals(View.VISIBLE, video.getVisibility());
		// The video button stays visible but uses the disabled art, and tapping it leaves home
		// where it is.
		assertEquals(R.drawable.ipadiohomevideodisabled, art(video));
		video.performClick();
		assertSame(home, Phone.run(500));

		// The form cannot be fetched: the error is shown and home stays
		Phone.server.stop();
		home.findViewById(R.id.ivDataForms).performClick();
		Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error Code: -3"), 15000);
		assertSame(home, Phone.current());
	}
}
