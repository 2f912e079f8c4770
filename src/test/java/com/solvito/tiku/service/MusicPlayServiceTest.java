/*
 * Drives MusicPlayService under Robolectric through permission-guarded broadcasts. setUp registers
 * shadow media info for a local and a remote path, creates the service and takes its player.
 * send() idles the main looper so that each command is handled before the asserts, and replies are
 * read from Robolectric's broadcast record, with last() giving the newest of an action. Tests that
 * depend on timing move the looper clock with idleFor() instead of sleeping.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.solvito.newer.tiku.util.KaoBaPlayManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String ACTION = "com.solvito.xiaofang.tiku.action.";
	private static final String LOCAL = "/sdcard/tiku/a.mp3";
	private static final String REMOTE = "http://localhost/a.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<MusicPlayService> controller;
	private MediaPlayer player;
	
	@Before
	public void setUp() {
		// 200,000 ms long with no preparation delay, so local playback starts within the same
		// send.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(200000, 0));
		// The same length but 500 ms to prepare, so remote playback waits for idleFor(500).
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(200000, 500));
		controller = Robolectric.buildService(MusicPlayService.class).create();
		// The service's own player, read by reflection so that the asserts see the state the
		// service leaves it in.
		player = ReflectionHelpers.getField(controller.get(), "player");
	}
	
	@After
	public void tearDown() {
		if (controller != null) controller.destroy();
	}
	
	private void send(Intent intent) {
		app.sendBroadcast(intent, "com.solvito.custom.permission");
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private void send(String action) {
		send(new Intent(ACTION + action));
	}
	
	private Intent play(String path) {
		return new Intent(ACTION + "PLAY").putExtra("newmediapath", path);
	}
	
	private void idleFor(int mills) {
		// Advances the looper's clock, which also moves the shadow player's position and fires its
		// timed callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(mills));
	}
	
	private List<Intent> sent(String action) {
		List<Intent> intents = shadowOf(app).getBroadcastIntents();
		List<Intent> found = new ArrayList<Intent>();
		synchronized (intents) {
			for (Intent intent : intents) {
				if ((ACTION + action).equals(intent.getAction())) found.add(intent);
			}
		}
		return found;
	}
	
	private Intent last(String action) {
		List<Intent> found = sent(action);
		return found.get(found.size() - 1);
	}
	
	@Test
	public void playsLocalFileAndSendsProgressEachSecond() throws Exception {
		// An empty path must be ignored: nothing plays and no PLAY_STATE goes out.
		send(play(""));
		assertFalse(player.isPlaying());
		assertTrue(sent("PLAY_STATE").isEmpty());
		
		send(play(LOCAL));
		assertTrue(player.isPlaying());
		// playState 1 is what a start reports; the duration comes from the media info.
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertEquals(200000, last("PLAY_STATE").getIntExtra("playduration", 0));
		// Progress arrives without the looper being idled, so this waits on the wall clock; at one
		// update a second, the count is checked again before a third update arrives.
		long end = System.currentTimeMillis() + 5000;
		while (sent("PLAY_UPDATE_PROGRESS").size() < 2 && System.currentTimeMillis() < end) Thread.sleep(50);
		assertEquals(2, sent("PLAY_UPDATE_PROGRESS").size());
		assertTrue(last("PLAY_UPDATE_PROGRESS").hasExtra("currentProgress"));
	}
	
	@Test
	public void playsRemotePathWhenPreparedAndPausesTheOtherPlayer() throws Exception {
		MediaPlayer other = new MediaPlayer();
		other.setDataSource(LOCAL);
		other.prepare();
		other.start();
		// The private static field is set by reflection, and the finally below clears it for later
		// tests.
		ReflectionHelpers.setStaticField(KaoBaPlayManager.class, "player", other);
		try {
			send(play(REMOTE));
			assertFalse(player.isPlaying());
			idleFor(500);
			assertTrue(player.isPlaying());
			// Starting playback here paused the other player.
			assertFalse(other.isPlaying());
		} finally {
			ReflectionHelpers.setStaticField(KaoBaPlayManager.class, "player", null);
		}
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertEquals(200000, last("PLAY_STATE").getIntExtra("playduration", 0));
		
		// The service's buffering listener is taken from MediaPlayer's field and called by hand
		// with 40 percent.
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		buffering.onBufferingUpdate(player, 40);
		assertEquals(40, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
		
		// An https path counts as remote too, so it also waits 500 ms before playing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://localhost/b.mp3"), new MediaInfo(200000, 500));
		send(play("https://localhost/b.mp3"));
		assertFalse(player.isPlaying());
		idleFor(500);
		assertTrue(player.isPlaying());
	}
	
	@Test
	public void playsFromAnalysisAtTheStartMills() {
		// Playback starts at playstartmills, and the PLAY_STATE that is sent carries no
		// playduration.
		send(play(LOCAL).putExtra("fromanaly", true).putExtra("playduration", 60000).putExtra("playstartmills", 30000));
		assertTrue(player.isPlaying());
		assertEquals(30000, player.getCurrentPosition());
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertFalse(last("PLAY_STATE").hasExtra("playduration"));
	}
	
	@Test
	public void resumesTheSameMediaAfterPause() {
		send(play(LOCAL));
		idleFor(5000);
		send("PAUSE");
		assertFalse(player.isPlaying());
		
		// newmedia false resumes the current media, so the position goes on from the 5,000 ms
		// already played.
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
		assertTrue(player.isPlaying());
		assertEquals(5000, player.getCurrentPosition());
	}
	
	@Test
	public void stopsPlayback() {
		send(play(LOCAL));
		send("STOP");
		assertEquals(State.STOPPED, shadowOf(player).getState());
	}
	
	@Test
	public void seeksInsideTheBufferedPartOrBelowTheTotal() {
		send(play(REMOTE));
		idleFor(500);
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		// 40 percent of 200,000 ms is 80,000 ms buffered.
		buffering.onBufferingUpdate(player, 40);
		// 90,000 lies past the buffered 80,000, so the seek is refused and the position stays 0.
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 90000));
		assertEquals(0, player.getCurrentPosition());
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 50000));
		assertEquals(50000, player.getCurrentPosition());
		
		send(play(LOCAL));
		// Local media is checked against the total length: 200,000 is not below 200,000, so this
		// seek is refused.
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 200000));
		assertEquals(0, player.getCurrentPosition());
		send("PAUSE");
		// 150,000 is accepted, and a seek while paused also resumes playback.
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 150000));
		assertEquals(150000, player.getCurrentPosition());
		assertTrue(player.isPlaying());
	}
	
	@Test
	public void reportsCompletion() {
		send(play(LOCAL));
		// One ms past the length, so completion has fired; playState 4 is what completion reports.
		idleFor(200001);
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
	}
	
	@Test
	public void stopsItselfAndEndsItsWorkerOnDestroy() throws Exception {
		send(play(LOCAL));
		send("PLAY_STOP_SERVICE");
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		
		// Captured before destroy, which must end this thread within 3 s, release the player to
		// END and unregister the receivers.
		Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");
		controller.destroy();
		controller = null;
		worker.join(3000);
		assertFalse(worker.isAlive());
		assertEquals(State.END, shadowOf(player).getState());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ACTION + "PLAY")).isEmpty());
	}
}
