/*
 * Plays one audio file at a time through a wrapped MediaPlayer and stops itself after a minute
 * without use. Commands arrive either as start intents in onStart or as broadcasts to
 * mIntentReceiver. Both pick play, pause or stop from the command extra or the action, and play
 * opens the path with a blocking prepare before starting. The player's completion and server-death
 * callbacks become messages on mMusicPlayerHandler, which reopens the current Uri asynchronously.
 * mDelayedStopHandler runs the idle check: each start re-arms it and binding cancels it.
 */
package com.samsung.sec.android.musictest_tool.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

public class MusicService extends Service {
	private static final String TAG = "TestService";
	/**
	 * Last start id from onStart, -1 before the first; stopSelf with it does nothing if a newer
	 * start has arrived since.
	 */
	private int mServiceStartId = -1;
	/**
	 * True from bind or rebind until unbind; while true the idle check never stops the service.
	 */
	private boolean mServiceInUse = false;

	/**
	 * Uri of the file last opened, set by both open methods and reused by openCurrent.
	 */
	private Uri mUri = null;
	private MusicPlayer mPlayer = null;

	public static final String SERVICECMD = "com.samsung.sec.android.musictest_tool.service.MusicService.command";
	public static final String PLAYBACK_COMPLETE = "com.android.Service.MusicService.playend";
	public static final String CMDNAME = "command";
	public static final String CMDPLAY = "play";
	public static final String CMDPAUSE = "pause";
	public static final String CMDSTOP = "stop";
	public static final String KEYNAME = "key_filename";
	public static final String PAUSE_ACTION = "com.samsung.sec.android.musictest_tool.service.MusicService.pause";
	public static final String STOP_ACTION = "com.samsung.sec.android.musictest_tool.service.MusicService.stop";
	public static final String PLAY_ACTION = "com.samsung.sec.android.musictest_tool.service.MusicService.play";

	@Override
	public void onCreate() {
		super.onCreate();

		Log.w(TAG, ">>>>>>>>onCreate<<<<<<<<<<<<");

		// The player is built before the receiver is registered, because a command broadcast calls
		// into it.
		mPlayer = new MusicPlayer();
		mPlayer.setHandler(mMusicPlayerHandler);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		IntentFilter commandFilter = new IntentFilter();
		commandFilter.addAction(SERVICECMD);
		commandFilter.addAction(PLAY_ACTION);
		commandFilter.addAction(PAUSE_ACTION);
		commandFilter.addAction(STOP_ACTION);
		registerReceiver(mIntentReceiver, commandFilter);

		// Arms the idle stop: with no further command within IDLE_DELAY, the service ends unless
		// it is playing or bound.
		Message msg = mDelayedStopHandler.obtainMessage();
		mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
	}

	@Override
	public void onDestroy() {
		mPlayer.stop();
		// Drops a pending reopen, which would touch the released player.
		mMusicPlayerHandler.removeCallbacksAndMessages(null);
		mPlayer.mMediaPlayer.release();
		unregisterReceiver(mIntentReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding cancels any pending idle stop; the null return offers clients no interface.
		mDelayedStopHandler.removeCallbacksAndMessages(null);
		mServiceInUse = true;
		return null;
	}

	@Override
	public void onRebind(Intent intent) {
		mDelayedStopHandler.removeCallbacksAndMessages(null);
		mServiceInUse = true;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		mServiceStartId = startId;
		mDelayedStopHandler.removeCallbacksAndMessages(null);
		// A sticky restart after the process was killed hands no intent: no command, only the idle
		// stop.
		if (intent == null) {
			intent = new Intent();
		}
		String action = intent.getAction();
		String cmd = intent.getStringExtra(CMDNAME);
		String filename = intent.getStringExtra(KEYNAME);

		Log.w(TAG, "onStart filename : " + filename);
		Log.w(TAG, "onStart cmd : " + cmd);
		Log.w(TAG, "onStart action : " + action);

		// The checks run in the order play, pause, stop, so an intent with CMDSTOP and PLAY_ACTION
		// plays. Without a path, openPath does nothing and play only restarts an already prepared
		// player.
		if (CMDPLAY.equals(cmd) || PLAY_ACTION.equals(action)) {
			openPath(filename);
			play();
		} else if (CMDPAUSE.equals(cmd) || PAUSE_ACTION.equals(action)) {
			pause();
		} else if (CMDSTOP.equals(cmd) || STOP_ACTION.equals(action)) {
			stop();
		}

		// Re-arms after every command, so after a stop the service lives another IDLE_DELAY.
		mDelayedStopHandler.removeCallbacksAndMessages(null);
		Message msg = mDelayedStopHandler.obtainMessage();
		mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// When nothing plays, the service stops at once unless a completion is still queued, in
		// which case the idle check is rescheduled. Returning true makes the next bind call
		// onRebind.
		mServiceInUse = false;

		if (!isPlaying()) {
			if (mMusicPlayerHandler.hasMessages(PLAY_ENDED)) {
				Message msg = mDelayedStopHandler.obtainMessage();
				mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
			} else
				stopSelf(mServiceStartId);
		}
		return true;
	}
	
	public void ShowMsg() {

		Log.w(TAG, ">>>>>>>>ShowMsg<<<<<<<<<<<<");
		Toast.makeText(this, "Ah !!!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Any message stops the service unless it is playing, bound, or has a completion still queued,
	 * since handling that completion reopens the file.
	 */
	private Handler mDelayedStopHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isPlaying() || mServiceInUse
					|| mMusicPlayerHandler.hasMessages(PLAY_ENDED)) {
				return;
			}
			stopSelf(mServiceStartId);
		}
	};

