/*
 * Follows recordings from the upload form to the server. The recorded helper makes a tone
 * recording through AudioRecorderTest and opens the upload details page. The send helper names the
 * upload and confirms it. Each broadcast is then looked up on the server in the list built from
 * LIST plus the device token. Link sits between the app and the server as a proxy that counts
 * chunk posts and can answer 503 to chosen ones, which drives the retry and resume tests. Other
 * tests cover deleting queued uploads, filling photo slots from the gallery or the camera, reading
 * an older uploads database, the Wi-Fi only setting and the poll on the uploads page.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import host.Phone;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Uploads: a recording with its details goes out in chunks; the uploads page, delete, retry and resume. */
@RunWith(RobolectricTestRunner.class)
public class UploadsTest {
	@After public void tearDown() { Phone.tearDown(); }

	/** The network to the service: passes each request on, but answers 503 to the chunk posts whose number is in fail. */
	static class Link {
		/**
		 * The numbers of the chunk posts to answer with 503, counted from 1 over the Link's whole
		 * life with retries included. It is a concurrent set because the proxy threads read it
		 * while the test thread fills it.
		 */
		final Set<Integer> fail = ConcurrentHashMap.newKeySet();
		/**
		 * The && order means this counts only requests whose head contains mediachunk, whether
		 * they fail or not.
		 */
		final AtomicInteger chunks = new AtomicInteger();
		/**
		 * Requests are forwarded to the host and port of Phone.base.
		 */
		final URI to = URI.create(Phone.base);

		Link() throws IOException {
			ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			// Pointing apiUrl at the proxy sends every later request from the app through it, so a
			// Link must be made before the upload starts.
			ipadioApp.apiUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
			new Thread(() -> {
				try {
					// Each connection is handled on its own thread, so one slow forward does not
					// hold up the others.
					while (true) { Socket s = socket.accept(); new Thread(() -> pass(s)).start(); }
				} catch (IOException e) { }
			}).start();
		}

		void pass(Socket s) {
			// Both sockets close on return, so each connection carries exactly one request and one
			// reply.
			try (Socket c = s; Socket server = new Socket(to.getHost(), to.getPort())) {
				// The loop below reads the request head one byte at a time until the blank line
				// that ends it.
				DataInputStream in = new DataInputStream(c.getInputStream());
				StringBuilder head = new StringBuilder();
				while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
				// The body length comes from a case-insensitive Content-Length. Without one, as on
				// a GET, the body is empty.
				Matcher m = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
				byte[] body = new byte[m.find() ? Integer.parseInt(m.group(1)) : 0];
				in.readFully(body);
				// indexOf > 0 needs mediachunk after the first character, which always holds
				// because the head starts with the method.
				if (head.indexOf("mediachunk") > 0 && fail.contains(chunks.incrementAndGet())) {
					// A failed chunk never reaches the server at all.
					c.getOutputStream().write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
					return;
				}
				// Drops any Connection header and adds Connection: close after the request line.
				// The server then closes after its reply, and transferTo below can end.
				String h = head.toString().replaceAll("(?im)^connection:.*\r\n", "").replaceFirst("\r\n", "\r\nConnection: close\r\n");
				server.getOutputStream().write(h.getBytes("ISO-8859-1"));
				server.getOutputStream().write(body);
				// Copies the whole reply back to the app until the server closes its side.
				server.getInputStream().transferTo(c.getOutputStream());
			} catch (IOException e) { }
		}
	}

	/** Records seconds of tone on the audio page and opens the upload page with it. */
	static uploaddetails recorded(int seconds) throws Exception {
		// Borrows the setup and recording steps from AudioRecorderTest, then taps the upload icon
		// on the audio page.
		new AudioRecorderTest().setUp();
		audio a = AudioRecorderTest.openAudio();
		AudioRecorderTest.record(a, seconds);
		a.findViewById(R.id.ivAudioUpload).performClick();
		return Phone.until(uploaddetails.class, 5000);
	}

	static broadcastsupload send(uploaddetails u, String title) {
		((EditText) u.findViewById(R.id.etTitle)).setText(title);
		u.findViewById(R.id.ivUpload).performClick();
		// The upload asks for confirmation; answering Yes starts it and leads to the uploads page.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return Phone.until(broadcastsupload.class, 10000);
	}

	/**
	 * The relative path of channel 101's broadcast list, including private and non-live
	 * broadcasts. The device token is appended to it.
	 */
	static final String LIST = "channels/101/broadcasts.json?showPrivate=1&showNonLive=1&udid=";

