/*
 * Drives one MusicService per test, either through startCommand with a rising start id or through
 * broadcasts, while Robolectric's media player shadow plays the decoder's role. Every MediaPlayer
 * created is recorded, so a test can reach the newest one's shadow. Advancing the main looper
 * fires track end, reopen retries and the idle shutdown. The tests then read the service's playing
 * and initialized state, its broadcasts, its buffer percentage and its stopSelf calls.
 */
package com.samsung.sec.android.musictest_tool.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

	/**
	 * setUp registers this path with a duration of 10000 ms and a preparation delay of 100 ms; any
	 * other path has no media info and fails to open.
	 */
	private static final String SONG = "/music/song.mp3";

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The create listener appends players in creation order, so the last entry is the newest.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private ServiceController<MusicService> controller;
	private MusicService service;
	private int startId;

	@Before
	public void setUp() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new MediaInfo(10000, 100));
		// The listener is registered before the service is created, so any player the service
		// makes in onCreate is captured too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		controller = Robolectric.buildService(MusicService.class).create();
		service = controller.get();
	}

	private static Intent intent(String action, String cmd, String filename) {
		return new Intent(action).putExtra(MusicService.CMDNAME, cmd).putExtra(MusicService.KEYNAME, filename);
	}

	private void command(String action, String cmd, String filename) {
		controller.withIntent(intent(action, cmd, filename)).startCommand(0, ++startId);
	}

	private void broadcast(String action, String cmd, String filename) {
		app.sendBroadcast(intent(action, cmd, filename));
		// Idling delivers the broadcast to the service's receiver before any assertion runs.
		idle(0);
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private MediaPlayer lastPlayer() {
		// Throws if no player has been created yet.
		return players.get(players.size() - 1);
	}

	private ShadowMediaPlayer player() {
		return shadowOf(lastPlayer());
	}

	/**
	 * Lets one command sequence run once by startService and once by broadcast.
	 */
	private interface Sender {
		void send(String action, String cmd, String filename);
	}

	/** Play, pause, resume and stop, each by the command extra and by the action. */
	private void playPauseResumeStop(Sender sender) {
		sender.send(MusicService.SERVICECMD, MusicService.CMDPLAY, SONG);
		assertTrue(service.isPlaying());
		sender.send(MusicService.SERVICECMD, MusicService.CMDPAUSE, null);
		assertTrue(service.isInitialized());
		assertFalse(service.isPlaying());
		sender.send(MusicService.PLAY_ACTION, null, null);
		assertTrue(service.isPlaying());
		sender.send(MusicService.PAUSE_ACTION, null, null);
		assertFalse(service.isPlaying());
		sender.send(MusicService.SERVICECMD, MusicService.CMDSTOP, null);
		assertFalse(service.isInitialized());
		// A play with a file immediately before the stop shows that STOP_ACTION alone leaves the
		// service uninitialized.
		sender.send(MusicService.PLAY_ACTION, null, SONG);
		sender.send(MusicService.STOP_ACTION, null, null);
		assertFalse(service.isInitialized());
	}

	@Test
	public void commandsByStartService() {
		playPauseResumeStop(this::command);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// After the commands sent by startService, the test expects the music stream volume to be
		// 10.
		assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void commandsByBroadcast() {
		playPauseResumeStop(this::broadcast);
	}

	@Test
	public void fileThatFailsToOpenLeavesNothingToPauseOrStop() {
		// This path has no media info, so opening it fails.
		command(MusicService.SERVICECMD, MusicService.CMDPLAY, "/music/missing.mp3");
		assertFalse(service.isInitialized());
		command(MusicService.SERVICECMD, MusicService.CMDPAUSE, null);
		command(MusicService.SERVICECMD, MusicService.CMDSTOP, null);
		// Pause and stop after the failed open leave the newest player in IDLE.
		assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
	}

	@Test
	public void trackEndBroadcastsAndRepeats() {
		command(MusicService.SERVICECMD, MusicService.CMDPLAY, SONG);
		// 10000 ms equals the song's duration, so the track ends during this idle.
		idle(10000);
		assertEquals(MusicService.PLAYBACK_COMPLETE, shadowOf(RuntimeEnvironment.getApplication())
				.getBroadcastIntents().get(0).getAction());
		assertFalse(service.isPlaying());
		// The buffering listener is read by reflection and called directly to report 50 percent on
		// the reopened player.
		MediaPlayer reopened = lastPlayer();
		((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(reopened, "mOnBufferingUpdateListener"))
				.onBufferingUpdate(reopened, 50);
		// The percentage stays 0 until the reopened player finishes its 100 ms preparation; after
		// idle(100) it is playing and reports 50.
		assertEquals(0, service.getBufferPercentage());
		idle(100);
		assertTrue(service.isPlaying());
		assertEquals(50, service.getBufferPercentage());
		assertEquals(DataSource.toDataSource(SONG), player().getDataSource());
	}

	@Test
	public void stopsItselfOnceIdleButNotWhilePlaying() {
		// A sticky service restarted by the system gets no intent.
		service.onStartCommand(null, 0, ++startId);
		command(MusicService.SERVICECMD, MusicService.CMDPLAY, SONG);
		// 61000 ms of playing triggers no stop, while a pause followed by 59000 ms and then 1000
		// ms more stops it. So the idle timer counts from the pause and fires at 60000 ms.
		idle(61000);
		assertFalse(shadowOf(service).isStoppedBySelf());
		command(MusicService.SERVICECMD, MusicService.CMDPAUSE, null);
		idle(59000);
		assertFalse(shadowOf(service).isStoppedBySelf());
		idle(1000);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The stop id equals the newest start id, which is the match Launcher's settle needs
		// before destroying the service.
		assertEquals(startId, shadowOf(service).getStopSelfId());
	}

	@Test
	public void staysWhileBoundAndStopsWhenUnbound() {
		// While a client is bound, an idle pause of 61000 ms triggers no stop; unbinding makes the
		// service stop itself at once.
		controller.bind();
		command(MusicService.SERVICECMD, MusicService.CMDPAUSE, null);
		idle(61000);
		assertFalse(shadowOf(service).isStoppedBySelf());
		controller.unbind();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void serverDeathReopensOnlyWhilePlaying() {
		command(MusicService.SERVICECMD, MusicService.CMDPLAY, SONG);
		// A server-died error while playing is followed by playback resuming within 2100 ms.
		player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertFalse(service.isPlaying());
		idle(2100);
		assertTrue(service.isPlaying());

		command(MusicService.SERVICECMD, MusicService.CMDPAUSE, null);
		// The same error while paused leaves the service uninitialized instead of reopening.
		player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		idle(2100);
		assertFalse(service.isInitialized());

		command(MusicService.SERVICECMD, MusicService.CMDPLAY, SONG);
		command(MusicService.SERVICECMD, MusicService.CMDSTOP, null);
		// After a stop, the error reopens nothing, so the newest player stays IDLE.
		player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		idle(2100);
		assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
	}

	@Test
	public void showMsgShowsAToast() {
		// ShowMsg must raise a toast with exactly this text.
		service.ShowMsg();
		assertEquals("Ah !!!", ShadowToast.getTextOfLatestToast());
	}
}
