/*
 * Records 16-bit mono PCM from the microphone at 44100 Hz and turns it into a WAV file.
 * startRecording opens an AudioRecord and starts a thread that copies each buffer to the raw temp
 * file and updates peak. pauseRecording clears isRecording, waits for that thread and then
 * releases the recorder, so the next start appends to the same file. stopRecording pauses and then
 * wraps the whole raw file in a WAV header; copyWaveFile and getShort are also used by the editor.
 */
package com.torsavex.ipadio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records 16-bit mono PCM from the microphone on a background thread, appending to
 * record_temp.raw in the recordings folder, so pausing and recording again continue one recording.
 */
public class AudioRecorder {
	/**
	 * Also sets the WAV header rate and the editor's 10 ms unit size, so raw files are read back
	 * assuming this rate.
	 */
	public static final int RECORDER_SAMPLERATE_CURRENT = 44100;
	/**
	 * The recording thread polls this flag; clearing it from another thread ends that thread's
	 * loop after its current read.
	 */
	public volatile boolean isRecording = false;
	/** Largest sample level of the last buffer read, for the VU meter. */
	public volatile int peak = 0;
	/** False until something is recorded or restored: the first start then begins a new file. */
	private boolean hasRecording = false;
	private AudioRecord recorder;
	private Thread recordingThread;

	public String getLastTempRawAudioFile() {
		return ipadioApp.getRecordingsDirectory() + "record_temp.raw";
	}

	public String getTempPlaybackfile() {
		return ipadioApp.getRecordingsDirectory() + "record_temp_playback.wav";
	}

	public String getLastAudioFile() {
		return ipadioApp.getRecordingsDirectory() + "record.wav";
	}

	/** Continues the raw file left by an earlier run instead of starting a new one. */
	public void restoreOldRecording() {
		hasRecording = true;
	}

	public void startRecording() {
		// A second start while recording is ignored, so only one thread ever writes the raw file.
		if (isRecording) return;
		new File(ipadioApp.getRecordingsDirectory()).mkdirs();
		// getMinBufferSize can return a negative error code, and the 4096-byte floor also covers
		// that case.
		final int bufferSize = Math.max(4096, AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE_CURRENT,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE_CURRENT,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		recorder.startRecording();
		// Taken before hasRecording is set, so only the first start (with nothing restored)
		// truncates the file and every later start appends.
		final boolean append = hasRecording;
		hasRecording = true;
		isRecording = true;
		recordingThread = new Thread(new Runnable() {
			public void run() {
				writeAudioData(bufferSize, append);
			}
		}, "AudioRecorder");
		recordingThread.start();
	}

	private void writeAudioData(int bufferSize, boolean append) {
		byte[] data = new byte[bufferSize];
		try {
			OutputStream os = new FileOutputStream(getLastTempRawAudioFile(), append);
			while (isRecording) {
				int read = recorder.read(data, 0, bufferSize);
				// A read of zero bytes or an error code writes nothing and leaves peak as it was.
				if (read <= 0) continue;
				os.write(data, 0, read);
				int max = 0;
				// Samples are little-endian byte pairs, and an odd trailing byte is ignored; for
				// example, 0x00,0x80 gives -32768 and a peak of 32768.
				for (int i = 0; i + 1 < read; i += 2) {
					max = Math.max(max, Math.abs(getShort(data[i], data[i + 1])));
				}
				peak = max;
			}
			os.close();
		} catch (IOException e) {
			Log.e("AudioRecorder", "Writing the recording failed", e);
		}
	}

	public void pauseRecording() {
		if (!isRecording) return;
		// The flag is cleared and the thread joined before stop and release, so the thread has
		// closed the file and no read runs on a released recorder.
		isRecording = false;
		try {
			recordingThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		recorder.stop();
		recorder.release();
		recorder = null;
		peak = 0;
	}

	/** Stops recording and makes the finished WAV, getLastAudioFile. */
	public void stopRecording() {
		pauseRecording();
		// The conversion covers the whole raw file, including every segment recorded between
		// pauses.
		copyWaveFile(getLastTempRawAudioFile(), getLastAudioFile());
	}

	/** Writes raw 16-bit mono PCM as a WAV file with its 44-byte header. */
	public void copyWaveFile(String rawPath, String wavPath) {
		try {
			long dataLen = new File(rawPath).length();
			// Two bytes per mono sample: 44100 × 2 = 88200 bytes a second.
			long byteRate = RECORDER_SAMPLERATE_CURRENT * 2;
			// A 44-byte template whose dots are all overwritten by the putInt calls below, at
			// offsets 4, 16, 20, 24, 28, 32 and 40.
			byte[] h = "RIFF....WAVEfmt ....................data....".getBytes("US-ASCII");
			// The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
			// plus the data.
			putInt(h, 4, 36 + dataLen);
			putInt(h, 16, 16);
			putInt(h, 20, 1 | (1 << 16)); // PCM, one channel
			putInt(h, 24, RECORDER_SAMPLERATE_CURRENT);
			putInt(h, 28, byteRate);
			putInt(h, 32, 2 | (16 << 16)); // block align 2, 16 bits a sample
			putInt(h, 40, dataLen);
			InputStream in = new FileInputStream(rawPath);
			OutputStream out = new FileOutputStream(wavPath);
			out.write(h);
			ipadioApp.CopyStream(in, out);
			in.close();
			out.close();
		} catch (IOException e) {
			Log.e("AudioRecorder", "Writing the WAV file failed", e);
		}
	}

	/**
	 * Writes the low 32 bits of v little-endian; any higher bits are dropped.
	 */
	private static void putInt(byte[] b, int at, long v) {
		for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
	}

	/** A 16-bit sample from two little-endian bytes. */
	public static short getShort(byte lo, byte hi) {
		// The low byte is masked so its sign does not spread, while the high byte keeps its sign;
		// for example, lo 0xFF and hi 0x00 give 255, and lo 0x00 and hi 0xFF give -256.
		return (short) ((lo & 0xff) | (hi << 8));
	}
}
