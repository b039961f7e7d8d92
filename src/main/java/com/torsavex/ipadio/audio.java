/*
 * Records audio through a recorder shared on ipadioApp, shows elapsed time on a chronometer and a
 * ten-step VU meter, and offers playback, edit, upload and discard of the take. The main button
 * swaps between recordListener and pauseListener, and starting a recording posts
 * mAmplitudePollTask, which reads the recorder's peak every 100 ms and lights one meter image.
 * Playback takes one of two paths, chosen by audioTrackPlayer. One converts the raw file to wav
 * and plays it through MediaPlayer with a Visualizer driving the meter; the other streams the raw
 * file through AudioTrack. The play button swaps between playbackListener and
 * playbackStopListener. A raw temp file left from earlier is restored in onCreate on a worker
 * thread, and state shared with other screens lives in ipadioApp.ar, recordingStarted and
 * elapsedTime.
 */
package com.torsavex.ipadio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.AudioTrack.OnPlaybackPositionUpdateListener;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidParameterException;

public class audio extends clsStandardPage {
	/**
	 * Milliseconds between amplitude polls, and so between meter refreshes while recording.
	 */
	private static final int        AMPLITUDE_POLL_INTERVAL = 100;
	/**
	 * Last value shown on the meter; displayVuUpdate uses it to limit how fast the meter falls,
	 * and being static it carries over between instances.
	 */
	private static double previousAmp=0;
	Chronometer cTimer;
	LinearLayout llAudioOptions;
	/**
	 * Ten meter images indexed by level 0 to 9; setVuMeter shows one at a time.
	 */
	ImageView[] ivVu;
	ImageView ivAudioMainButton, ivAudioPlay, ivEdit;
	TextView tvPlatbackInfo;
	/**
	 * Set only while a MediaPlayer playback exists; recordListener refuses to record while it is
	 * non-null.
	 */
	private MediaPlayer mPlayer = null;
	private Visualizer mVisualizer;
	AudioTrack track;
	
	ProgressDialog dialog;
	private Handler mHandler = new Handler();
	/**
	 * Whole seconds of a restored recording, written on the restore thread and read afterwards in
	 * the runnable it posts to the UI thread.
	 */
	int restoreSeconds = 0;
	/**
	 * Reposts itself every 100 ms until removed with removeCallbacks. pauseListener and onDestroy
	 * remove it, and so does updateDisplay when ivVu is null.
	 */
	private Runnable mAmplitudePollTask = new Runnable() {
		@Override
		public void run() {
			double amp = getAmplitude();
			displayVuUpdate(amp);
			mHandler.postDelayed(mAmplitudePollTask, AMPLITUDE_POLL_INTERVAL);
		}
	};
	