	@Test
	public void recordingWithDetailsAndImagesGoesOutInChunks() throws Exception {
		uploaddetails u = recorded(4);
		((EditText) u.findViewById(R.id.etTags)).setText("walk,harbour");
		((EditText) ((ViewGroup) u.findViewById(R.id.linearLayoutDescription)).getChildAt(0)).setText("Four seconds of tone.");
		u.findViewById(R.id.broadcastsitemimage1).performClick();
		// Photos go into slots 1 and 3 and slot 2 stays empty, so the server must end up with two
		// images.
		DataFormsTest.pickPhoto(u, "photo1.jpg");
		u.findViewById(R.id.broadcastsitemimage3).performClick();
		DataFormsTest.pickPhoto(u, "photo2.png");
		// The Link is made just before send, so its chunk count covers only this upload's posts.
		Link link = new Link();
		send(u, "Tone with photos");
		String list = LIST + ipadioApp.udid(u);
		// Polls the server's list until a broadcast with this title appears, then reads it once
		// more for the checks.
		Phone.until(() -> AudioRecorderTest.get(list).optString("title").equals("Tone with photos"), 20000);
		JSONObject b = AudioRecorderTest.get(list);
		assertEquals("Four seconds of tone.", b.getString("summary"));
		assertEquals("[\"walk\",\"harbour\"]", b.getJSONArray("tags").toString());
		assertEquals(2, b.getJSONArray("images").length());
		// The served file is 44 bytes plus 88200 per second of recording: 4 s gives 352844 bytes.
		assertEquals(44 + 4 * 88200, URI.create(b.getString("mp3URL")).toURL().openStream().readAllBytes().length);
		// That file went out as exactly two chunk posts.
		assertEquals(2, link.chunks.get());
		// The uploads directory is emptied once the upload has finished.
		Phone.until(() -> new File(ipadioApp.getUploadsDirectory()).list().length == 0, 5000);
	}