	/**
	 * PLAY_ENDED broadcasts PLAYBACK_COMPLETE and reopens the same Uri; the prepared listener then
	 * starts it again, so a finished file repeats. SERVER_DIED reopens only if the last request
	 * was play.
	 */
	private Handler mMusicPlayerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLAY_ENDED:

				Log.w(TAG, ">>>>>>>>PLAY_ENDED<<<<<<<<<<<<");
				notifyChange(PLAYBACK_COMPLETE);
				openCurrent();				
				break;

			case SERVER_DIED:
				if (mWasPlaying) {
					openCurrent();
				}
				break;
			default:
				break;
			}
		}
	};

	private void notifyChange(String what) {
		Intent i = new Intent(what);
		sendBroadcast(i);
	}

	/**
	 * Wraps one MediaPlayer; mIsInitialized is true only after a prepare succeeds, and the service
	 * checks it before start, pause and stop.
	 */
	private class MusicPlayer {

		private MediaPlayer mMediaPlayer = new MediaPlayer();
		private Handler mHandler;
		private boolean mIsInitialized = false;

		public MusicPlayer() {
			// Keeps the CPU awake during playback with the screen off; this needs the WAKE_LOCK
			// permission.
			mMediaPlayer.setWakeMode(MusicService.this,
					PowerManager.PARTIAL_WAKE_LOCK);
		}

		/**
		 * Prepares without blocking: mIsInitialized stays false until onPrepared sets it and
		 * starts playback. An IOException or IllegalArgumentException leaves it false, so nothing
		 * plays.
		 */
		public void setDataSourceAsync(Uri uri) {
			try {
				mIsInitialized = false;
				mUri = uri;
				mMediaPlayer.reset();
				mMediaPlayer.setOnCompletionListener(mCompletionListener);
				mMediaPlayer.setOnErrorListener(mErrorListener);
				mMediaPlayer.setOnPreparedListener(mPreparedListener);
				mMediaPlayer
						.setOnBufferingUpdateListener(mBufferingUpdateListener);
				mCurrentBufferPercentage = 0;
				mMediaPlayer.setDataSource(MusicService.this, mUri);
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setScreenOnWhilePlaying(true);
				mMediaPlayer.prepareAsync();
			} catch (IOException ex) {
				mIsInitialized = false;
				return;
			} catch (IllegalArgumentException ex) {
				mIsInitialized = false;
				return;
			}
		}

		public void setDataSource(String path) {
			try {
				mIsInitialized = false;
				mUri = Uri.parse(path);

				mMediaPlayer.reset();
				if (path.startsWith("content://")) {
					mMediaPlayer.setDataSource(MusicService.this, mUri);
				} else {
					mMediaPlayer.setDataSource(path);
				}
				mMediaPlayer.setOnPreparedListener(null);
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.prepare();
			} catch (IOException ex) {
				mIsInitialized = false;
				return;
			} catch (IllegalArgumentException ex) {
				mIsInitialized = false;
				return;
			}
			// Listeners are attached only after a successful prepare.
			mMediaPlayer.setOnCompletionListener(mCompletionListener);
			mMediaPlayer.setOnErrorListener(mErrorListener);
			mIsInitialized = true;
			mMediaPlayer.start();
		}

		public boolean isInitialized() {
			return mIsInitialized;
		}

		public void start() {
			mMediaPlayer.start();
		}

		public void stop() {
			// reset returns the player to the idle state, the only state from which a later
			// setDataSource is accepted.
			mMediaPlayer.reset();
			mIsInitialized = false;
		}

		public void pause() {
			mMediaPlayer.pause();
		}

		public boolean isPlaying() {
			return mMediaPlayer.isPlaying();
		}

		public void setHandler(Handler handler) {
			mHandler = handler;
		}

		public long duration() {
			return mMediaPlayer.getDuration();
		}

		public long position() {
			return mMediaPlayer.getCurrentPosition();
		}

		public long seek(long whereto) {
			// Narrows to int because seekTo takes int milliseconds; returns the requested value,
			// not the position reached.
			mMediaPlayer.seekTo((int) whereto);
			return whereto;
		}

		public void setVolume(float vol) {
			mMediaPlayer.setVolume(vol, vol);
		}

		MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {
				mHandler.sendEmptyMessage(PLAY_ENDED);
			}
		};

		MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mIsInitialized = true;
				start();
			}
		};

		MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
			// On a server death the player is released and replaced, and SERVER_DIED is posted
			// 2000 ms later for the service to reopen.
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					mIsInitialized = false;
					mMediaPlayer.release();
					mMediaPlayer = new MediaPlayer();

					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(SERVER_DIED), 2000);
					return true;
				default:
					break;
				}
				// Any other error leaves the player unusable until the next open. Returning true keeps
				// MediaPlayer from calling the completion listener, so a file that fails is not
				// reopened again and again.
				mIsInitialized = false;
				return true;
			}
		};

		MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				mCurrentBufferPercentage = percent;
			}
		};

	}

	/**
	 * Same dispatch as onStart, but it leaves the idle-stop timer unchanged.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cmd = intent.getStringExtra(CMDNAME);
			String filename = intent.getStringExtra(KEYNAME);

			Log.w(TAG, "mIntentReceiver filename : " + filename);
			Log.w(TAG, "mIntentReceiver cmd : " + cmd);
			Log.w(TAG, "mIntentReceiver action : " + action);

			if (CMDPLAY.equals(cmd) || PLAY_ACTION.equals(action)) {
				openPath(filename);
				play();
			} else if (CMDPAUSE.equals(cmd) || PAUSE_ACTION.equals(action)) {
				pause();
			} else if (CMDSTOP.equals(cmd) || STOP_ACTION.equals(action)) {
				stop();
			}
		}
	};

	/**
	 * Reached only from mMusicPlayerHandler, after completion or a server death.
	 */
	private void openCurrent() {
		synchronized (this) {
			mPlayer.setDataSourceAsync(mUri);
		}

	}

	/**
	 * A null path is ignored and the current state is kept; otherwise the open blocks and already
	 * starts playback.
	 */
	public void openPath(String path) {
		if (path != null) {
			Log.w(TAG, "isInitialized : " + isInitialized());
			Log.w(TAG, "isPlaying : " + isPlaying());

			mPlayer.setDataSource(path);
		}
	}

	public int getBufferPercentage() {
		synchronized (this) {
			// Reports 0 until a prepare succeeds.
			return mPlayer.isInitialized() ? mCurrentBufferPercentage : 0;
		}
	}

	public boolean isPlaying() {
		synchronized (this) {
			// A player that was reset or failed to open counts as not playing, without asking
			// MediaPlayer.
			return mPlayer.isInitialized() && mPlayer.isPlaying();
		}
	}

	public boolean isInitialized() {
		return mPlayer.isInitialized();
	}

	public void play() {

		// Does nothing if the last open failed; mWasPlaying tells a later server death to reopen.
		if (mPlayer.isInitialized()) {
			mPlayer.start();
			mWasPlaying = true;
		}
	}

	public void stop() {
		if (mPlayer.isInitialized()) {
			mPlayer.stop();
		}
		// Cleared even when nothing was prepared, so a server death after stop does not reopen.
		mWasPlaying = false;
	}

	public void pause() {
		if (mPlayer.isInitialized()) {
			mPlayer.pause();
		}
		mWasPlaying = false;
	}

	/**
	 * Message codes handled by mMusicPlayerHandler.
	 */
	private static final int PLAY_ENDED = 1;
	private static final int SERVER_DIED = 2;

	/**
	 * Idle timeout in milliseconds: 60000 ms is one minute.
	 */
	private static final int IDLE_DELAY = 60000;

	/**
	 * Last buffering percentage, 0 to 100, from the buffering listener; each asynchronous open
	 * resets it to 0.
	 */
	private int mCurrentBufferPercentage;
	/**
	 * Set by a play on a prepared player and cleared by stop and pause; decides whether
	 * SERVER_DIED reopens.
	 */
	private boolean mWasPlaying = false;
	private AudioManager audioManager;
}
