/*
 * Checks the activity through Robolectric by its start extras, touches on its window and the stop
 * broadcast. Results are judged by the text in the file-name view and by the service intents the
 * activity queues on the shadow application. getNextStartedService removes each intent it returns,
 * so the tests read starts in order, and an assertNull proves nothing further was queued.
 */
package com.samsung.sec.android.musictest_tool.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.samsung.sec.android.musictest_tool.R;
import com.samsung.sec.android.musictest_tool.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

	/**
	 * The shadow holds the queue of started-service intents that assertCommand consumes.
	 */
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	private MusicPlayer start(String cmd) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPlayer.class);
		intent.putExtra(MusicService.CMDNAME, cmd);
		// Every start carries the same file, so only the command extra varies between cases.
		intent.putExtra(MusicService.KEYNAME, "/some/file.mp3");
		return Robolectric.buildActivity(MusicPlayer.class, intent).setup().get();
	}

	/**
	 * Takes the next queued start and checks that it targets MusicService with the SERVICECMD
	 * action and the expected extras.
	 */
	private void assertCommand(String cmd, String filename) {
		Intent i = app.getNextStartedService();
		assertEquals(MusicService.class.getName(), i.getComponent().getClassName());
		assertEquals(MusicService.SERVICECMD, i.getAction());
		assertEquals(cmd, i.getStringExtra(MusicService.CMDNAME));
		assertEquals(filename, i.getStringExtra(MusicService.KEYNAME));
	}

	private String shownName(MusicPlayer screen) {
		return ((TextView) screen.findViewById(R.id.key_filename)).getText().toString();
	}

	@Test
	public void playCommandShowsTheNameAndStartsPlayback() {
		assertEquals("/some/file.mp3", shownName(start(MusicService.CMDPLAY)));
		assertCommand(MusicService.CMDPLAY, "/some/file.mp3");

		// Neither a null nor a pause command shows the name, and the assertNull below covers both
		// starts.
		assertEquals("", shownName(start(null)));
		assertEquals("", shownName(start(MusicService.CMDPAUSE)));
		assertNull(app.getNextStartedService());
	}

	private void touch(MusicPlayer screen, int action) {
		View window = screen.getWindow().getDecorView();
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, window.getWidth() / 2, window.getHeight() / 2, 0));
	}

	@Test
	public void touchDownPlaysTheFixedFile() {
		MusicPlayer screen = start(null);
		// ACTION_UP starts nothing; only ACTION_DOWN plays, and it plays a fixed path rather than
		// the intent's file.
		touch(screen, MotionEvent.ACTION_UP);
		assertNull(app.getNextStartedService());
		touch(screen, MotionEvent.ACTION_DOWN);
		assertCommand(MusicService.CMDPLAY, "/sdcard/heyboy.mp3");
	}

	@Test
	public void stopBroadcastStopsTheServiceAndClosesTheScreen() {
		// This screen is built with no intent at all.
		ActivityController<MusicPlayer> screen = Robolectric.buildActivity(MusicPlayer.class).setup();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MusicService.STOP_ACTION));
		// Idling delivers the broadcast to the screen's receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertCommand(MusicService.CMDSTOP, null);
		assertTrue(screen.get().isFinishing());

		// A closed screen no longer answers the broadcast.
		screen.destroy();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MusicService.STOP_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(app.getNextStartedService());
	}
}
