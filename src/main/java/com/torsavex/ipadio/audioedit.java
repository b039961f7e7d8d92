/*
 * Audio editor for the raw recording or a broadcast MP3. A background load splits the file into
 * units (MP3 frames or 10 ms PCM blocks), recording each unit's offset, size and level. The editor
 * then works only on kept, a list of unit indexes shown by waveformView. Cuts and undo replace
 * kept and the waveform heights; play and save rebuild a file by copying the kept units' bytes
 * from src in order. A save either overwrites the raw recording or splits the MP3 into an upload
 * queued for the broadcast.
 */
package com.torsavex.ipadio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;

/**
 * The audio editor. It shows the recording (16-bit PCM) or a broadcast's MP3 ("filepath" and
 * "broadcastid" extras) as a waveform, cuts out the part between the markers, and saves what is
 * kept: over the recording's raw file, or as an MP3 upload that replaces the broadcast's audio.
 */
public class audioedit extends clsStandardPage {
	/**
	 * Layer III bitrates in kbps, indexed by the header's 4-bit field; indexes 0 and 15 are
	 * rejected before any lookup.
	 */
	private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
	/**
	 * MPEG-1 rates by the header's 2-bit index; load halves them for MPEG-2 and quarters them for
	 * MPEG-2.5.
	 */
	private static final int[] SAMPLERATES = {44100, 48000, 32000};

	waveformView waveform;
	ImageView ivStartMarker, ivEndMarker, ivPlay, ivUndo;
	TextView tvInfo;
	ProgressDialog dialog;
	MediaPlayer mPlayer;
	private Handler mHandler = new Handler();
	String src;
	int broadcastId;
	/**
	 * dragStart is decided on touch down and says whether the current drag moves the start marker
	 * or the end marker.
	 */
	boolean mp3, dragStart;
	/** Each unit's byte offset and size in src and its level; a unit is an MP3 frame or 10 ms of PCM. */
	int[] off = new int[0], size = new int[0];
	float[] lev = new float[0];
	/**
	 * The number of units filled; the arrays may be longer than this.
	 */
	int units;
	double unitSec;
	/** The units kept after the cuts, in order; undo holds the lists before each cut. */
	int[] kept = new int[0];
	ArrayDeque<int[]> undo = new ArrayDeque<int[]>();
	/**
	 * The kept index where playback began, used to map the player's position back onto the
	 * waveform.
	 */
	int playFrom;