	@Test
	public void failedChunkIsRetriedOnceAndTheUploadResumesWhereItStopped() throws Exception {
		uploaddetails u = recorded(7);
		Link link = new Link();
		// Chunk posts 2, 3 and 4 fail. Post 2 is the first try of chunk two, post 3 is its single
		// retry, and post 4 is the first try after the upload resumes.
		link.fail.add(2);
		link.fail.add(3);
		link.fail.add(4);
		broadcastsupload page = send(u, "Patchy line");
		// chunk 1 goes, chunk 2 fails: its retry waits two seconds on the clock, not on the main thread
		Phone.until(() -> link.chunks.get() == 2, 20000);
		// Phone.run does not move the main looper's clock, so the pending retry stays unsent and
		// the count stays at 2.
		Phone.run(3000);
		assertEquals(2, link.chunks.get());
		// Moving the looper's clock two seconds releases the retry, post 3, which fails as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// it fails twice: the upload stops there
		Phone.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("HTTP status: 503"), 20000);
		// No third try follows: two failures of one chunk stop the upload, and a toast shows the
		// HTTP status.
		assertEquals(3, link.chunks.get());
		ipadioApp.uploadData ud = new databaseHelper(page).getAllUploadDetails().get(0);
		// The stored row records one of three chunks sent, which the page shows as 33%, since 100
		// × 1 / 3 rounds down to 33.
		assertEquals(1, (int) ud.currentChunk);
		assertEquals(3, ud.totalChunks);
		// One second on the looper lets the page refresh its row before the percentage is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("33%", ((TextView) ((ViewGroup) page.findViewById(R.id.lvBroadcasts)).getChildAt(0).findViewById(R.id.tvUploadProgressPercent)).getText().toString());
		// the page starts the uploader again, with no reference: chunk 2 fails once more, is retried, and the rest follows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		String list = LIST + ipadioApp.udid(u);
		// Each poll also moves the looper on by 100 ms, so the page's timed work keeps running
		// while the test waits.
		Phone.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return AudioRecorderTest.get(list).optString("title").equals("Patchy line");
		}, 20000);
		// Six posts in all: the four above, then post 5 as the successful retry of chunk two, then
		// post 6 for chunk three.
		assertEquals(6, link.chunks.get());
		// 44 + 7 × 88200 = 617444 bytes, so the resumed file is complete.
		assertEquals(44 + 7 * 88200, URI.create(AudioRecorderTest.get(list).getString("mp3URL")).toURL().openStream().readAllBytes().length);
	}

	static View row(broadcastsupload page, String title) {
		// Finds the list row that shows this title, through ImageLoaderTest.row.
		return ImageLoaderTest.row(page.findViewById(R.id.lvBroadcasts), title);
	}

	@Test
	public void queuedUploadsCanBeDeletedAndLostOnesAreDropped() throws Exception {
		Phone.home();
		// With Wi-Fi down, the three uploads stay queued.
		Phone.setNetwork(ConnectivityManager.TYPE_WIFI, false);
		for (String title : new String[] { "Keep", "Drop", "Lost" })
			ConnectionChangeReceiverTest.upload(ConnectionChangeReceiverTest.openUploadPage(), title);
		Phone.until(() -> Phone.current() instanceof broadcastsupload && ((broadcastsupload) Phone.current()).lv.getCount() == 3, 10000);
		broadcastsupload page = (broadcastsupload) Phone.current();
		// Rows are read in the order they were added, so index 2 is Lost and index 1 is Drop.
		String lost = new databaseHelper(page).getAllUploadDetails().get(2).ref, drop = new databaseHelper(page).getAllUploadDetails().get(1).ref;
		// Removing Lost's first chunk file leaves that upload with nothing to send.
		new File(ipadioApp.getUploadsDirectory(), lost + "_1.chunk").delete();

		row(page, "Drop").findViewById(R.id.ivDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.until(() -> "Broadcast deleted.".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(2, new databaseHelper(page).getAllUploadDetails().size());
		// Deleting a queued upload removes both its row and its chunk files.
		assertFalse(new File(ipadioApp.getUploadsDirectory(), drop + "_1.chunk").exists());

		// Back online: "Keep" goes out; "Lost" has no chunks left and leaves the queue
		ConnectionChangeReceiverTest.network(ConnectivityManager.TYPE_WIFI, 0, true);
		// The queue empties: Keep is sent, and Lost is dropped with a toast.
		Phone.until(() -> new databaseHelper(page).getAllUploadDetails().isEmpty(), 20000);
		assertTrue(ShadowToast.showedToast("Missing upload. Removing from uploads list."));
		assertTrue(ConnectionChangeReceiverTest.listed("Keep"));
		// The page still shows "Keep" (it has not polled): deleting it now finds nothing to delete
		row(page, "Keep").findViewById(R.id.ivDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A row already gone from the database gets this toast instead of the deleted one.
		Phone.until(() -> "Broadcast is being removed.".equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	@Test
	public void photosFromTheGalleryOrFromTheCameraAfterThePageWasRecreatedFillTheirSlots() throws Exception {
		uploaddetails u = recorded(1);
		// Registers DataFormsTest.Photos for the media authority, so queries about picked images
		// are answered by it.
		Robolectric.setupContentProvider(DataFormsTest.Photos.class, "media");
		// a gallery that gives no file path for the picture, only its content
		DataFormsTest.Photos.path = null;
		// With path null, the picture has to be read from the content stream registered for this
		// URI.
		Uri picked = Uri.parse("content://media/external/images/media/9");
		shadowOf(u.getContentResolver()).registerInputStream(picked, new FileInputStream("stubs/api/data/photo1.jpg"));
		u.findViewById(R.id.broadcastsitemimage2).performClick();
		// Item 1 in the slot's chooser is the gallery; item 0, used below, is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(u).getNextStartedActivityForResult().intent;
		// The gallery pick targets the external images collection.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		shadowOf(u).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// Waits for the newest dialog to close before the slot is checked.
		Phone.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
		assertTrue(slotShowsAPhoto(u, R.id.broadcastsitemimage2));

		// the camera app is open while the page is destroyed and made again
		u.findViewById(R.id.broadcastsitemimage3).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent shot = shadowOf(u).getNextStartedActivityForResult().intent;
		// The camera's photo is written where Photos.path will report it.
		File photo = new File(ipadioApp.getRecordingsDirectory(), "DCIM_photo2.png");
		Files.copy(new File("stubs/api/data/photo2.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		DataFormsTest.Photos.path = photo.getPath();
		// Recreating the top activity gives a new uploaddetails instance, which must still accept
		// the camera's result.
		Phone.stack.get(Phone.stack.size() - 1).recreate();
		uploaddetails again = (uploaddetails) Phone.current();
		// The camera result carries no data intent, so the page has to find the photo through the
		// provider.
		shadowOf(again).receiveResult(shot, Activity.RESULT_OK, null);
		Phone.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
		assertTrue(slotShowsAPhoto(again, R.id.broadcastsitemimage3));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding, which finds no picture in the file
	public void aPickedFileThatIsNoPictureIsLeftAsItIs() throws Exception {
		uploaddetails u = recorded(1);
		u.findViewById(R.id.broadcastsitemimage1).performClick();
		DataFormsTest.pickPhoto(u, "help.html");
		// The picked file is copied under its DCIM_ name with its length unchanged.
		assertEquals(new File("stubs/api/data/help.html").length(), new File(ipadioApp.getRecordingsDirectory(), "DCIM_help.html").length());
	}

	static boolean slotShowsAPhoto(Activity page, int slot) {
		// A slot that still shows the attachimage placeholder holds no photo.
		return shadowOf(((ImageView) page.findViewById(slot)).getDrawable()).getCreatedFromResId() != R.drawable.attachimage;
	}

	@Test
	public void uploadsQueuedBeforeAnUpgradeFromVersion9AreStillRead() {
		Context app = RuntimeEnvironment.getApplication();
		// A version 9 uploads.db is built by hand before any databaseHelper opens it.
		File file = app.getDatabasePath("uploads.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table uploads (_id integer primary key autoincrement, ref text not null, channelid integer not null, chunkstotal integer not null,"
				+ " audioformat text not null, title text not null, summary text not null, tags text not null, ispublic integer not null, islive integer not null,"
				+ " currentchunk integer not null, lat text not null, lng text not null, uploaddate text not null, imagesrc text not null, fileformat text not null)");
		old.execSQL("create table userchannelinfo (_id integer primary key autoincrement, channelid integer not null, numberToCall text not null,"
				+ " channelTitle text not null, ipadiochannel text not null, pinNumber text not null, ipadioChannelId integer not null, imageurl text not null)");
		// The values follow the column order above: ref r9, channel 101, 3 chunks in total, title
		// Before and current chunk 1.
		old.execSQL("insert into uploads values (1, 'r9', 101, 3, '', 'Before', '', '', 0, 1, 1, '', '', '20240101120000', '', 'wav')");
		// Version 9 makes databaseHelper upgrade the file when it next opens it.
		old.setVersion(9);
		old.close();
		// The old row reads back with broadcastId 0 and an empty xmlData, though neither is a
		// column in the version 9 table.
		assertEquals(0, new databaseHelper(app).getUploadDetails("r9").broadcastId);
		assertEquals("", new databaseHelper(app).getAllUploadDetails().get(0).xmlData);
	}

	@Test
	public void wifiOnlyHoldsWhereUploadsWhileRoamingAreAllowed() throws Exception {
		Context app = Phone.setUp();
		// Roaming and Wi-Fi only are both on. On LTE mobile data the Wi-Fi only setting decides,
		// so uploading is refused.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(ipadioApp.SETTING_UPLOAD_ROAMING, true)
				.putBoolean(ipadioApp.SETTING_UPLOAD_WIFI_ONLY, true).commit();
		ConnectionChangeReceiverTest.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
		assertFalse(ipadioApp.uploadingAllowed(app));
	}

	@Test
	public void aPollAfterAFailedFirstReadListsTheUploads() throws Exception {
		Context app = Phone.home();
		// With Wi-Fi off, the rows added below are not uploaded.
		Phone.setNetwork(ConnectivityManager.TYPE_WIFI, false);
		for (String title : new String[] { "Queued", "Unreadable" })
			new databaseHelper(app).addUploadRow(title, 101, 1, title, "", "", 0, 1, 0, "", "", "20240101120000", "", "mp3", 0, "");
		ContentValues channel = new ContentValues();
		// A text value in the channel id makes the page's first read fail entirely, so the list
		// shows none of the rows rather than one fewer.
		channel.put(databaseHelper.COLUMN_CHANNEL_ID, "none");
		ipadioApp.getDB().update(databaseHelper.TABLE_UPLOADS, channel, databaseHelper.COLUMN_REF + " = ?", new String[] { "Unreadable" });
		broadcastsupload page = (broadcastsupload) Phone.show(new Intent(app, broadcastsupload.class));
		assertEquals(0, page.lv.getCount());
		channel.put(databaseHelper.COLUMN_CHANNEL_ID, 101);
		ipadioApp.getDB().update(databaseHelper.TABLE_UPLOADS, channel, databaseHelper.COLUMN_REF + " = ?", new String[] { "Unreadable" });
		// Once the channel id is back at 101, one second of looper time lets the page's poll read
		// again and list both rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, page.lv.getCount());
	}
}
