/*
 * Shadows Visualizer so that app code asking for the capture size range gets 128 to 1024, and for
 * the maximum capture rate gets 20000, wherever this shadow is registered.
 */
package host;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/** The phone's audio effect engine as the Visualizer sees it: the capture sizes and rate it offers. */
@Implements(Visualizer.class)
public class PhoneVisualizer extends ShadowVisualizer {
	@Implementation
	protected static int[] getCaptureSizeRange() {
		return new int[] { 128, 1024 };
	}

	@Implementation
	protected static int getMaxCaptureRate() {
		return 20000;
	}
}
