/*
 * Checks the data form page built from a channel's form JSON. It covers the views the page
 * creates, how field values become the callData XML of the single upload that submit makes, photo
 * slots filled from the gallery or camera, and forms the page refuses. Controls are looked up by
 * form.idStartNumber plus their control id, so control 1 has view id idStartNumber + 1. Photos
 * come from the Photos provider, whose static path choosePhoto sets before the picker's answer is
 * delivered. Submitted forms are read back through AudioRecorderTest.get on channel 102's list.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import host.Phone;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Data forms: the channel's form is fetched and built; submit makes one XML upload the service lists. */
@RunWith(RobolectricTestRunner.class)
public class DataFormsTest {
	@After public void tearDown() { Phone.tearDown(); }

	/** The phone's gallery: a media provider whose pictures are files on the device. */
	public static class Photos extends ContentProvider {
		/**
		 * Set by choosePhoto; static because Robolectric builds the provider instance itself.
		 */
		static String path;
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Whatever projection is asked for, it answers one DATA column holding path, the file
			// the page then reads.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Any insert is answered with image row 8, and nothing is stored.
		 */
		public Uri insert(Uri uri, ContentValues v) { return Uri.parse("content://media/external/images/media/8"); }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Chooses "Gallery" (1) or "Camera" (0) in the page's image dialog, for a copy of a seed photo. */
	static void choosePhoto(String seedFile, int option) throws Exception {
		// Registering the provider for the media authority routes the page's media queries here.
		Robolectric.setupContentProvider(Photos.class, "media");
		File photo = new File(ipadioApp.getRecordingsDirectory(), "DCIM_" + seedFile);
		// Replaces any earlier copy, so tests that reuse a seed do not fail on an existing file.
		Files.copy(new File("stubs/api/data/" + seedFile).toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Photos.path = photo.getPath();
		// The image dialog must already be showing; its item index selects the option.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	/** Picks a copy of a seed photo in the gallery; returns the picker's intent. */
	static Intent pickPhoto(Activity page, String seedFile) throws Exception {
		choosePhoto(seedFile, 1);
		Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The answer's URI ends in 7, but Photos ignores it and returns path.
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Waits for the page's processing dialog to close, so the photo is in place before the
		// test goes on.
		Phone.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
		return pick;
	}

	@Test
	public void formIsBuiltAndSubmittedAsOneXmlUpload() throws Exception {
		Phone.home().findViewById(R.id.ivDataForms).performClick();
		dataforms form = Phone.until(dataforms.class, 10000);
		LinearLayout ll = form.findViewById(R.id.lldataform);
		// title, notes, four text boxes, a choice, an image and a group of four; no view for the location
		assertEquals(9, ll.getChildCount());
		assertEquals("Site report", ((TextView) ll.getChildAt(0)).getText().toString());
		// From idStartNumber, 3 is the name, 4 the email and 5 the units; 6 is the choice and 7
		// the multi-line details box.
		EditText name = form.findViewById(form.idStartNumber + 3), units = form.findViewById(form.idStartNumber + 5);
		assertEquals("Alex Tester", name.getText().toString());
		assertEquals("user@example.com", ((EditText) form.findViewById(form.idStartNumber + 4)).getText().toString());
		EditText details = form.findViewById(form.idStartNumber + 7);
		assertEquals(3, details.getMinLines());
		Spinner visit = form.findViewById(form.idStartNumber + 6);
		assertEquals(3, visit.getCount());
		// Child 8 is the image group of four slots.
		assertEquals(4, ((LinearLayout) ll.getChildAt(8)).getChildCount());

		units.setText("4");
		visit.setSelection(1);
		// Holds &, <, > and an accented letter; the expected XML keeps them as written inside
		// CDATA.
		details.setText("Gutter & <drain> é");
		// Child 7 is the single image control; its slot tagged 0 opens the image dialog.
		ll.getChildAt(7).findViewWithTag(0).performClick();
		// The user's photos are on external storage
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pickPhoto(form, "photo1.jpg").getData());
		form.findViewById(R.id.ivSubmit).performClick();
		Phone.until(broadcastsupload.class, 10000);
		String list = "channels/102/broadcasts.json?showPrivate=1&showNonLive=1&udid=" + ipadioApp.udid(form);
		// Waits until the entry that AudioRecorderTest.get returns is no longer Id 2003, so the
		// new upload has been listed.
		Phone.until(() -> AudioRecorderTest.get(list).optInt("Id") != 2003, 20000);
		JSONObject b = AudioRecorderTest.get(list);
		assertEquals("data", b.getString("status"));
		assertEquals("Data XML upload", b.getString("title"));
		// The choice is sent as its label, Repair for index 1; a submission date follows the form
		// version and its value is not checked.
		assertTrue(b.getString("callData"), b.getString("callData").startsWith("<full_name>Alex Tester</full_name><email>user@example.com</email>"
				+ "<units>4</units><visit_type>Repair</visit_type><details><![CDATA[Gutter & <drain> é]]></details><formidversion>3</formidversion><datesubmitted>"));
		// Only the one picked photo is attached.
		assertEquals(1, b.getJSONArray("images").length());
		// The queued row is removed once the upload is sent.
		Phone.until(() -> new databaseHelper(form).getAllUploadDetails().isEmpty(), 5000);
	}

	@Test
	public void oddLabelsAndEmojiMakeWellFormedXmlAndAnUnlabeledGroupIsSubmitted() throws Exception {
		Activity home = Phone.home();
		// Replaces the second user channel's form with one group: a text box labelled 2nd name?
		// and an unlabeled image group with no photos.
		ipadioApp.userChannels[1].formData = "{\"version\":2,\"formidversion\":1,\"controlgroups\":[{\"groupid\":1,\"controls\":["
				+ "{\"controlid\":1,\"controltype\":\"text\",\"label\":\"2nd name?\",\"nolines\":1},{\"controlid\":2,\"controltype\":\"imagegroup\"}]}]}";
		home.findViewById(R.id.ivDataForms).performClick();
		dataforms form = Phone.until(dataforms.class, 10000);
		((EditText) form.findViewById(form.idStartNumber + 1)).setText("Jo \uD83D\uDE00");
		form.findViewById(R.id.ivSubmit).performClick();
		Phone.until(broadcastsupload.class, 10000);
		String list = "channels/102/broadcasts.json?showPrivate=1&showNonLive=1&udid=" + ipadioApp.udid(form);
		Phone.until(() -> AudioRecorderTest.get(list).optInt("Id") != 2003, 20000);
		String xml = AudioRecorderTest.get(list).getString("callData");
		// The label becomes the tag _2nd_name_: a leading _ goes before the digit, and the space
		// and ? become _. The pair's two UTF-16 units turn into one numeric reference, &#128512;.
		// The empty image group adds no tag but does not block submission.
		assertTrue(xml, xml.startsWith("<_2nd_name_>Jo &#128512;</_2nd_name_><formidversion>1</formidversion><datesubmitted>"));
	}

	@Test
	public void cameraPhotoReachesItsSlotAfterThePageWasRecreated() throws Exception {
		Phone.home().findViewById(R.id.ivDataForms).performClick();
		Phone.until(dataforms.class, 10000);
		// The controller is kept because recreate swaps the activity, and page.get() then returns
		// the new instance.
		ActivityController<? extends Activity> page = Phone.stack.get(Phone.stack.size() - 1);
		((LinearLayout) page.get().findViewById(R.id.lldataform)).getChildAt(8).findViewWithTag(2).performClick();
		// Option 0 is Camera, so no picker answer is sent; the photo file is already in place
		// before the recreate.
		choosePhoto("photo1.jpg", 0);
		page.recreate();
		((dataforms) page.get()).onActivityResult(1, Activity.RESULT_OK, null);
		Phone.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
		View slot = ((LinearLayout) page.get().findViewById(R.id.lldataform)).getChildAt(8).findViewWithTag(2);
		// A BitmapDrawable in the slot shows that the photo was loaded there.
		assertTrue(((ImageView) slot).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void formsTheAppCannotBuildAreRefused() throws Exception {
		Activity home = Phone.home();
		// Each case pairs form JSON with the toast expected: version 3, two control groups, or
		// text that is not JSON.
		String[][] cases = {
				{ "{\"version\":3,\"formidversion\":1,\"controlgroups\":[]}", "This version of the data form is not supported by this app, please update the ipadio app." },
				{ "{\"version\":2,\"formidversion\":1,\"controlgroups\":[{\"groupid\":1,\"controls\":[]},{\"groupid\":2,\"controls\":[]}]}",
						"This data form contains more than 1 control group. Contact ipadio support." },
				{ "not a form", "Invalid form data" } };
		for (String[] c : cases) {
			ipadioApp.userChannels[1].formData = c[0];
			home.findViewById(R.id.ivDataForms).performClick();
			// A short run lets the toast appear; no form page opens, so home stays current.
			Phone.run(300);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			assertEquals(home, Phone.current());
		}
	}
}
