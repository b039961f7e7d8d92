/*
 * Tests the audio editor on a raw recording and on MP3 audio. loaded waits for the editor and its
 * decoded units (kept), drag moves a marker with touch events at the waveform's pixel for a unit,
 * and the page's buttons cut, undo and save. The MP3 checks take the server's hello.mp3 as 6768
 * bytes of 72-byte frames.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import host.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioEditTest {
	@Before
	public void setUp() {
		// Every media source reports a 100 ms duration with no preparation delay, so any playback
		// the editor starts ends quickly.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	/** Drags a marker on the waveform from one unit to another. */
	static void drag(audioedit e, int from, int to) {
		// Coordinates come from waveformView.x, so the drag lands on the same units at any zoom.
		e.waveform.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, e.waveform.x(from), 5, 0));
		e.waveform.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, e.waveform.x(to), 5, 0));
		e.waveform.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, e.waveform.x(to), 5, 0));
	}

	static audioedit loaded() {
		audioedit e = Phone.until(audioedit.class, 10000);
		// kept is filled once decoding ends, and waiting on it keeps drags off an empty waveform.
		Phone.until(() -> e.kept.length > 0, 5000);
		return e;
	}

	/** Cuts the second second out of a three-second recording, undoes, cuts again, saves. */
	@Test
	public void cutRecordingSavesShorterRawFile() throws Exception {
		audio a = AudioRecorderTest.openWithLeftRecording();
		File raw = new File(ipadioApp.getRecordingsDirectory(), "record_temp.raw");
		Phone.until(() -> a.ivEdit.isShown(), 5000);
		a.ivEdit.performClick();
		audioedit e = loaded();
		// The playback file is a 44-byte header plus the three seconds of 88200 bytes each.
		assertEquals(44 + 3 * 88200, new File(ipadioApp.ar.getTempPlaybackfile()).length());
		// Moving the marker at unit 0 to 100 and the one at 300 to 200 selects the second second,
		// at 100 units a second.
		drag(e, 0, 100);
		drag(e, 300, 200);
		assertEquals("Start 1.00 s   End 2.00 s", e.tvInfo.getText().toString());
		e.findViewById(R.id.ivscissors).performClick();
		// The cut drops the 100 selected units: 300 − 100 = 200.
		assertEquals(200, e.waveform.h.length);
		e.findViewById(R.id.ivUndo).performClick();
		assertEquals(300, e.waveform.h.length);
		e.findViewById(R.id.ivscissors).performClick();
		e.findViewById(R.id.ivsave).performClick();
		audio back = Phone.until(audio.class, 5000);
		Phone.until(() -> ((TextView) back.findViewById(R.id.chronometer1)).getText().toString().equals("00:02"), 5000);
		// The raw file has no header, so two seconds are exactly 2 × 88200 bytes.
		assertEquals(2 * 88200, raw.length());
	}

	static JSONObject broadcast(int id) {
		try {
			// Reads one broadcast's JSON from the server with the token the current activity
			// holds.
			return new JSONObject(Phone.get("broadcasts/" + id + ".json?udid=" + ipadioApp.udid(Phone.current())));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Cuts 30 frames out of a broadcast's MP3; the upload replaces that broadcast's audio. */
	@Test
	public void cutBroadcastMp3UpdatesTheBroadcast() throws Exception {
		Phone.home().findViewById(R.id.ivfootermenu).performClick();
		broadcasts list = Phone.until(broadcasts.class, 5000);
		Phone.run(500); // the channel spinner's first selection drops the cache; refresh loads it again
		list.findViewById(R.id.ivHeaderRefresh).performClick();
		// Waits for the app's static cache, which the refresh fills.
		Phone.until(() -> ipadioApp.currentChannelBroadcastsCache != null, 10000);
		int pos = 0;
		while (ipadioApp.currentChannelBroadcastsCache[pos].id != 1010) pos++;
		list.lv.performItemClick(null, pos, 0);
		Phone.until(broadcastdetails.class, 5000).findViewById(R.id.ivEditAudio).performClick();
		audioedit e = loaded();
		int frames = e.kept.length;
		// One unit per 72-byte frame: 6768 / 72 = 94.
		assertEquals(6768 / 72, frames);
		// The end marker starts on the last frame and the start on 0; moving them to 40 and 10
		// selects 30 frames for the cut.
		drag(e, frames, 40);
		drag(e, 0, 10);
		e.findViewById(R.id.ivscissors).performClick();
		e.findViewById(R.id.ivsave).performClick();
		Phone.until(broadcastsupload.class, 10000);
		// The audio URL changes once the upload has replaced the broadcast's file.
		Phone.until(() -> !broadcast(1010).optString("mp3URL").endsWith("hello.mp3"), 20000);
		JSONObject b = broadcast(1010);
		assertEquals(2, b.getInt("duration"));
		byte[] mp3 = URI.create(b.getString("mp3URL")).toURL().openStream().readAllBytes();
		// (94 − 30) × 72 = 4608 bytes, so the cut keeps the other frames whole and adds nothing
		// around them.
		assertEquals((frames - 30) * 72, mp3.length);
		// Every 72-byte block must start with the same two bytes, read as one big-endian value, so
		// the frames stay aligned.
		for (int i = 0; i < mp3.length; i += 72) assertEquals(0xfff3, (mp3[i] & 255) << 8 | (mp3[i + 1] & 255));
	}

	/** An ID3 tag and an encoder's Info frame are no audio; a file that is not there is a read error. */
	@Test
	public void mp3TagsAreSkippedAndMissingFileIsReported() throws Exception {
		Phone.home();
		byte[] hello = Files.readAllBytes(new File("stubs/api/data/hello.mp3").toPath());
		// Writes Info at byte 13 of the first frame; the count below expects that frame to be
		// skipped.
		System.arraycopy("Info".getBytes(), 0, hello, 13, 4);
		File f = new File(ipadioApp.getRecordingsDirectory(), "tagged.mp3");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A ten-byte tag header whose last size byte is 20, then 20 zero bytes of tag, before
			// the MP3 data.
			out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20});
			out.write(new byte[20]);
			out.write(hello);
		}
		Phone.show(new Intent(Phone.current(), audioedit.class).putExtra("filepath", f.getPath()));
		// 94 − 1 = 93: neither the tag bytes nor the marked frame count as units.
		assertEquals(6768 / 72 - 1, loaded().kept.length);
		// A path with nothing behind it; after the run, the editor shown here must have raised an
		// alert with its read-error message.
		audioedit e = (audioedit) Phone.show(new Intent(Phone.current(), audioedit.class).putExtra("filepath", f.getPath() + ".gone"));
		Phone.run(500);
		assertEquals(e.getString(R.string.read_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
