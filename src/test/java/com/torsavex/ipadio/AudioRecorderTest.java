/*
 * Tests recording through a microphone that gives a 440 Hz tone for micBytes bytes and then
 * nothing. record sets that byte budget, taps the main button, waits for the budget to run out and
 * taps again to pause. The tests upload two paused takes as one WAV, check that the level meter
 * stops once the page is left, and restore and discard a raw recording left on disk; AudioEditTest
 * reuses openWithLeftRecording.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import host.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
	/** Bytes of a 440 Hz tone the microphone still gives; then it is silent. */
	static volatile int micBytes;

	@Before
	public void setUp() {
		// The source is installed for each test and keeps its own sample counter t, so the tone
		// runs on unbroken across pauses within a test.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int t;

			public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
				// Reads are rounded down to whole two-byte samples: with n = 1001 and enough
				// budget, 1000 bytes come back, and once micBytes is 0 every read returns 0.
				int k = Math.min(n, micBytes) & ~1;
				for (int i = 0; i < k; i += 2) {
					// Amplitude 8000, advancing 440 cycles for every 44100 samples.
					short s = (short) (8000 * Math.sin(t++ * 2 * Math.PI * 440 / 44100));
					// Little-endian, low byte first.
					b[off + i] = (byte) s;
					b[off + i + 1] = (byte) (s >> 8);
				}
				micBytes -= k;
				return k;
			}
		});
		// Any media the player opens reports one second, so playing the recording ends.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	static audio openAudio() throws Exception {
		Phone.home().findViewById(R.id.ivAudio).performClick();
		return Phone.until(audio.class, 5000);
	}

	/** Records seconds of tone through the main button, then pauses. */
	static void record(audio a, int seconds) {
		// 88200 bytes a second: 44100 samples of two bytes, the rate the tone source uses.
		micBytes = seconds * 88200;
		a.findViewById(R.id.ivAudioMainButton).performClick();
		Phone.until(() -> micBytes == 0, 5000);
		// Advances the looper clock 100 ms, so delayed work that was posted runs before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNotEquals("the VU meter moves", View.VISIBLE, a.ivVu[0].getVisibility());
		a.findViewById(R.id.ivAudioMainButton).performClick();
		assertFalse(ipadioApp.ar.isRecording);
	}

	@Test
	public void pausedRecordingUploadsAsOneWav() throws Exception {
		audio a = openAudio();
		// Two one-second takes with a pause between them are expected to upload as one two-second
		// file.
		record(a, 1);
		record(a, 1);
		a.findViewById(R.id.ivAudioPlay).performClick();
		Phone.until(() -> a.findViewById(R.id.tvPlatbackInfo).getVisibility() == View.VISIBLE, 5000);
		a.findViewById(R.id.ivAudioUpload).performClick();
		uploaddetails u = Phone.until(uploaddetails.class, 5000);
		((EditText) u.findViewById(R.id.etTitle)).setText("Tone");
		u.findViewById(R.id.ivUpload).performClick();
		Phone.run(200);
		// Accepts the alert that the upload tap raises.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until(broadcastsupload.class, 10000);
		// The list includes private and not-live broadcasts, so the new upload is listed whatever
		// its state; get returns its first entry.
		String list = "channels/101/broadcasts.json?showPrivate=1&showNonLive=1&udid=" + ipadioApp.udid(u);
		// The poll ends when the first broadcast carries the title set above.
		Phone.until(() -> get(list).optString("title").equals("Tone"), 20000);
		JSONObject b = get(list);
		assertTrue(b.getString("mp3URL").endsWith(".wav"));
		assertEquals(2, b.getInt("duration"));
		byte[] wav = java.net.URI.create(b.getString("mp3URL")).toURL().openStream().readAllBytes();
		// A 44-byte header plus two seconds of 88200 bytes each, with no gap for the pause.
		assertEquals(44 + 2 * 88200, wav.length);
		assertEquals("RIFF", new String(wav, 0, 4));
		// The little-endian value at offset 40 holds the data length, and three bytes are enough
		// for 176400.
		assertEquals(2 * 88200, (wav[40] & 255) | (wav[41] & 255) << 8 | (wav[42] & 255) << 16);
	}

	@Test
	public void leavingWhileRecordingStopsTheMeter() throws Exception {
		audio a = openAudio();
		// One second of tone, so recording is still going on when Back is pressed.
		micBytes = 88200;
		a.findViewById(R.id.ivAudioMainButton).performClick();
		// back runs the phone 300 ms after the press, so by then the page has finished and current
		// has destroyed it.
		Phone.back();
		assertTrue(a.isDestroyed());
		// Every bar is hidden by hand, so any meter update still posted after destroy would show
		// up as a visible bar within the next 300 ms of looper time.
		for (View v : a.ivVu) v.setVisibility(View.INVISIBLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		for (View v : a.ivVu) assertEquals(View.INVISIBLE, v.getVisibility());
	}

	static JSONObject get(String list) {
		try {
			return new JSONArray(Phone.get(list)).getJSONObject(0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Home, then the audio page with a three-second raw recording left from an earlier run. */
	static audio openWithLeftRecording() throws Exception {
		Phone.home();
		File raw = new File(ipadioApp.getRecordingsDirectory(), "record_temp.raw");
		raw.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(raw)) {
			// 3 × 88200 zero bytes: three seconds of silence in the raw format.
			out.write(new byte[3 * 88200]);
		}
		Phone.current().findViewById(R.id.ivAudio).performClick();
		return Phone.until(audio.class, 5000);
	}

	@Test
	public void leftRecordingIsRestoredAndDiscarded() throws Exception {
		audio a = openWithLeftRecording();
		File raw = new File(ipadioApp.getRecordingsDirectory(), "record_temp.raw");
		// The chronometer reads 00:03 once the page has taken the left file's length as three
		// seconds.
		Phone.until(() -> ((TextView) a.findViewById(R.id.chronometer1)).getText().toString().equals("00:03"), 5000);
		a.findViewById(R.id.ivAudioDiscard).performClick();
		// Confirms the discard alert.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.run(100);
		assertFalse(raw.exists());
		// Discarding also drops the app's static recorder.
		assertNull(ipadioApp.ar);
	}
}
