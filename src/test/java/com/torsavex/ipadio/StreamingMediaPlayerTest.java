/*
 * Plays broadcasts on the details page under Robolectric's shadow media player. setUp gives every
 * data source a length of 60 s and records each MediaPlayer the app creates in players. Tests can
 * then read that player's source, position and state. openBroadcast reaches a broadcast from home
 * through the list. Time is moved on with MyLocationTest.advance, and the page's counter text,
 * seek bar and play art are read back after each step.
 */
package com.torsavex.ipadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import host.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A broadcast plays on its details page, audio with a MediaPlayer, video in the page. */
@RunWith(RobolectricTestRunner.class)
public class StreamingMediaPlayerTest {
	/**
	 * The list fills in creation order through the create listener. Index 0 is the first player
	 * the details page made, and an empty list means no player was made.
	 */
	final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		// The device's decoder: every stream plays for 60 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The info provider above gives every stream a length of 60000 ms and no preparation
		// delay. This listener keeps each new player so tests can reach the app's own instance.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	static clsBroadcasts item(int id) {
		clsBroadcasts[] cache = ipadioApp.currentChannelBroadcastsCache;
		// Returns null both when the cache is not loaded yet and when the id is absent. The wait
		// in openBroadcast keeps polling on that null.
		if (cache != null) for (clsBroadcasts b : cache) if (b != null && b.id == id) return b;
		return null;
	}

	/** Home, the broadcast list, then a tap on the broadcast's row. */
	static broadcastdetails openBroadcast(int id) throws Exception {
		Phone.home().findViewById(R.id.ivfootermenu).performClick();
		Phone.until(() -> Phone.current() instanceof broadcasts && list().getAdapter() != null && item(id) != null, 10000);
		// The row position is the item's index in the cache, so the list rows must be in the same
		// order as the cache.
		list().performItemClick(null, Arrays.asList(ipadioApp.currentChannelBroadcastsCache).indexOf(item(id)), 0);
		return Phone.until(broadcastdetails.class, 10000);
	}

	static ListView list() {
		return (ListView) Phone.current().findViewById(R.id.lvBroadcasts);
	}

	static String shown(broadcastdetails page) {
		return ((TextView) page.findViewById(R.id.tvCurrentPlayback)).getText().toString();
	}

	static int art(View v) {
		// Reads which drawable resource the image was made from, which tells the play art apart
		// from the pause art.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void audioBroadcastPlaysItsMp3WithProgressPauseAndEnd() throws Exception {
		broadcastdetails page = openBroadcast(1010);
		View play = page.findViewById(R.id.button_play);
		SeekBar bar = page.findViewById(R.id.sbProgress);
		MediaPlayer mp = players.get(0);
		// The player's source must be the broadcast's mp3URL.
		assertEquals(DataSource.toDataSource(item(1010).mp3URL), shadowOf(mp).getDataSource());
		Phone.run(100);
		assertTrue(mp.isPlaying());
		// Once prepared, the play button is enabled and shows pause while playing.
		assertTrue(play.isEnabled());
		assertEquals(R.drawable.pausemedium, art(play));

		MyLocationTest.advance(2000);
		assertEquals("00:02", shown(page));
		// Progress is the position in ms divided by duration times ten. If the duration were 60,
		// then 2000 / 600 would give 3 with integer division.
		assertEquals(mp.getCurrentPosition() / (item(1010).duration * 10), bar.getProgress());

		play.performClick();
		assertFalse(mp.isPlaying());
		// While paused, the position must stand still across five seconds.
		int at = mp.getCurrentPosition();
		MyLocationTest.advance(5000);
		assertEquals(at, mp.getCurrentPosition());
		play.performClick();
		MyLocationTest.advance(1000);
		// After resuming, one second adds about 1000 ms, within 100, so the counter reads 00:03.
		assertEquals(at + 1000, mp.getCurrentPosition(), 100);
		assertEquals("00:03", shown(page));

		// At the end the play art comes back and the updates stop.
		MyLocationTest.advance(60000);
		// Advancing past the 60 s length reaches completion.
		assertFalse(mp.isPlaying());
		assertEquals(R.drawable.playmedium, art(play));
	}

	@Test
	public void seekingToHalfOfA60sBroadcastGoesTo30sAndLeavingEndsPlayback() throws Exception {
		broadcastdetails page = openBroadcast(1007);
		// Setting duration to 60 maps the seek bar's progress onto 60 s: 50 × 60 × 10 gives 30000
		// ms.
		item(1007).duration = 60;
		Phone.run(100);
		SeekBar bar = page.findViewById(R.id.sbProgress);
		assertTrue(bar.isEnabled());
		bar.setProgress(50);
		// setProgress alone does not seek; the page acts on the stop-tracking call of the
		// listener.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		Phone.run(100);
		MediaPlayer mp = players.get(0);
		assertEquals(30000, mp.getCurrentPosition(), 100);
		MyLocationTest.advance(1000);
		// 30 s plus one more second of play shows 00:31.
		assertEquals("00:31", shown(page));

		Phone.back();
		assertFalse(mp.isPlaying());
		// Leaving the page releases the player, which puts it in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
	}

	@Test
	public void videoBroadcastPlaysInTheVideoView() throws Exception {
		broadcastdetails page = openBroadcast(1009);
		VideoView video = page.findViewById(R.id.videoView1);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.gallery1).getVisibility());
		// A video plays in the VideoView from its videoURL, and the image gallery is hidden.
		assertEquals(item(1009).videoURL, shadowOf(video).getVideoURIString());
		assertTrue(video.isPlaying());
		// The video is sized to the width of the display.
		assertEquals(page.getWindowManager().getDefaultDisplay().getWidth(), video.getLayoutParams().width);
		assertFalse(page.findViewById(R.id.button_play).isEnabled());
		// Play stays disabled until the VideoView reports that it is prepared. The test fires that
		// callback itself, with null.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertTrue(page.findViewById(R.id.button_play).isEnabled());
		// No MediaPlayer is created for a video.
		assertTrue(players.isEmpty());
	}
}
