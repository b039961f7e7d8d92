/*
 * Boots the app under Robolectric, launches its launcher activity and follows it until three
 * seconds pass with nothing new on screen. Each time the top activity or a showing dialog changes,
 * it prints that screen's texts through Phone.texts and saves a PNG of its decor view. Phone.setUp
 * must come first, as it starts the API server whose URL the app is given, and Phone.tearDown
 * stops that server at the end.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: boots the app under Robolectric (its host here) on a phone set up by Phone, with the
 * API stand-in running, launches the manifest's MAIN/LAUNCHER activity and follows the app,
 * printing each screen it reaches and saving its screenshot under target/screens/, until the app
 * waits for the user. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Phone.setUp();
		System.out.println("API stand-in at " + Phone.base);
		Object shown = null;
		int n = 0;
		// The quiet time counts from when the first screen is up and from each screenshot, as a
		// slow first boot or first native drawing can take longer than it.
		Activity first = Phone.launch();
		long quietSince = System.currentTimeMillis();
		// Each turn runs the phone for about 200 ms, and the loop ends once 3000 ms pass without a
		// new screen.
		for (Activity a = first; System.currentTimeMillis() - quietSince < 3000; a = Phone.run(200)) {
			Dialog d = ShadowDialog.getLatestDialog();
			// A showing dialog counts as the screen, over the activity beneath it.
			Object now = d != null && d.isShowing() ? d : a;
			// The same object as last time is not captured again, and the quiet time keeps
			// running.
			if (now == shown || now == null) continue;
			shown = now;
			View root = now instanceof Dialog ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
			// Names are numbered in order, so a second screen that is a dialog over an activity of
			// class X is saved as 02-X-dialog.
			String name = String.format("%02d-%s", ++n, a.getClass().getSimpleName() + (now instanceof Dialog ? "-dialog" : ""));
			System.out.println("Screen " + name + ": " + Phone.texts(root));
			File file = new File("target/screens/" + name + ".png");
			file.getParentFile().mkdirs();
			// A view that has not been laid out yet has a width or height of 0, which createBitmap
			// rejects, so each side is at least one pixel.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			quietSince = System.currentTimeMillis();
		}
		System.out.println("Waiting for the user on " + Phone.current().getClass().getSimpleName());
		Phone.tearDown();
	}
}
