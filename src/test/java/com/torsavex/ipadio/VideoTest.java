package com.torsavex.ipadio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import host.Phone;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Video: recording only in landscape; stop, then Upload sends the clip from the upload page. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	@After public void tearDown() { Phone.tearDown(); }

	/** The phone held so: gravity along the accelerometer's x axis in landscape, y in portrait. */
	static void hold(SensorManager sm, boolean landscape) {
		// Landscape puts the 9.8 of gravity on x (negative) and portrait puts it on y, so the page
		// can tell the two apart from the larger axis.
		float[] g = landscape ? new float[] { -9.8f, 0, 0 } : new float[] { 0, 9.8f, 0 };
		// The event goes to every listener the shadow SensorManager holds. The default
		// accelerometer is used because that is the sensor a listener would have registered for.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(g).setTimestamp(1).build());
	}

	static int art(View v) {
		// Gives the resource id the ImageView's drawable was made from, so tests can tell the
		// Record and Stop icons apart by id.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/** Home, then the video page with the camera's surface up and the phone held in landscape or not. */
	static video openVideo(Activity home) {
		home.findViewById(R.id.ivVideo).performClick();
		video v = Phone.until(video.class, 5000);
		ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) v.findViewById(R.id.surface_camera)).getFakeSurfaceHolder();
		// The fake holder does not fire its callbacks itself, so surfaceCreated is called here and
		// must come before the size change, just as a real surface reports.
		for (SurfaceHolder.Callback cb : surface.getCallbacks()) cb.surfaceCreated(surface);
		// The 800 by 480 size is wider than it is tall, a landscape surface.
		surface.emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
		return v;
	}

	/** Record, the camera writes the clip, stop; returns the clip. */
	static File recordClip(video v) throws Exception {
		v.findViewById(R.id.ivRecord).performClick();
		assertEquals(R.drawable.videostop, art(v.findViewById(R.id.ivRecord)));
		assertEquals(View.GONE, v.findViewById(R.id.ivLandscapeAdvice).getVisibility());
		File clip = new File(ipadioApp.getRecordingsDirectory(), ipadioApp.getTempoaryVideoFileName());
		// Nothing is written by the camera here, so a real clip is copied to the temporary path
		// before Stop; REPLACE_EXISTING lets a second recording reuse the same name, as the third
		// test does.
		Files.copy(new File("stubs/api/data/clip.mp4").toPath(), clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
		v.findViewById(R.id.ivRecord).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.ivUpload).getVisibility());
		return clip;
	}

	static SensorManager sensors() throws Exception {
		return (SensorManager) Phone.home().getSystemService(Context.SENSOR_SERVICE);
	}

	@Test
	public void recordsInLandscapeOnlyAndUploadsTheClip() throws Exception {
		SensorManager sm = sensors();
		video v = openVideo(Phone.current());
		hold(sm, false);
		v.findViewById(R.id.ivRecord).performClick();
		// Held in portrait, Record only shows the toast and the icon stays on record.
		assertEquals("You must record in landscape", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.videorecord, art(v.findViewById(R.id.ivRecord)));

		hold(sm, true);
		File clip = recordClip(v);
		v.findViewById(R.id.ivUpload).performClick();
		uploaddetails u = Phone.until(uploaddetails.class, 5000);
		assertEquals(View.VISIBLE, u.findViewById(R.id.videoView1).getVisibility());
		assertEquals(View.GONE, u.findViewById(R.id.linearLayoutImage).getVisibility());
		((EditText) u.findViewById(R.id.etTitle)).setText("Site clip");
		u.findViewById(R.id.ivUpload).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.until(broadcastsupload.class, 10000);
		String list = "channels/101/broadcasts.json?showPrivate=1&showNonLive=1&udid=" + ipadioApp.udid(u);
		// The upload runs in the background, so the list is polled until the titled broadcast
		// appears.
		Phone.until(() -> AudioRecorderTest.get(list).optString("title").equals("Site clip"), 20000);
		JSONObject b = AudioRecorderTest.get(list);
		assertTrue(b.getString("videoFilename").endsWith(".mp4"));
		// The served bytes must equal the source clip, which proves the uploaded chunks were
		// joined whole and in order.
		assertArrayEquals(Files.readAllBytes(new File("stubs/api/data/clip.mp4").toPath()),
				java.net.URI.create(b.getString("videoLocation") + b.getString("videoFilename")).toURL().openStream().readAllBytes());
		// After a successful upload the temporary clip is expected to be deleted.
		Phone.until(() -> !clip.exists(), 5000);
	}

	@Test
	public void leavingWhileRecordingStopsItAndClosingStopsTheOrientationSensor() throws Exception {
		SensorManager sm = sensors();
		// Counted before the page opens, so the check at the end shows the page removed its own
		// listener on close.
		int listeners = shadowOf(sm).getListeners().size();
		video v = openVideo(Phone.current());
		hold(sm, true);
		v.findViewById(R.id.ivRecord).performClick();
		// The user leaves: the surface goes, and the recording is stopped as the stop button does
		ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) v.findViewById(R.id.surface_camera)).getFakeSurfaceHolder();
		// Destroying the surface stands for the user leaving; the page must end the recording as
		// if Stop were pressed.
		for (SurfaceHolder.Callback cb : surface.getCallbacks()) cb.surfaceDestroyed(surface);
		assertEquals(R.drawable.videorecord, art(v.findViewById(R.id.ivRecord)));
		assertEquals(View.VISIBLE, v.findViewById(R.id.ivUpload).getVisibility());
		Phone.back();
		assertTrue(v.isDestroyed());
		assertEquals(listeners, shadowOf(sm).getListeners().size());
	}

	@Test
	public void discardDeletesTheClipAndAKeptClipReopensTheUploadPage() throws Exception {
		SensorManager sm = sensors();
		video v = openVideo(Phone.current());
		hold(sm, true);
		File clip = recordClip(v);
		v.findViewById(R.id.ivCancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.run(100);
		assertEquals("Recording discarded", ShadowToast.getTextOfLatestToast());
		assertFalse(clip.exists());
		assertEquals(View.VISIBLE, v.findViewById(R.id.ivRecord).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.ivUpload).getVisibility());

		recordClip(v);
		// The clip is still there, so tapping Video again must go straight to the upload page with
		// that clip's path as filesrc.
		Phone.back().findViewById(R.id.ivVideo).performClick();
		uploaddetails u = Phone.until(uploaddetails.class, 5000);
		assertEquals(clip.getPath(), u.getIntent().getStringExtra("filesrc"));
		assertEquals(View.VISIBLE, u.findViewById(R.id.videoView1).getVisibility());
	}
}
