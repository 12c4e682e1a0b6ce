/*
 * Activity that asks the playback service to play files and closes when playback is stopped. On
 * creation it registers a receiver for the service's stop broadcast. If the launching intent
 * carries the play command, it forwards the file name to the service and shows that name. Each
 * touch-down asks the service to play a fixed path. The receiver stays registered from onCreate
 * until onDestroy.
 */
package com.samsung.sec.android.musictest_tool.musicplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import com.samsung.sec.android.musictest_tool.R;
import com.samsung.sec.android.musictest_tool.service.MusicService;

public class MusicPlayer extends Activity {

	/**
	 * Runs on a STOP_ACTION broadcast: it sends a stop command to the service by intent, then
	 * finishes this activity.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent i = new Intent(context, MusicService.class);
			i.setAction(MusicService.SERVICECMD);
			i.putExtra(MusicService.CMDNAME, MusicService.CMDSTOP);
			context.startService(i);
			MusicPlayer.this.finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.main);
		IntentFilter intentFilter = new IntentFilter(MusicService.STOP_ACTION);
		this.registerReceiver(mReceiver, intentFilter);
		Intent intent = getIntent();

		String cmd = intent.getStringExtra(MusicService.CMDNAME);
		String filename = intent.getStringExtra(MusicService.KEYNAME);

		// Only a play command starts the service here, and the file name is forwarded as given,
		// even if null; any other command leaves the service untouched and the name view unset.
		if (MusicService.CMDPLAY.equals(cmd)) {
			Intent i = new Intent(this, MusicService.class);
			i.setAction(MusicService.SERVICECMD);
			i.putExtra(MusicService.KEYNAME, filename);
			i.putExtra(MusicService.CMDNAME, MusicService.CMDPLAY);
			startService(i);
			TextView tx = findViewById(R.id.key_filename);
			tx.setText(filename);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Only ACTION_DOWN triggers, so one tap sends one play request rather than one per move or
		// up event.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			Intent i = new Intent(this, MusicService.class);
			i.setAction(MusicService.SERVICECMD);
			i.putExtra(MusicService.KEYNAME, "/sdcard/heyboy.mp3");
			i.putExtra(MusicService.CMDNAME, MusicService.CMDPLAY);
			startService(i);
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void onDestroy() {
		// Must undo the registration made in onCreate, or the receiver leaks with the finished
		// activity.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

}
