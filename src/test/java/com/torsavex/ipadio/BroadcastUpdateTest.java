/*
 * Drives the broadcast update page end to end. Each test walks from home through the broadcast
 * list and details to broadcastupdate, edits fields or image slots, and taps the save image. It
 * then reads the broadcast back from the channel's JSON list with atStandIn and, for text details,
 * from ipadioApp.currentChannelBroadcastsCache. Image slots are filled through pick, which answers
 * the page's picker request with a content URI that the Gallery provider resolves to a file copied
 * onto external storage. Gallery.path is static state shared by pick, the camera test and the
 * provider, so it must be set before a result is delivered.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import host.Phone;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BroadcastUpdateTest {
	@After public void tearDown() { Phone.tearDown(); }

	/** The device's gallery: every picture it is asked about is the file in path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric builds the provider instance itself; it must hold the wanted
		 * file before the page queries the provider.
		 */
		static String path;
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores the URI and selection and answers one row whose one value is path, so the page
		 * must ask for exactly one column.
		 */
		@Override public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(cols);
			c.addRow(new Object[] {path});
			return c;
		}
		@Override public String getType(Uri u) { return null; }
		/**
		 * Any insert reports a row URI ending in 1, and nothing is stored.
		 */
		@Override public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, "1"); }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Home, the list, the broadcast's details, then its update page. */
	static broadcastupdate edit(Activity list, int id) {
		// The edit image on the details page starts broadcastupdate, which is then awaited.
		ShareTest.open(list, id).findViewById(R.id.ivEditDetails).performClick();
		return Phone.until(broadcastupdate.class, 5000);
	}

	static void save(Activity page) {
		// Finds the save button by its artwork rather than an id: every touchable ImageView whose
		// drawable was built from R.drawable.savechanges is clicked.
		for (View v : page.getWindow().getDecorView().getTouchables())
			if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.savechanges) v.performClick();
	}

	static JSONObject atStandIn(int id) throws Exception {
		// Asks for channel 101 with private and not-live broadcasts included, keyed by this
		// device's udid.
		JSONArray list = new JSONArray(Phone.get("channels/101/broadcasts.json?showPrivate=1&showNonLive=1&udid=" + ipadioApp.udid(RuntimeEnvironment.getApplication())));
		// The loop has no bound: if id is absent, getJSONObject throws once i passes the end,
		// which fails the test.
		for (int i = 0;; i++) if (list.getJSONObject(i).getInt("Id") == id) return list.getJSONObject(i);
	}

	/** Taps image slot n and the option; for Camera/Gallery the gallery hands back a copy of the seed file. */
	static File pick(broadcastupdate page, int n, String option, String seed) throws Exception {
		// Slots are found by their tag, the slot number as a string, so slot 1 is the view tagged
		// "1".
		page.getWindow().getDecorView().findViewWithTag(String.valueOf(n)).performClick();
		// Scans the menu's items until one equals option; an option that is not offered runs past
		// the adapter and throws.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		int item = 0;
		while (!menu.getListView().getAdapter().getItem(item).equals(option)) item++;
		shadowOf(menu).clickOnItem(item);
		// Clear, and a Camera pick with no seed, need no picture, so null is returned before any
		// result is delivered.
		if (seed == null) return null;
		// The name puts the slot number before the seed name, so slot 3 with photo1.jpg gives
		// 3photo1.jpg and the same seed can fill two slots; Files.copy throws if the target
		// already exists.
		File f = new File(Environment.getExternalStorageDirectory(), n + seed);
		Files.copy(new File("stubs/api/data/" + seed).toPath(), f.toPath());
		Gallery.path = f.getPath();
		Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
		// Only a Gallery request is checked to ask for external images.
		if (option.equals("Gallery")) assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, asked.getData());
		// The URI's last segment is the slot number, but Gallery ignores it and always answers
		// path.
		shadowOf(page).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/internal/images/media/" + n)));
		// Waiting for the page's dialog to close keeps the next pick or the save from overlapping
		// this one.
		Phone.until(() -> !page.dialog.isShowing(), 10000);
		return f;
	}

	@Test public void changedDetailsReachTheStandInAndTheCachedList() throws Exception {
		broadcastupdate page = edit(ShareTest.list(Phone.home()), 1010);
		((EditText) page.findViewById(R.id.etTitle)).setText("Evening news");
		((EditText) ((LinearLayout) page.findViewById(R.id.linearLayoutDescription)).getChildAt(0)).setText("Now in the evening.");
		((EditText) page.findViewById(R.id.etTags)).setText("news,evening");
		// Broadcast 1010 starts live, so this click turns it off and the server should then hold
		// 0.
		page.findViewById(R.id.chkLive).performClick();
		save(page);
		// A successful save returns to the details page, which already shows the new title.
		Activity details = Phone.until(broadcastdetails.class, 10000);
		assertEquals("Evening news", ((TextView) details.findViewById(R.id.tvBroadcastDetailTitle)).getText().toString());

		JSONObject b = atStandIn(1010);
		assertEquals("Evening news", b.getString("title"));
		assertEquals("Now in the evening.", b.getString("summary"));
		// Tags typed as comma-separated text are sent as a two-entry JSON array but kept
		// comma-joined in the cache.
		assertEquals("[\"news\",\"evening\"]", b.getJSONArray("tags").toString());
		assertEquals(0, b.getInt("live"));
		// The cached entry must be updated in place; if 1010 were missing, cached would stay null
		// and the next line would throw.
		clsBroadcasts cached = null;
		for (clsBroadcasts c : ipadioApp.currentChannelBroadcastsCache) if (c.id == 1010) cached = c;
		assertEquals("Now in the evening.", cached.summary);
		assertEquals("news,evening", cached.tags);
		assertFalse(cached.live);
		assertEquals("user", cached.titleSource);
	}

	@Test public void anUnchangedAutomaticTitleIsRefusedAndErrorsKeepThePage() throws Exception {
		broadcastupdate page = edit(ShareTest.list(Phone.home()), 1008);
		// Saving an untouched automatic title raises the refusal alert, and the server keeps the
		// old title.
		save(page);
		assertEquals("You must update the title for this broadcast.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Phone broadcast", atStandIn(1008).getString("title"));

		((EditText) page.findViewById(R.id.etTitle)).setText("Call from the site");
		// With the server stopped, the save fails; the page must stay current so the typed title
		// is not lost.
		Phone.server.stop();
		save(page);
		Phone.until(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error Code: -3"), 15000);
		assertSame(page, Phone.current());
	}

	@Test public void imagesAddedReplacedAndClearedReachTheStandIn() throws Exception {
		Robolectric.setupContentProvider(Gallery.class, "media");
		Activity list = ShareTest.list(Phone.home());
		broadcastupdate page = edit(list, 1011); // images 3000 and 3001
		File replaced = pick(page, 1, "Gallery", "photo2.png");
		pick(page, 2, "Clear", null);
		File added = pick(page, 3, "Gallery", "photo1.jpg");
		save(page);
		Phone.until(page::isDestroyed, 10000); // the changed images are no longer cached: they load again
		JSONArray images = atStandIn(1011).getJSONArray("images");
		assertEquals(2, images.length());
		// The replaced image keeps association id 3000, the cleared 3001 is gone, and the added
		// image comes second.
		assertEquals(3000, images.getJSONObject(0).getInt("assocId"));
		// Each src is downloaded and compared byte for byte with the file that pick copied.
		for (int i = 0; i < 2; i++)
			assertArrayEquals(Files.readAllBytes((i == 0 ? replaced : added).toPath()),
					new URL(images.getJSONObject(i).getString("src")).openStream().readAllBytes());

		// A broadcast with no images yet takes its first one with the update itself
		while (!(Phone.current() instanceof broadcasts)) Phone.back();
		// After going back, the cache may be reloaded, so it is awaited before the list is used
		// again.
		list = Phone.current();
		Phone.until(() -> ipadioApp.currentChannelBroadcastsCache != null, 10000);
		page = edit(list, 1010);
		added = pick(page, 1, "Gallery", "photo1.jpg");
		save(page);
		Phone.until(page::isDestroyed, 10000);
		images = atStandIn(1010).getJSONArray("images");
		assertEquals(1, images.length());
		assertArrayEquals(Files.readAllBytes(added.toPath()), new URL(images.getJSONObject(0).getString("src")).openStream().readAllBytes());
	}

	@Test public void aPhotoTakenWhileThePageWasRecreatedFillsItsSlot() throws Exception {
		Robolectric.setupContentProvider(Gallery.class, "media");
		// With no seed, pick returns right after the menu tap and leaves the camera's request
		// unanswered.
		pick(edit(ShareTest.list(Phone.home()), 1010), 1, "Camera", null);
		File taken = new File(Environment.getExternalStorageDirectory(), "taken.jpg");
		Files.copy(new File("stubs/api/data/photo1.jpg").toPath(), taken.toPath());
		Gallery.path = taken.getPath();
		// Recreating the top activity replaces the page instance, so Phone.current is read
		// afterwards to get the new one.
		Phone.stack.get(Phone.stack.size() - 1).recreate();
		broadcastupdate page = (broadcastupdate) Phone.current();
		// Request code 1 with no data intent, so the recreated page itself must still know which
		// slot the photo is for.
		page.onActivityResult(1, Activity.RESULT_OK, null); // the camera's answer
		Phone.until(() -> !page.dialog.isShowing(), 10000);
		save(page);
		Phone.until(page::isDestroyed, 10000);
		JSONArray images = atStandIn(1010).getJSONArray("images");
		// Broadcast 1010 had no images, so the taken photo is the first one.
		assertArrayEquals(Files.readAllBytes(taken.toPath()), new URL(images.getJSONObject(0).getString("src")).openStream().readAllBytes());
	}
}