	/**
	 * Refreshes the playback text every 250 ms while playing; it stops reposting as soon as the
	 * player is no longer playing, so a stopped or finished player ends the loop.
	 */
	private Runnable mPlaybackDisplay = new Runnable() {
		@Override
		public void run() {
			if (audioTrackPlayer)
			{
				// The AudioTrack path only logs the head position and shows no text.
				if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					Log.i("Info", "Playbackposition: " + track.getPlaybackHeadPosition());

					mHandler.postDelayed(mPlaybackDisplay, 250);
				}
			} else {
				if (mPlayer != null && mPlayer.isPlaying()) {
					
					int s = 0;
					int m = 0;
					int e = 0;
					int em = 0;
					int es = 0;
					// Splits position and duration into minutes and leftover seconds; a position
					// of 125400 ms gives s = 125, then m = 2 and s = 5.
					s = mPlayer.getCurrentPosition() / 1000;
					m = (int) Math.floor(s / 60.0);
					s = s - (m * 60);
					e = mPlayer.getDuration() / 1000;
					em = (int) Math.floor(e / 60.0);
					es = e - (em * 60);

					tvPlatbackInfo.setText(ipadioApp.padLeft(Integer.toString(m), 2, '0') + ":"
								+ ipadioApp.padLeft(Integer.toString(s), 2, '0') + " / "
								+ ipadioApp.padLeft(Integer.toString(em), 2, '0') + ":"
								+ ipadioApp.padLeft(Integer.toString(es), 2, '0'));

					mHandler.postDelayed(mPlaybackDisplay, 250);
				}
			}
		}
	};
	
	@Override
	public void onPause() {
		super.onPause();
		// The display loop is removed first so it cannot read mPlayer after release.
		mHandler.removeCallbacks(mPlaybackDisplay);
		if (mPlayer != null) {
            tvPlatbackInfo.setVisibility(View.GONE);
            cTimer.setVisibility(View.VISIBLE);

            if (mVisualizer != null) {
            	if (mVisualizer.getEnabled()) {
              	  mVisualizer.setEnabled(false);
              	  mVisualizer.release();
            	}
            }
            
			
            mPlayer.release();
            // Clearing mPlayer lets recordListener start recording again and makes
            // playbackStopListener skip the player.
            mPlayer = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mAmplitudePollTask);
		
		if (ipadioApp.ar != null) {
			ipadioApp.ar.pauseRecording();
		}
		ipadioApp.recordingStarted = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Keeps the screen in portrait after any configuration change.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to be called before setContentView, so these calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.audiorecord);

		super.onCreate(savedInstanceState);

		llAudioOptions = (LinearLayout) findViewById(R.id.llAudioOptions);
		llAudioOptions.setVisibility(View.INVISIBLE);
		ivAudioPlay = (ImageView) findViewById(R.id.ivAudioPlay);
		ivEdit = (ImageView) findViewById(R.id.ivEdit);
		cTimer = (Chronometer) findViewById(R.id.chronometer1);
		ivAudioMainButton = (ImageView) findViewById(R.id.ivAudioMainButton);
		tvPlatbackInfo = (TextView) findViewById(R.id.tvPlatbackInfo);
		tvPlatbackInfo.setVisibility(View.GONE);

		// The images are stored in order vu1 to vu10, so the array index equals the meter level.
		ivVu = new ImageView[10];
		ivVu[0] = (ImageView) findViewById(R.id.vu1);
		ivVu[1] = (ImageView) findViewById(R.id.vu2);
		ivVu[2] = (ImageView) findViewById(R.id.vu3);
		ivVu[3] = (ImageView) findViewById(R.id.vu4);
		ivVu[4] = (ImageView) findViewById(R.id.vu5);
		ivVu[5] = (ImageView) findViewById(R.id.vu6);
		ivVu[6] = (ImageView) findViewById(R.id.vu7);
		ivVu[7] = (ImageView) findViewById(R.id.vu8);
		ivVu[8] = (ImageView) findViewById(R.id.vu9);
		ivVu[9] = (ImageView) findViewById(R.id.vu10);

		// Determine if an older recording exists.
		File file = new File(Environment
				.getExternalStorageDirectory().getPath()
				+ "/"
				+ "ipadioRecordings" + "/" + "record_temp.raw");
		// A raw temp file from an earlier session is reloaded behind a progress dialog.
		if (file.exists()) {
			Log.i("AudioStartupCheck",
					"A previous recording exists. Attempt to restore it.");
			dialog = ProgressDialog
					.show(this, "",
							"Restoring previous recording. Please wait.", true);
			// File size and restore run off the UI thread; every view change is posted back
			// through runOnUiThread.
			Thread t = new Thread() {
				public void run() {
					try {
						FileInputStream fs = new FileInputStream(file);
						long length = fs.getChannel().size();
						fs.close();
						ipadioApp.ar = new AudioRecorder();
						ipadioApp.ar.restoreOldRecording();
						// The divide by 2 takes two bytes per 16-bit mono sample, so seconds =
						// bytes / rate / 2; for example, 882000 bytes at 44100 Hz gives 10 s.
						restoreSeconds = (int) (length / ipadioApp.ar.RECORDER_SAMPLERATE_CURRENT / 2);
						// Raised to at least 1 so a very short or empty file still shows a running
						// time.
						if (restoreSeconds < 1)
						{
							restoreSeconds = 1;
						}
						Log.i("Last file Length", "File size: " + length + ". Seconds " + restoreSeconds);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					runOnUiThread(new Runnable() {
						public void run() {

							// Builds "m:s" for setClockDisplayBasedOnElapsedTime without padding;
							// 125 s becomes "2:5", which parses back to 125 s.
							ipadioApp.elapsedTime = (int) Math.floor(restoreSeconds / 60.0) + ":"
									+ (int) Math.floor(restoreSeconds % 60.0);

							
							recordingModeStoppedDisplay();
							// Marks the take as started, so the next record press continues the
							// clock from the restored time instead of resetting it.
							ipadioApp.recordingStarted = true;
							setClockDisplayBasedOnElapsedTime();
							
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					});
				}
			};
			t.start();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (ipadioApp.ar == null) {
			initialDisplay();
			cTimer.setBase(SystemClock.elapsedRealtime());        
		}
	}
	
	// Scales the recorder's current peak level for the vu meter
	public static double getAmplitude() {
		if (ipadioApp.ar != null) {
			// For example, a peak of 8100 gives 3.0, which updateDisplay turns into meter level 2.
			return (ipadioApp.ar.peak/2700.0);
		} else {
			return 0;
		}
	}
	
	// Change the vu display according to the given level.
	private void displayVuUpdate(double signalEMA) {
		// A fall of more than one unit per call is limited to exactly one; previous 5.0 and new
		// 1.0 shows 4.0, while rises pass straight through.
		if ((previousAmp != 0) && (previousAmp - signalEMA > 1)) {
			// Slow the decline a bit
			signalEMA = previousAmp - 1;
		}
		previousAmp = signalEMA;
		updateDisplay(signalEMA);
	}	
	
	private void updateDisplay(double signalEMA) {
		if (ivVu != null) {

			double partValue = 0.8239997558519242;
			
			// The cast truncates: 3.0 × 0.824 ≈ 2.47 gives level 2, and any value from about 12.14
			// upward gives 10 or more, for which setVuMeter lights no image.
			int vuValue = (int) (signalEMA * partValue);
			setVuMeter(vuValue);
		}
		else { 
			// With no meter views the polling loop is removed.
			mHandler.removeCallbacks(mAmplitudePollTask);
		}
	}
	
	/**
	 * Hides the chronometer and shows it again 250 ms later; the Handler is created on the UI
	 * thread, so the re-show is posted back to it. Called on each tick in the last ten seconds, so
	 * the clock flashes once a second.
	 */
	private void blink() {
		cTimer.setVisibility(View.INVISIBLE);
		
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				try {
					int timeToBlink = 250;	
					Thread.sleep(timeToBlink);
				} catch (Exception e) {
				}
				handler.post(new Runnable() {
					public void run() {
						cTimer.setVisibility(View.VISIBLE);
					}
				});
			}
		}).start();		
	}

	private void recordingStartedDisplay() {
		// After a pause or restore the base is moved back by elapsedTime so counting continues;
		// otherwise the clock starts at zero now.
		if (ipadioApp.recordingStarted) {
			setClockDisplayBasedOnElapsedTime();
		} else {
			cTimer.setBase(SystemClock.elapsedRealtime());
			ipadioApp.recordingStarted = true;
		}
		cTimer.setOnChronometerTickListener(new OnChronometerTickListener() {

			@Override
			public void onChronometerTick(Chronometer chronometer) {

				// Measured from the base, so time restored through
				// setClockDisplayBasedOnElapsedTime counts toward the limit.
				long myElapsedMillis = SystemClock.elapsedRealtime() - cTimer.getBase();
				long seconds =  myElapsedMillis / 1000;

				
				String c = "Elapsed milliseconds: " + myElapsedMillis;
				
				int maxLength = 3600; // In seconds
				
				// Past 3600 s the take is paused through pauseListener, the same path as a user
				// press; from 3591 to 3600 s the clock blinks on each tick.
				if (seconds > maxLength) { 
					// Reached maximum length allowed. Stop recording.
					if (ipadioApp.ar != null) {
						Log.i("MaxTimer", "The maximum legnth has been reached!");
						cTimer.stop();
						// Passing the main button lets pauseListener rewire that button back to
						// recordListener.
						pauseListener.onClick(ivAudioMainButton);
					}
				} else if (seconds > maxLength - 10) { // Less than 10 seconds left
					blink();
				}
			}

		});
		cTimer.start();		
		
		llAudioOptions.setVisibility(View.GONE);
		ivAudioPlay.setVisibility(View.GONE);
		ivAudioPlay.setKeepScreenOn(false);
		ivEdit.setVisibility(View.GONE);
		ivAudioMainButton.setBackgroundResource(R.drawable.audiopauselarge);
		ivAudioMainButton.setKeepScreenOn(true);
		ivAudioMainButton.setContentDescription("Press to Pause");		
		
		setVuMeter(0);
		
		// Starts the meter polling loop, which pauseListener removes.
		mHandler.postDelayed(mAmplitudePollTask, AMPLITUDE_POLL_INTERVAL);
		Log.i("AudioRecord", "Recording has started.");

		// From here the main button pauses; pauseListener switches it back to recordListener.
		ivAudioMainButton.setOnClickListener(pauseListener); 

	}

	
	
	/**
	 * Starts or resumes recording only when no MediaPlayer exists and external storage is mounted;
	 * an existing recorder is reused rather than replaced.
	 */
	View.OnClickListener recordListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mPlayer == null) {
				String state = android.os.Environment
						.getExternalStorageState();
				if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {
					Log.e("AudioRecord", "SD Card is not mounted. It is "
							+ state + ".");
					AlertDialog alertDialog;
					alertDialog = new AlertDialog.Builder(audio.this).create();
					// The OK button only closes the alert.
					alertDialog.setButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
								}
							});
					alertDialog.setMessage("SD Card is not mounted. It is "
							+ state + ".");
					alertDialog.show();

				} else {
					if (ipadioApp.ar == null) {
						ipadioApp.ar = new AudioRecorder();
					}

					ipadioApp.ar.startRecording();
					recordingStartedDisplay();
				}

			} else {
				// Cannot recording until playback has stopped
				Toast.makeText(getBaseContext(), "Please stop audio before recording.", Toast.LENGTH_LONG).show();
				
			}
		}
	};

	
	/**
	 * Undoes recordingStartedDisplay. It rewires the pressed view to recordListener, stops
	 * polling, pauses the recorder and shows the options, then saves the clock text so a later
	 * resume continues from it.
	 */
	View.OnClickListener pauseListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			v.setBackgroundResource(R.drawable.audiorecordlarge);
			
			v.setOnClickListener(recordListener);
			
			mHandler.removeCallbacks(mAmplitudePollTask);
			updateDisplay(0);
			if (ipadioApp.ar != null) {
				ipadioApp.ar.pauseRecording();
            }
			
			setVuMeter(0);
            
            recordingModeStoppedDisplay();
            
			// Read before stop, in the chronometer's text form such as "02:05", or "1:00:05" past
			// an hour, which setClockDisplayBasedOnElapsedTime parses.
			ipadioApp.elapsedTime = (String) cTimer.getText();
			cTimer.stop();
			
			Log.i("AudioRecord", "Recording has stopped.");	
        }
	};

	/**
	 * Layout for a paused or restored take: options, play and edit are visible and the main button
	 * shows record.
	 */
	private void recordingModeStoppedDisplay() {
		llAudioOptions.setVisibility(View.VISIBLE);
		ivAudioPlay.setVisibility(View.VISIBLE);
		ivAudioPlay.setKeepScreenOn(false);
		ivAudioPlay.setImageResource(R.drawable.audioplaymedium);
		ivEdit.setVisibility(View.VISIBLE);
		ivAudioMainButton.setBackgroundResource(R.drawable.audiorecordlarge);
		ivAudioMainButton.setKeepScreenOn(false);
		ivAudioMainButton.setContentDescription("Press to Re-cord");
		setVuMeter(0);
	}

	/**
	 * Layout with no take: options, play and edit are hidden and the clock is stopped.
	 */
	private void initialDisplay() {
		setVuMeter(0);
		llAudioOptions.setVisibility(View.GONE);
		ivAudioPlay.setVisibility(View.GONE);
		ivAudioPlay.setKeepScreenOn(false);
		ivEdit.setVisibility(View.GONE);
		cTimer.stop();
	}
	
	/**
	 * Expects elapsedTime as "minutes:seconds", or "hours:minutes:seconds" past an hour. Moving
	 * the base back by that amount makes the chronometer continue from it, so "2:05" moves the
	 * base back by 125000 ms and "1:00:05" by 3605000 ms.
	 */
	private void setClockDisplayBasedOnElapsedTime() {
		String[] stoppedTimer = ipadioApp.elapsedTime.split(":");
		int stoppedMilliseconds = 0;
		for (String field : stoppedTimer) {
			// Every later field multiplies the running total by 60; Integer.parseInt throws
			// NumberFormatException on any non-numeric field, so elapsedTime must hold only digits
			// and colons.
			stoppedMilliseconds = stoppedMilliseconds * 60 + Integer.parseInt(field) * 1000;
		}
		cTimer.setBase(SystemClock.elapsedRealtime() - stoppedMilliseconds );
	}
	
	/**
	 * Shows only the image at index i; any i outside 0 to 9 leaves all ten hidden.
	 */
	private void setVuMeter(int i) {
		for (int j = 0; j < 10; j++) {
			if (j == i) {
				ivVu[j].setVisibility(View.VISIBLE);
			} else {
				ivVu[j].setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Delegates to recordListener; once recording starts, recordingStartedDisplay sets
	 * pauseListener directly on the main button.
	 */
	public void butMainButton(View v) {
		recordListener.onClick(v);
	}	
	
	/**
	 * Converts the raw take to wav on a worker thread, then opens audioedit and finishes this
	 * screen.
	 */
	public void butEdit(View v) {
		dialog = ProgressDialog
				.show(this, "", "Preparing audio file. Please wait.", true);
		Thread t = new Thread() {
			public void run() {

				createPlaybackWavFile();

				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				runOnUiThread(new Runnable() {
					public void run() {
						Intent intent = new Intent();
						intent.setClass(audio.this, audioedit.class);
						startActivity(intent);
						finish();
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Refuses while recording and stops any MediaPlayer playback. Then, on a worker thread, it
	 * finishes the recorder with stopRecording before opening uploaddetails; this screen stays on
	 * the back stack.
	 */
	public void butAudioUpload(View v) {
		if (ipadioApp.ar != null) {
			 if (ipadioApp.ar.isRecording) {
				Toast.makeText(getBaseContext(), "Please stop recording first.", Toast.LENGTH_LONG).show();
				return;
			 }				
	    }
		
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				// A null view is passed because playbackStopListener never reads its argument.
				playbackStopListener.onClick(null);
			}
		}

		dialog = ProgressDialog
				.show(this, "", "Preparing audio file. Please wait.", true);
		Thread t = new Thread() {
			public void run() {
				if (ipadioApp.ar != null) {
					ipadioApp.ar.stopRecording();
				}

				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				runOnUiThread(new Runnable() {
					public void run() {
						Intent intent = new Intent();
						intent.setClass(audio.this, uploaddetails.class);
						startActivity(intent);
					}
				});
			}
		};
		t.start();

	}

	public void butAudioDiscard(View v) {
	       
		new AlertDialog.Builder(this)
        .setMessage("Are you sure you want to discard this recording?")
        .setPositiveButton("Yes", dialogClickListener)
        .setNegativeButton("Cancel", dialogClickListener).show();
	}	
	
	/**
	 * On Yes it stops playback, deletes the wav playback file and the raw temp file, drops the
	 * shared recorder and resets the clock and layout; Cancel only closes the dialog.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	dialog.dismiss();
	            //Yes button clicked
	        	
				if (mPlayer != null) {
					playbackStopListener.onClick(null);
				}
				// Each delete has its own try, so an exception around the wav file still lets the
				// raw file be deleted.
				try {
					File file = new File(ipadioApp.ar.getTempPlaybackfile());
					file.delete();
					Log.i("Cleanup", "wav playback file deleted " + ipadioApp.ar.getTempPlaybackfile());
				} catch (Exception e) {
					 Log.i("Cleanup", "Error delete playback wav file! " + ipadioApp.ar.getTempPlaybackfile());
				}			        	
	        	try {
					File file = new File(ipadioApp.ar.getLastTempRawAudioFile());
					file.delete();	        		
					Log.i("Cleanup", "raw file deleted " + ipadioApp.ar.getLastTempRawAudioFile());
				} catch (Exception e) {
	    			Log.i("Cleanup", "Error delete temp file! " + ipadioApp.ar.getLastTempRawAudioFile());
				}
				// With ar null, onStart and recordListener treat the next session as a new
				// recording.
				ipadioApp.ar = null;
	        	initialDisplay();
	        	cTimer.setBase(SystemClock.elapsedRealtime());        		
				// Cleared so the next recording's clock starts at zero.
				ipadioApp.recordingStarted = false;
				Toast.makeText(getBaseContext(), "Recording discarded", Toast.LENGTH_LONG).show();
	                
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	        	dialog.dismiss();
	            //No button clicked
	            break;
	        }
	    }
	};	
	
	/**
	 * Makes sure the recordings folder exists, then writes the raw take as wav at the
	 * getTempPlaybackfile path through copyWaveFile; with no recorder only a log line is written.
	 * Called on worker threads from butEdit and playbackListener.
	 */
	private void createPlaybackWavFile() {
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath, "ipadioRecordings");

		if (!file.exists()) {
			file.mkdirs();
		}

		if (ipadioApp.ar != null) {
			ipadioApp.ar.copyWaveFile(ipadioApp.ar.getLastTempRawAudioFile(), ipadioApp.ar.getTempPlaybackfile());
			Log.i("AudioPlayback", "Raw file successfully saved as wav.");
		} else {
			Log.i("AudioPlayback", "Raw file failed to be saved as wav.");
		}
	}
	
	public void butAudioPlay(View v) {
		playbackListener.onClick(v);
	}
	
	/**
	 * Picks the AudioTrack path, which reads the raw file, over the MediaPlayer path, which reads
	 * the converted wav; it starts false.
	 */
	Boolean audioTrackPlayer = false;
	View.OnClickListener playbackListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (audioTrackPlayer) {
				PlayAudio(AudioTrack.MODE_STREAM);
			} else {
			
		        setVuMeter(0);
				
				// mPlayer is set before the worker starts, so recordListener already treats
				// playback as active while the file is prepared.
				mPlayer = new MediaPlayer();
				mPlayer.reset();
				
				
				dialog = ProgressDialog
						.show(audio.this, "", "Preparing audio file. Please wait.", true);
				Thread t = new Thread() {
					public void run() {
						Log.i("AudioPlayback", "Save raw file temp.");
						
						createPlaybackWavFile();
						
						
						if (dialog.isShowing()) {
							dialog.dismiss();
						}			
		
						runOnUiThread(new Runnable() {
							public void run() {
								
								try {
									mPlayer.setDataSource(ipadioApp.ar.getTempPlaybackfile());
									Log.i("AudioPlayback", "Set playback to wav file.");	
									
									// The Visualizer attaches to the player's audio session, and
									// its FFT callback drives the meter during playback.
									mVisualizer = new Visualizer(mPlayer.getAudioSessionId()); // Create the Visualizer object and attach it to our media player.
						    		// Uses the smallest capture size that getCaptureSizeRange
						    		// reports.
						    		mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
						    		Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
						    		   
						    			public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)
						    		    {

						    		    }
						    		   
						    		    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)
						    		    {
						    		        int peak = 0;
						    		        // Reads byte pairs as 16-bit values through
						    		        // AudioRecorder.getShort and keeps the largest;
						    		        // dividing by 2700, as getAmplitude does, puts it on
						    		        // the recording meter's scale.
						    		        for (int i = 0; i < (bytes.length/2); i++) {
						    		        	// Convert the bytes to signed shorts
						    		        	short curSample = AudioRecorder.getShort(bytes[i*2], bytes[(i*2)+1]);  // 16-bit
						    		        	
						    		        	// Capture the maximum peak in the data set to evaluate the signal strength
						    		        	if(curSample > peak) {
						    		        		peak = curSample;
						    		            }
						    		        }

						    		        displayVuUpdate(((double) peak)/2700);
						    		    }
						    		};

						    		// Captures at half the maximum rate with both waveform and FFT
						    		// requested; only the FFT callback does any work.
						    		mVisualizer.setDataCaptureListener(captureListener, Visualizer.getMaxCaptureRate()/2, true, true);

						    		// Enable the Visualizer
						    		mVisualizer.setEnabled(true);
						    		
						    		// On completion the visualizer, display loop and player are
						    		// released and the play button is rewired to playbackListener.
						    		mPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp) {
											
								    		mVisualizer.setEnabled(false);
								    		mVisualizer.release();

								    		mHandler.removeCallbacks(mPlaybackDisplay);
											tvPlatbackInfo.setVisibility(View.GONE);
											cTimer.setVisibility(View.VISIBLE);										
											
											mp.stop();
											mp.release();
											
											setVuMeter(0);
											Log.i("AudioPlayback", "Playback has finished.");
											mPlayer = null;
											
											ivAudioPlay.setImageResource(R.drawable.audioplaymedium);
											ivAudioPlay.setKeepScreenOn(false);
											ivAudioPlay.setOnClickListener(playbackListener); 
											
										}
									});									
									
									// prepare is synchronous and may throw IOException, handled by
									// the catch below.
									mPlayer.prepare();
										   mPlayer.start();
										    Log.i("AudioPlayback", "Playback has started.");
										    
										    // A zero delay shows the first position at once, then
										    // the loop keeps its 250 ms rhythm.
										    mHandler.postDelayed(mPlaybackDisplay, 0);
										    tvPlatbackInfo.setVisibility(View.VISIBLE);
										    cTimer.setVisibility(View.GONE);
										    
									        ivAudioPlay.setImageResource(R.drawable.audiostopmedium);
									        ivAudioPlay.setKeepScreenOn(true);
									        ivAudioPlay.setOnClickListener(playbackStopListener); 
									
								} catch (IOException e) {
									Log.e("Audio Playback", "prepare() failed");
									// The failed player is released, so recording and a new play
									// are allowed again.
									if (mVisualizer != null) {
										mVisualizer.release();
									}
									mPlayer.release();
									mPlayer = null;
								}
							}
						});
					}
				};
				t.start();
				
			}
		}
	};
	
	/**
	 * Stops whichever player is active, hides the playback text and rewires the play button to
	 * playbackListener; it works with a null view.
	 */
	View.OnClickListener playbackStopListener = new View.OnClickListener() {
		public void onClick(View v) {
				
			mHandler.removeCallbacks(mPlaybackDisplay);
			tvPlatbackInfo.setVisibility(View.GONE);
			cTimer.setVisibility(View.VISIBLE);
			
			if (audioTrackPlayer) {
			
				// Only a track that is playing is flushed, stopped and released.
				if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					try {
						track.flush();
					    track.stop();
						track.release(); // Release the resources associated with this object
						Log.i("AudioPlayback", "Playback has finished.");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}			
			} else {
				if (mPlayer != null) {
					// A playing player also has its visualizer disabled and released; an idle one
					// releases its visualizer if one was created.
					if (mPlayer.isPlaying()) {
			    		mVisualizer.setEnabled(false);
			    		mVisualizer.release();

						mPlayer.stop();
						mPlayer.release();
						Log.i("AudioPlayback", "Playback has finished.");
					} else {
						if (mVisualizer != null) {
							mVisualizer.release();
						}
						mPlayer.release();
					}
					mPlayer = null;
				}
			}
			
			setVuMeter(0);
	        
			ivAudioPlay.setImageResource(R.drawable.audioplaymedium);
			ivAudioPlay.setKeepScreenOn(false);
			ivAudioPlay.setOnClickListener(playbackListener); 
			
		}
	};

	/**
	 * Switches the view to playback, then a worker thread builds an AudioTrack for the raw temp
	 * file and writes it in chunks; onMarkerReached resets the view when the head reaches the last
	 * sample.
	 */
	private void PlayAudio(final int mode) {
		
		setVuMeter(0);
		mHandler.postDelayed(mPlaybackDisplay, 500);
		tvPlatbackInfo.setVisibility(View.VISIBLE);
		cTimer.setVisibility(View.GONE);
		
        ivAudioPlay.setImageResource(R.drawable.audiostopmedium);
        ivAudioPlay.setKeepScreenOn(true);
        ivAudioPlay.setOnClickListener(playbackStopListener);
        
        Log.i("AudioPlayback", "Playback has started.");

		Thread thrd = new Thread(new Runnable() {
			public void run() {
				// Only MODE_STATIC and MODE_STREAM are accepted; any other mode throws on the
				// worker thread.
				if (mode != AudioTrack.MODE_STATIC && AudioTrack.MODE_STREAM != mode) {
					throw new InvalidParameterException();
				}
				long totalRead = 0;
				File waveFile = new File(ipadioApp.ar.getLastTempRawAudioFile());
				long length = waveFile.length();
				int totalSamples = 0;
				int bytesRead = 0;
				// Two bytes per 16-bit mono sample, so an 882000-byte file sets the marker at
				// 441000 frames.
				totalSamples=(int) (length/2);
				if (AudioTrack.MODE_STREAM == mode) {        
					// Stream mode uses the smallest buffer the platform accepts for this rate and
					// format, while static mode sizes the track to the whole file.
					int buffsize = AudioTrack.getMinBufferSize(ipadioApp.ar.RECORDER_SAMPLERATE_CURRENT, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					Log.i("BufferSize", String.valueOf(buffsize));
					//create an instance of AudioTrack, used for playing back audio
					track = new AudioTrack(AudioManager.STREAM_MUSIC ,
							ipadioApp.ar.RECORDER_SAMPLERATE_CURRENT, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, buffsize, AudioTrack.MODE_STREAM);
				} else { // AudioTrack.MODE_STATIC
					track = new AudioTrack(
							AudioManager.STREAM_MUSIC,
							ipadioApp.ar.RECORDER_SAMPLERATE_CURRENT,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, (int)length,
							AudioTrack.MODE_STATIC);
				}

				// The marker is in frames at the final sample, so the listener fires when playback
				// reaches the end.
				track.setNotificationMarkerPosition(totalSamples);
				track.setPlaybackPositionUpdateListener(new OnPlaybackPositionUpdateListener() {

					public void onPeriodicNotification(AudioTrack track) {
					}

					public void onMarkerReached(AudioTrack track) {
						Log.d("AudioPlayback", "Audio track end of file reached...");
							
						mHandler.removeCallbacks(mPlaybackDisplay);
						tvPlatbackInfo.setVisibility(View.GONE);
						cTimer.setVisibility(View.VISIBLE);
						
						setVuMeter(0);
				        ivAudioPlay.setImageResource(R.drawable.audioplaymedium);
				        ivAudioPlay.setKeepScreenOn(false);
				        ivAudioPlay.setOnClickListener(playbackListener); 							
						
						track.flush(); 
					}            
				});
				
				int bufferSize = 0;
				if (AudioTrack.MODE_STREAM == mode) {
					bufferSize = AudioTrack.getMinBufferSize(ipadioApp.ar.RECORDER_SAMPLERATE_CURRENT,
							AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				} else { // AudioTrack.MODE_STATIC
					bufferSize = (int)length;
				}
				byte[] buffer = new byte[bufferSize];

				// A streaming track plays while its data is written
				if (AudioTrack.MODE_STREAM == mode) {
					track.play();
				}  

				Log.i("Info", "Loading data");
				FileInputStream fs = null;			
				try {
					fs = new FileInputStream(waveFile);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				// Reads the file in bufferSize chunks and advances totalRead by the bytes the
				// track accepted from each write.
				while (totalRead < length) {
					try {
						bytesRead = fs.read(buffer, 0, bufferSize);
					} catch (IOException e) {
						e.printStackTrace();
					}				
					if (track != null) {
						if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							totalRead += track.write(buffer, 0, bytesRead);
						}				
					}
				}
				if (mode == AudioTrack.MODE_STATIC) {
					track.play();
				}
			}
		});
		thrd.start();
	
	}
	
}
