/*
 * Plays a broadcast stream. startStreaming either shows and starts the VideoView or prepares a new
 * MediaPlayer asynchronously; both paths call playbackBegun when prepared and playbackEnded on
 * completion. The updater runnable re-runs startPlayProgressUpdater every second while playing,
 * updating the seek bar, the time label and, for video, the buffered text. start, pause, stop and
 * seekTo go to whichever player isVideo selects.
 */
package com.torsavex.ipadio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;

/**
 * Plays a broadcast from its URL: audio with a MediaPlayer, video in the page's VideoView. Keeps
 * the seek bar (percent of the length), the playback time and the buffered text in step while it
 * plays, enables the play button once playback has begun and resets it when playback ends.
 */
public class StreamingMediaPlayer {

	private final TextView textStreamed, currentPlayback;
	private final ImageView playButton;
	private final SeekBar progress;
	private final VideoView videoView;
	private final int screenWidth;
	private final Gallery gallery;
	private final ScrollView scroller;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer mediaPlayer;
	private boolean isVideo;
	/**
	 * lengthInSeconds scales the seek bar; mediaLengthInKb turns the buffered percentage into
	 * kilobytes when it is positive.
	 */
	private int lengthInSeconds, mediaLengthInKb;

	private final Runnable updater = new Runnable() {
		public void run() {
			startPlayProgressUpdater();
		}
	};

	public StreamingMediaPlayer(Context context, TextView textStreamed, ImageView playButton, SeekBar progress, TextView currentPlayback, VideoView videoView, int screenWidth, Gallery gallery, ScrollView scroller) {
		this.textStreamed = textStreamed;
		this.playButton = playButton;
		this.progress = progress;
		this.currentPlayback = currentPlayback;
		this.videoView = videoView;
		this.screenWidth = screenWidth;
		this.gallery = gallery;
		this.scroller = scroller;
	}

	public void startStreaming(String url, int mediaLengthInKb, int lengthInSeconds, boolean isVideo) throws IOException {
		this.mediaLengthInKb = mediaLengthInKb;
		this.lengthInSeconds = lengthInSeconds;
		this.isVideo = isVideo;
		if (isVideo) {
			// The gallery is hidden and the video is set to the screen width in the same space.
			gallery.setVisibility(View.GONE);
			ViewGroup.LayoutParams lp = videoView.getLayoutParams();
			lp.width = screenWidth;
			videoView.setLayoutParams(lp);
			videoView.setVisibility(View.VISIBLE);
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					playbackBegun();
				}
			});
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					playbackEnded();
				}
			});
			videoView.setVideoURI(Uri.parse(url));
			// start is called right away, but the progress updates begin only in onPrepared.
			videoView.start();
			// Posted so the scroll runs after layout, once getTop is current.
			scroller.post(new Runnable() {
				public void run() {
					scroller.smoothScrollTo(0, videoView.getTop());
				}
			});
		} else {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					// The player is started here because prepareAsync returns before the stream is
					// ready.
					mp.start();
					playbackBegun();
				}
			});
			mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					showBuffered(percent);
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					playbackEnded();
				}
			});
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
		}
	}

	private void playbackBegun() {
		playButton.setEnabled(true);
		progress.setEnabled(true);
		startPlayProgressUpdater();
	}

	private void playbackEnded() {
		interrupt();
		// Resets the button to the play image; the updates were already cancelled by interrupt.
		playButton.setImageResource(R.drawable.playmedium);
	}

	private void showBuffered(int percent) {
		// Example: 40 percent of a 5000 KB file shows "2000 KB buffered"; with no known size it
		// shows "40% buffered".
		textStreamed.setText((mediaLengthInKb > 0 ? (percent * mediaLengthInKb / 100) + " KB" : percent + "%") + " buffered");
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public boolean isPlaying() {
		// For audio this is false until startStreaming has created a player.
		return isVideo ? videoView.isPlaying() : mediaPlayer != null && mediaPlayer.isPlaying();
	}

	/**
	 * For audio, start, pause, stop and seekTo need startStreaming to have run first, because
	 * mediaPlayer is null before then.
	 */
	public void start() {
		if (isVideo) videoView.start();
		else mediaPlayer.start();
	}

	public void pause() {
		if (isVideo) videoView.pause();
		else mediaPlayer.pause();
	}

	public void stop() {
		interrupt();
		if (isVideo) videoView.stopPlayback();
		else mediaPlayer.stop();
	}

	public void seekTo(int milliseconds) {
		if (isVideo) videoView.seekTo(milliseconds);
		else mediaPlayer.seekTo(milliseconds);
	}

	/** Ends the progress updates. */
	public void interrupt() {
		handler.removeCallbacks(updater);
	}

	/** Shows the position now and again every second while playing. */
	public void startPlayProgressUpdater() {
		// Removing any pending run first keeps at most one update scheduled, even when
		// playbackBegun and the updater overlap.
		handler.removeCallbacks(updater);
		int position = isVideo ? videoView.getCurrentPosition() : mediaPlayer.getCurrentPosition();
		// Percent of the length: position in ms divided by seconds × 10, computed in long. For
		// example, 90000 ms into 300 s gives 30.
		if (lengthInSeconds > 0) progress.setProgress((int) (position / (lengthInSeconds * 10L)));
		int seconds = position / 1000;
		// Shown as minutes:seconds, each padded to two digits, so 125 seconds reads 02:05.
		currentPlayback.setText(ipadioApp.padLeft(Integer.toString(seconds / 60), 2, '0') + ":" + ipadioApp.padLeft(Integer.toString(seconds % 60), 2, '0'));
		if (isVideo) showBuffered(videoView.getBufferPercentage());
		// Rescheduled only while playing, so after a pause the updates stop until something calls
		// this again.
		if (isPlaying()) handler.postDelayed(updater, 1000);
	}
}
