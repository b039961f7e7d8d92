/*
 * Draws the editor's audio as one vertical bar per screen pixel, where pixel x shows unit offset +
 * x × upp, and converts between pixels and units for touch handling. zoom sets upp, recentres on
 * the start marker and then calls scroll, which clamps offset and asks for a redraw. onDraw only
 * reads h, start, end and play, which other code sets.
 */
package com.torsavex.ipadio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The audio editor's waveform: one bar a unit of audio (an MP3 frame or 10 ms of PCM), the part
 * between the start and end markers in the selected colour, and the playback position.
 */
public class waveformView extends View {
	/** Bar heights, 0 to 1, of the units shown. */
	float[] h = new float[0];
	/**
	 * Marker positions as unit indices: units in [start, end) are drawn in the selected colour,
	 * and a negative play hides the playback line.
	 */
	int start, end, play = -1;
	/** First unit shown, and units a pixel (0 until fitted to the width). */
	float offset, upp;
	private Paint paint = new Paint();

	public waveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The Math.max(…, 1) guards keep an empty array or an unmeasured view from giving zero or
	 * dividing by zero.
	 */
	float maxUpp() {
		return Math.max(h.length, 1) / (float) Math.max(getWidth(), 1);
	}

	float x(int unit) {
		return (unit - offset) / upp;
	}

	int unit(float x) {
		return Math.max(0, Math.min(h.length, Math.round(offset + x * upp)));
	}

	/** Scales by f (0 fits the whole audio), keeps the start marker in the middle. */
	void zoom(float f) {
		// Example: 300 units on a 600-pixel view give a maximum of 0.5, so zoom(4) from 0.25 stops
		// at 0.5; the floor of 1/8 stops zooming in past eight pixels a unit.
		upp = f == 0 ? maxUpp() : Math.max(1 / 8f, Math.min(maxUpp(), upp * f));
		offset = start - getWidth() * upp / 2;
		scroll(0);
	}

	void scroll(float pixels) {
		// The upper bound is applied before the floor of 0, so when the audio is narrower than the
		// view, offset stays 0.
		offset = Math.max(0, Math.min(offset + pixels * upp, h.length - getWidth() * upp));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (upp <= 0) return;
		int mid = getHeight() / 2;
		int selected = getResources().getColor(R.drawable.waveform_selected);
		int unselected = getResources().getColor(R.drawable.waveform_unselected);
		for (int x = 0; x < getWidth(); x++) {
			// This truncates where unit() rounds, so each pixel shows the unit it falls in.
			int u = (int) (offset + x * upp);
			if (u >= h.length) break;
			paint.setColor(u >= start && u < end ? selected : unselected);
			canvas.drawLine(x, mid - h[u] * mid, x, mid + h[u] * mid + 1, paint);
		}
		if (play >= 0) {
			paint.setColor(getResources().getColor(R.drawable.playback_indicator));
			canvas.drawLine(x(play), 0, x(play), getHeight(), paint);
		}
	}
}
