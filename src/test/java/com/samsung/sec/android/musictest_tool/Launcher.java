/*
 * Reads the semicolon-separated steps and turns each one into an activity launch, a touch at the
 * window's centre, a broadcast, a service start or a clock advance. After every step it drains the
 * main looper and the queue of started services, then prints one status line. Across steps it
 * keeps one screen controller, one service controller, a running start id that must match the
 * service's stopSelf id before the service is torn down, and a count of broadcasts already printed
 * so each line shows only new ones. In broadcast and service steps the third word is the command
 * extra and the fourth is the file name.
 */
package com.samsung.sec.android.musictest_tool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.samsung.sec.android.musictest_tool.musicplayer.MusicPlayer;
import com.samsung.sec.android.musictest_tool.service.MusicService;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the Android host, not a test: runs the steps of -Dsteps the way the shell drives the
 * tool on a device (am start, a tap, am broadcast, am startservice, time passing), hands every
 * startService to one real MusicService, and stands in for the media decoder. Left out of the
 * default test run; started with mvn -q test -Dtest=Launcher -Dsteps="...".
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication host = shadowOf(app);
	private ActivityController<MusicPlayer> screen;
	private ServiceController<MusicService> service;
	/**
	 * Counts every startCommand delivered; settle destroys the service only when its stopSelf id
	 * equals this count, so a stopSelf issued before a later start leaves the service running.
	 */
	private int startId;
	/**
	 * Index into the host's broadcast list up to which entries were already printed; the broadcast
	 * step bumps it past the broadcast the launcher itself sent.
	 */
	private int seenBroadcasts;

	@Test
	public void run() {
		// An empty or missing property splits to one empty step and so throws "unknown step".
		// Trailing semicolons are dropped by split, but an empty step between two semicolons also
		// throws.
		for (String step : System.getProperty("steps", "").split(";")) {
			// The step is trimmed first so leading spaces never produce an empty first word.
			String[] w = step.trim().split("\\s+");
			if (w[0].equals("start")) {
				Intent i = new Intent(app, MusicPlayer.class).putExtra(MusicService.CMDNAME, arg(w, 1))
						.putExtra(MusicService.KEYNAME, arg(w, 2));
				// setup runs the screen through create, start and resume, so it acts on its extras
				// at once. A later start replaces the controller without destroying the previous
				// screen.
				screen = Robolectric.buildActivity(MusicPlayer.class, i).setup();
			} else if (w[0].equals("tap")) {
				View window = screen.get().getWindow().getDecorView();
				// Only ACTION_DOWN is sent, at event time 0 and at half the decor view's width and
				// height.
				screen.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
						window.getWidth() / 2, window.getHeight() / 2, 0));
			} else if (w[0].equals("broadcast")) {
				decode(arg(w, 3));
				// Maps the short words to service action constants before sending, so "broadcast
				// play" and a raw action string both work.
				app.sendBroadcast(command(new Intent(action(w[1])), w));
				seenBroadcasts++;
			} else if (w[0].equals("service")) {
				// startService only queues the intent on the shadow host; settle is what creates
				// the service and delivers it.
				app.startService(command(new Intent(action(w[1])).setClass(app, MusicService.class), w));
			} else if (w[0].equals("wait")) {
				// Advances the main looper's clock by the given milliseconds, running every
				// delayed task due in that span.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(w[1])));
			} else {
				throw new IllegalArgumentException("unknown step: " + step);
			}
			settle();
			report(step.trim());
		}
	}

	private static String arg(String[] w, int n) {
		// A missing word becomes null, so an absent command or file goes out as a null extra.
		return n < w.length ? w[n] : null;
	}

	private static String action(String name) {
		switch (name) {
		case "command": return MusicService.SERVICECMD;
		case "play": return MusicService.PLAY_ACTION;
		case "pause": return MusicService.PAUSE_ACTION;
		case "stop": return MusicService.STOP_ACTION;
		// Any other word is used unchanged as the action.
		default: return name;
		}
	}

	private Intent command(Intent i, String[] w) {
		return i.putExtra(MusicService.CMDNAME, arg(w, 2)).putExtra(MusicService.KEYNAME, arg(w, 3));
	}

	/**
	 * The decoder's part: a file that exists opens, lasting as long as its size takes at 128 kbit/s
	 * (16 bytes a millisecond); any other fails to open.
	 */
	private static void decode(String path) {
		File file = path == null ? null : new File(path);
		if (file != null && file.isFile()) {
			// For example, a 160000-byte file gives 10000 ms; a file under 16 bytes would give 0
			// and is raised to 1.
			int ms = (int) Math.max(1, file.length() / 16);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
		}
	}

	/**
	 * Runs what is due now, destroys a screen that has finished, and hands each started intent to the
	 * service, creating it at the first start and destroying it once it has stopped itself with its
	 * newest start id.
	 */
	private void settle() {
		// Idles first so work posted by the step, such as the screen's own startService, is queued
		// before the queue is drained.
		shadowOf(Looper.getMainLooper()).idle();
		if (screen != null && screen.get().isFinishing() && !screen.get().isDestroyed()) {
			// A finished screen is destroyed here so it runs its teardown as it would on a device,
			// and a later step never reaches it again.
			screen.destroy();
		}
		// The looper is idled after each delivery so anything the command posts, including further
		// starts, runs before the next queued intent is taken.
		for (Intent i; (i = host.getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			if (service == null) {
				// The service is created only once, from the first intent; later intents go to the
				// same instance until it is destroyed below.
				service = Robolectric.buildService(MusicService.class, i).create();
			}
			// The file is registered with the media shadow before the command runs, so a play
			// command on an existing file opens it.
			decode(i.getStringExtra(MusicService.KEYNAME));
			service.withIntent(i).startCommand(0, ++startId);
		}
		if (service != null && shadowOf(service.get()).isStoppedBySelf()
				&& shadowOf(service.get()).getStopSelfId() == startId) {
			service.destroy();
			service = null;
		}
	}

	private void report(String step) {
		List<Intent> sent = host.getBroadcastIntents();
		StringBuilder broadcasts = new StringBuilder();
		for (Intent i : sent.subList(seenBroadcasts, sent.size())) {
			broadcasts.append(' ').append(i.getAction());
		}
		seenBroadcasts = sent.size();
		// The text stays null until a start step has created a screen.
		String text = screen == null ? null
				: ((TextView) screen.get().findViewById(R.id.key_filename)).getText().toString();
		System.out.println("[" + step + "] screen: '" + text + "'"
				+ (screen != null && screen.get().isFinishing() ? " finishing" : "")
				+ "; service: " + (service == null ? "not running"
						: service.get().isPlaying() ? "playing" : "not playing")
				+ "; broadcasts:" + (broadcasts.length() == 0 ? " none" : broadcasts));
	}
}