	private Runnable playbackPosition = new Runnable() {
		public void run() {
			if (mPlayer == null) return;
			// Example: with 10 ms units, 2.5 s into playback from unit 300 puts the play line at
			// 550.
			waveform.play = playFrom + (int) (mPlayer.getCurrentPosition() / 1000.0 / unitSec);
			waveform.invalidate();
			mHandler.postDelayed(this, 100);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.audioeditor);
		super.onCreate(savedInstanceState);
		if (isFinishing()) return; // no user loaded: clsStandardPage went back to the start

		waveform = (waveformView) findViewById(R.id.waveform);
		ivStartMarker = (ImageView) findViewById(R.id.startmarker);
		ivEndMarker = (ImageView) findViewById(R.id.endmarker);
		ivPlay = (ImageView) findViewById(R.id.play);
		ivUndo = (ImageView) findViewById(R.id.ivUndo);
		tvInfo = (TextView) findViewById(R.id.info);

		src = getIntent().getStringExtra("filepath");
		broadcastId = getIntent().getIntExtra("broadcastid", 0);
		mp3 = src != null;
		if (!mp3) src = ipadioApp.ar.getLastTempRawAudioFile();

		// A touch moves the nearer marker to it, and dragging carries that marker along.
		waveform.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				int u = waveform.unit(e.getX()), s = waveform.start, en = waveform.end;
				// On touch down the start marker is chosen when the touch is left of it, or inside
				// the selection and nearer to it; with start 100 and end 200, a touch at 140 moves
				// start and a touch at 250 moves end.
				if (e.getAction() == MotionEvent.ACTION_DOWN) dragStart = u < s || (u <= en && u - s < en - u);
				// Clamped so the start never passes the end and the end never passes the start.
				if (dragStart) waveform.start = Math.min(u, en); else waveform.end = Math.max(u, s);
				update();
				return true;
			}
		});

		dialog = ProgressDialog.show(this, "", getString(R.string.progress_dialog_loading), true);
		new Thread() {
			public void run() {
				final boolean loaded = load();
				runOnUiThread(new Runnable() {
					public void run() {
						dialog.dismiss();
						if (!loaded) {
							alert(R.string.read_error);
							return;
						}
						// At first every unit is kept, in file order.
						int[] all = new int[units];
						for (int i = 0; i < units; i++) all[i] = i;
						show(all, 0, units);
					}
				});
			}
		}.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen releases the player.
		if (mPlayer != null) stopPlayback();
	}

	private void add(long offset, int bytes, float level) {
		// Grows all three arrays together to double plus 1024 entries; offsets are stored as int.
		if (units == off.length) {
			off = Arrays.copyOf(off, units * 2 + 1024);
			size = Arrays.copyOf(size, off.length);
			lev = Arrays.copyOf(lev, off.length);
		}
		off[units] = (int) offset;
		size[units] = bytes;
		lev[units++] = level;
	}

	/** Reads src unit by unit; an MP3's level a frame is its first granule's global gain. */
	boolean load() {
		try {
			long len = new File(src).length();
			if (mp3) {
				RandomAccessFile raf = new RandomAccessFile(src, "r");
				byte[] b = new byte[48];
				long pos = 0;
				// At least 4 bytes must remain for a frame header.
				while (pos + 4 <= len) {
					raf.seek(pos);
					// Zeroed before the read, because near the end of the file read fills less
					// than 48 bytes.
					Arrays.fill(b, (byte) 0);
					raf.read(b);
					if (pos == 0 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') { // ID3v2 tag
						// The ID3v2 size is syncsafe (7 bits per byte) and excludes the 10-byte
						// header; for example, size bytes 0, 0, 2, 1 move pos to 267.
						pos = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
						continue;
					}
					// Version 3 is MPEG-1, 2 is MPEG-2 and 0 is MPEG-2.5; 1 is reserved and
					// rejected below.
					int version = (b[1] >> 3) & 3, bitrate = (b[2] >> 4) & 15, rate = (b[2] >> 2) & 3;
					// Only MPEG audio layer III frame headers count; anything else is skipped a byte at a time.
					if ((b[0] & 0xff) != 0xff || (b[1] & 0xe0) != 0xe0 || version == 1 || ((b[1] >> 1) & 3) != 1
							|| bitrate == 0 || bitrate == 15 || rate == 3) {
						pos++;
						continue;
					}
					boolean v1 = version == 3, mono = ((b[3] >> 6) & 3) == 3;
					rate = SAMPLERATES[rate] >> (v1 ? 0 : version == 2 ? 1 : 2);
					// Frame bytes = coefficient × kbps / rate + the padding bit; for example,
					// MPEG-1 at 128 kbps and 44100 Hz gives 417 or 418.
					int frame = (v1 ? 144000 * BITRATES_V1[bitrate] : 72000 * BITRATES_V2[bitrate]) / rate + ((b[2] >> 1) & 1);
					// A frame that runs past the end of the file ends the scan and is dropped.
					if (pos + frame > len) break;
					int side = (b[1] & 1) == 0 ? 6 : 4; // header, and its CRC when protected
					// The Xing or Info tag follows the side information, whose length depends on
					// the version and on mono or not.
					String tag = new String(b, side + (v1 ? (mono ? 17 : 32) : (mono ? 9 : 17)), 4, "US-ASCII");
					if (!tag.equals("Xing") && !tag.equals("Info")) { // an encoder's info frame holds no audio
						// Bit position of the first granule's global_gain for the first channel:
						// side-info bits before it (main_data_begin, private bits, scfsi) plus
						// part2_3_length and big_values, all counted from the start of the frame.
						int bit = side * 8 + (v1 ? (mono ? 39 : 41) : (mono ? 30 : 31));
						// Joins two bytes and shifts so the 8 bits starting at bit come out low;
						// for example, bit 71 takes the last bit of byte 8 and the first seven of
						// byte 9.
						int gain = (((b[bit / 8] & 0xff) << 8 | (b[bit / 8 + 1] & 0xff)) >> (8 - bit % 8)) & 0xff;
						add(pos, frame, gain);
						// MPEG-1 frames hold 1152 samples and the others 576, so at 44100 Hz one
						// unit is about 26 ms.
						unitSec = (v1 ? 1152.0 : 576.0) / rate;
					}
					pos += frame;
				}
				raf.close();
			} else {
				// 44100 / 100 × 2 = 882 bytes, which is 10 ms of 16-bit mono.
				int unit = AudioRecorder.RECORDER_SAMPLERATE_CURRENT / 100 * 2;
				byte[] b = new byte[unit];
				DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(src)));
				for (long pos = 0; pos < len; pos += unit) {
					// The last unit may be shorter than 882 bytes.
					int bytes = (int) Math.min(unit, len - pos);
					in.readFully(b, 0, bytes);
					int max = 0;
					for (int i = 0; i + 1 < bytes; i += 2) max = Math.max(max, Math.abs(AudioRecorder.getShort(b[i], b[i + 1])));
					add(pos, bytes, max);
				}
				in.close();
				unitSec = 0.01;
			}
			// Scales levels to 0..1 by the loudest unit; the floor of 1 avoids dividing by zero
			// when the file is silent or empty.
			float max = 1;
			for (int i = 0; i < units; i++) max = Math.max(max, lev[i]);
			for (int i = 0; i < units; i++) lev[i] /= max;
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Writes the kept units from the given one on to path. */
	void writeKept(String path, int from) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(src, "r");
		OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
		// Every unit fits: PCM units are 882 bytes, and the largest frame the MP3 tables allow is
		// 1441 bytes.
		byte[] b = new byte[4096];
		// from is a position in kept, not a unit number.
		for (int i = from; i < kept.length; i++) {
			raf.seek(off[kept[i]]);
			raf.readFully(b, 0, size[kept[i]]);
			out.write(b, 0, size[kept[i]]);
		}
		out.close();
		raf.close();
	}

	void show(int[] k, int start, int end) {
		// Whether the view was fully zoomed out (upp unset or at maxUpp) decides which zoom call
		// follows, once the new heights are in place.
		boolean fitted = waveform.upp == 0 || waveform.upp >= waveform.maxUpp();
		kept = k;
		waveform.h = new float[k.length];
		for (int i = 0; i < k.length; i++) waveform.h[i] = lev[k[i]];
		waveform.start = start;
		waveform.end = end;
		waveform.zoom(fitted ? 0 : 1);
		ivUndo.setImageResource(undo.isEmpty() ? R.drawable.undogrey : R.drawable.undo);
		update();
	}

	void update() {
		// The start marker image sits just left of its position and the end marker just right of
		// its own.
		ivStartMarker.setX(waveform.x(waveform.start) - ivStartMarker.getWidth());
		ivEndMarker.setX(waveform.x(waveform.end));
		tvInfo.setText(getString(R.string.start_label) + " " + getString(R.string.time_seconds, waveform.start * unitSec)
				+ "   " + getString(R.string.end_label) + " " + getString(R.string.time_seconds, waveform.end * unitSec));
		waveform.invalidate();
	}

	void alert(int message) {
		new AlertDialog.Builder(this).setTitle(R.string.alert_title_failure).setMessage(message)
				.setPositiveButton(R.string.alert_ok_button, null).show();
	}

	public void butPlay(View v) {
		if (mPlayer != null) {
			stopPlayback();
			return;
		}
		try {
			String path = ipadioApp.getRecordingsDirectory() + (mp3 ? "edit_play.mp3" : "edit_play.raw");
			// Playback runs from the start marker to the end of the kept audio, not only to the
			// end marker.
			writeKept(path, waveform.start);
			if (!mp3) {
				// Raw PCM has no header, so it is wrapped as a WAV before MediaPlayer reads it.
				ipadioApp.ar.copyWaveFile(path, ipadioApp.ar.getTempPlaybackfile());
				path = ipadioApp.ar.getTempPlaybackfile();
			}
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(path);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					stopPlayback();
				}
			});
			mPlayer.prepare();
			mPlayer.start();
			playFrom = waveform.start;
			ivPlay.setImageResource(R.drawable.audioeditpause);
			ivPlay.setContentDescription(getString(R.string.stop));
			mHandler.post(playbackPosition);
		} catch (IOException e) {
			mPlayer = null;
			alert(R.string.read_error);
		}
	}

	/**
	 * Callers check that mPlayer is not null, because release is called on it without a check.
	 */
	void stopPlayback() {
		mHandler.removeCallbacks(playbackPosition);
		mPlayer.release();
		mPlayer = null;
		waveform.play = -1;
		waveform.invalidate();
		ivPlay.setImageResource(R.drawable.audioeditplay);
		ivPlay.setContentDescription(getString(R.string.play));
	}

	public void butRewind(View v) {
		waveform.scroll(-waveform.getWidth() / 2f);
		update();
	}

	public void butForward(View v) {
		waveform.scroll(waveform.getWidth() / 2f);
		update();
	}

	public void butZoomIn(View v) {
		waveform.zoom(0.5f);
		update();
	}

	public void butZoomOut(View v) {
		waveform.zoom(2);
		update();
	}

	public void butScissors(View v) {
		int s = waveform.start, e = waveform.end;
		// An empty selection cuts nothing and pushes no undo entry.
		if (e <= s) return;
		undo.push(kept);
		// Example: 1000 kept units with a cut from 100 to 300 leave 800, keeping 0–99 and 300–999.
		int[] k = new int[kept.length - (e - s)];
		System.arraycopy(kept, 0, k, 0, s);
		System.arraycopy(kept, e, k, s, kept.length - e);
		MediaPlayer snap = MediaPlayer.create(this, R.raw.scissorsnap);
		if (snap != null) {
			snap.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			snap.start();
		}
		// Both markers collapse onto the cut point.
		show(k, s, s);
	}

	public void butUndo(View v) {
		if (undo.isEmpty()) return;
		int[] k = undo.pop();
		// The selection is rebuilt from the current start and spans as many units as the undo
		// restores; for example, undoing a 200-unit cut at 100 selects 100 to 300.
		show(k, waveform.start, waveform.start + k.length - kept.length);
	}

	public void butSave(View v) {
		if (mPlayer != null) stopPlayback();
		dialog = ProgressDialog.show(this, "", getString(R.string.progress_dialog_saving), true);
		new Thread() {
			public void run() {
				final String ref = ipadioApp.getUniqueReference();
				boolean saved;
				try {
					if (mp3) {
						saveBroadcast(ref);
					} else {
						String edited = ipadioApp.getRecordingsDirectory() + "record_edit.raw";
						writeKept(edited, 0);
						// The edited file is fully written before the rename, so a failed write
						// leaves src as it was.
						if (!new File(edited).renameTo(new File(src))) throw new IOException("rename failed");
					}
					saved = true;
				} catch (IOException e) {
					saved = false;
				}
				final boolean ok = saved;
				runOnUiThread(new Runnable() {
					public void run() {
						dialog.dismiss();
						if (!ok) {
							alert(R.string.write_error);
							return;
						}
						if (mp3) {
							// The upload is counted either way; if uploading is not allowed now,
							// ConnectionChangeReceiver starts the uploader for the queue later.
							ipadioApp.setNoUploads(ipadioApp._noUploads + 1);
							if (ipadioApp.uploadingAllowed(getApplicationContext())) {
								startService(new Intent(getApplicationContext(), ipadioUploader.class).putExtra(ipadioUploader.fileReference, ref));
							}
						}
						startActivity(new Intent(audioedit.this, mp3 ? broadcastsupload.class : audio.class));
						finish();
					}
				});
			}
		}.start();
	}

	/** Writes the kept frames as an MP3 and queues it as the new audio of the broadcast. */
	private void saveBroadcast(String ref) throws IOException {
		String edited = ipadioApp.getRecordingsDirectory() + ref + ".mp3";
		writeKept(edited, 0);
		int chunks = (int) Math.ceil(new File(edited).length() / ipadioApp.CHUNK_SIZE);
		// Only the split chunks remain after this; the whole edited MP3 is deleted.
		ipadioApp.splitFileForUploading(edited, ref);
		new File(edited).delete();
		clsBroadcasts b = null;
		// Finds the broadcast in the cached channel list; if several share the id, the last match
		// is used.
		for (clsBroadcasts c : ipadioApp.currentChannelBroadcastsCache) if (c.id == broadcastId) b = c;
		// The row records the chunk count, the broadcast's own title, summary and tags, and a
		// yyyyMMddHHmmss timestamp, linking the upload to broadcastId.
		new databaseHelper(this).addUploadRow(ref, b.channelId, chunks, b.title, b.summary, b.tags, 0, 1, 0, "", "",
				new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), "", "mp3", broadcastId, "");
	}

	public void butCancel(View v) {
		// Cancel returns to the broadcast's details for an MP3, and to the recording screen
		// otherwise, without saving.
		Intent intent = new Intent(this, mp3 ? broadcastdetails.class : audio.class);
		if (mp3) intent.putExtra("broadcastid", broadcastId);
		startActivity(intent);
		finish();
	}
}
