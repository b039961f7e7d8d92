/*
 * Robolectric tests checking that images loaded in the background reach their image views:
 * broadcast list rows and the details gallery and map, upload rows built from local files,
 * ImageThreadLoader's callback and cache, and ImageLoader when one view is asked for two images.
 * Each test drives the app through the Phone helper, polls with Phone.until until the screen
 * matches, and compares bitmaps pixel by pixel with the seed files under stubs/api/data.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import host.Phone;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** List rows, upload rows and the details page show the images loaded in the background. */
@RunWith(RobolectricTestRunner.class)

public class ImageLoaderTest {

	@After
	public void tearDown() {
		// Runs after every test, so whatever Phone set up is not carried into the next test.
		Phone.tearDown();
	}

	/**
	 * False for a null view, a non-ImageView or a non-bitmap drawable, so it can be polled before
	 * an image arrives; true only when the pixels equal the decoded seed file.
	 */
	static boolean shows(View v, String seedFile) {
		Drawable d = v instanceof ImageView ? ((ImageView) v).getDrawable() : null;
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().sameAs(BitmapFactory.decodeFile("stubs/api/data/" + seedFile));
	}

	/** The list's row that shows the text. */
	static View row(ViewGroup list, String text) {
		// Looks only at the list's current children and returns null when none contains the text.
		for (int i = 0; i < list.getChildCount(); i++)
			if (Phone.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
		return null;
	}

	@Test
	public void broadcastRowAndDetailsShowTheStandInsImages() throws Exception {
		Phone.home().findViewById(R.id.ivfootermenu).performClick();
		Phone.until(() -> Phone.current() instanceof broadcasts && row(StreamingMediaPlayerTest.list(), "Harbour walk") != null, 10000);
		// Row lookup is safe here because the previous wait already found the row.
		Phone.until(() -> shows(row(StreamingMediaPlayerTest.list(), "Harbour walk").findViewById(R.id.broadcastsitemimage), "photo1.jpg"), 5000);

		broadcastdetails page = StreamingMediaPlayerTest.openBroadcast(1011);
		Gallery gallery = page.findViewById(R.id.gallery1);
		Phone.until(() -> shows(gallery.getSelectedView(), "photo1.jpg"), 5000);
		// Index 1 is the broadcast's second image, so the gallery must switch to photo2.png.
		gallery.setSelection(1);
		Phone.until(() -> shows(gallery.getSelectedView(), "photo2.png"), 5000);
		ImageView map = page.findViewById(R.id.ivMap);
		// The map is only checked for some bitmap, not for a particular file.
		Phone.until(() -> map.getDrawable() instanceof BitmapDrawable, 5000);
	}

	@Test
	public void uploadRowShowsItsFirstImageAndAFailedLoadKeepsThePlaceholder() throws Exception {
		Context app = Phone.home();
		Phone.setNetwork(ConnectivityManager.TYPE_WIFI, false);
		File dir = new File(ipadioApp.getUploadsDirectory());
		dir.mkdirs();
		// photo2.png is stored as a_0.jpg, the first path in the row, so seeing photo2.png proves
		// the row uses the first image, not the second.
		Files.copy(new File("stubs/api/data/photo2.png").toPath(), new File(dir, "a_0.jpg").toPath());
		Files.copy(new File("stubs/api/data/photo1.jpg").toPath(), new File(dir, "a_1.jpg").toPath());
		// Image paths are comma-separated; the second row points at a file that is never created.
		String[][] rows = { { "With images", dir + "/a_0.jpg," + dir + "/a_1.jpg" }, { "Image gone", dir + "/gone.jpg" } };
		for (String[] r : rows)
			new databaseHelper(app).addUploadRow(r[0], 101, 1, r[0], "", "", 0, 1, 0, "", "", "20240101120000", r[1], "mp4", 0, "");

		ViewGroup list = Phone.show(new Intent(app, broadcastsupload.class)).findViewById(R.id.lvBroadcasts);
		Phone.until(() -> row(list, "Image gone") != null && shows(row(list, "With images").findViewById(R.id.uploaditemimage), "photo2.png"), 5000);
		// Extra time lets the failed load finish, so the placeholder check is not passing merely
		// because the load is still running.
		Phone.run(500);
		assertEquals(R.drawable.noimage, shadowOf(((ImageView) row(list, "Image gone").findViewById(R.id.uploaditemimage)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void threadLoaderCallsBackOnTheUiThreadOnlyForLoadedImagesAndCachesThem() throws Exception {
		Phone.setUp();
		ImageThreadLoader loader = new ImageThreadLoader();
		List<Bitmap> got = new ArrayList<>();
		ImageThreadLoader.ImageLoadedListener listener = b -> {
			// Only calls made on the main looper are recorded; a callback from another thread
			// leaves got empty and the wait times out.
			if (Looper.myLooper() == Looper.getMainLooper()) got.add(b);
		};
		assertNull(loader.loadImage(Phone.base + "media/photo2.png", listener));
		// This URL is expected to yield no image; the extra 500 ms and size check confirm it never
		// reaches the listener.
		assertNull(loader.loadImage(Phone.base + "broadcasts/1011/image/9", listener));
		Phone.until(() -> got.size() == 1, 5000);
		Phone.run(500);
		assertEquals(1, got.size());
		assertTrue(got.get(0).sameAs(BitmapFactory.decodeFile("stubs/api/data/photo2.png")));
		// A cached image comes back at once as the same Bitmap, and fail() proves the listener is
		// not called.
		assertSame(got.get(0), loader.loadImage(Phone.base + "media/photo2.png", b -> fail()));
		try {
			loader.loadImage("no url", listener);
			fail();
		} catch (MalformedURLException expected) {
		}
	}

	@Test
	public void recycledViewEndsWithTheLastImageAskedFor() throws Exception {
		Context app = Phone.setUp();
		ImageLoader loader = new ImageLoader(app, 100);
		ImageView view = new ImageView(app), other = new ImageView(app);
		// Port 0 picks a free port; nothing accepts until later, so the first request stays
		// pending.
		try (ServerSocket slow = new ServerSocket(0)) {
			String first = "http://127.0.0.1:" + slow.getLocalPort() + "/photo1.jpg";
			loader.DisplayImage(first, view);
			File second = new File(app.getCacheDir(), "photo2.png");
			Files.copy(new File("stubs/api/data/photo2.png").toPath(), second.toPath());
			// The same view is asked for a second image, a local file, while the first is still
			// loading.
			loader.DisplayImage(second.getPath(), view);
			Phone.until(() -> shows(view, "photo2.png"), 5000);
			// Only now does the first image arrive.
			try (Socket s = slow.accept()) {
				// Headers are read up to the blank line before the reply is sent.
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				while (!in.readLine().isEmpty()) ;
				byte[] jpg = Files.readAllBytes(new File("stubs/api/data/photo1.jpg").toPath());
				OutputStream out = s.getOutputStream();
				// A minimal HTTP/1.0 reply; Content-Length tells the loader where the body ends.
				out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + jpg.length + "\r\n\r\n").getBytes());
				out.write(jpg);
			}
			// Gives the late first image time to arrive and be applied if the loader would apply
			// it.
			Phone.run(1000);
			loader.DisplayImage(first, other);
		}
		// Checked without waiting, so the first image must already be available to the loader from
		// its earlier download.
		assertTrue(shows(other, "photo1.jpg"));
		// The late first image must not overwrite the image asked for last.
		assertTrue(shows(view, "photo2.png"));
	}
}
