/*
 * Keeps the main screen in step with the Audio service in two directions. Button clicks send start
 * intents that carry command extras. A local broadcast receiver and a service binding bring the
 * state back to the views. onCreate registers for level, status and exit broadcasts and then
 * binds, so on connection the labels and trigger maximum match the service even before any
 * broadcast arrives. onDestroy undoes the registration and the binding.
 */
package com.alnoro.aroundsound;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The main screen: the level and trigger bars, a status line, and Start/Stop, Trigger and Exit
 * buttons that send the Audio service the same commands as the notification.
 */
public class AroundSoundActivity extends Activity {

	private LocalBroadcastManager lbm;
	private ProgressBar levelBar;
	private ProgressBar triggerBar;
	private TextView status;
	private Button startStop;
	private Button trigger;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		levelBar = (ProgressBar) findViewById(R.id.barLevel);
		triggerBar = (ProgressBar) findViewById(R.id.barTrigger);
		status = (TextView) findViewById(R.id.txtStatus);
		startStop = (Button) findViewById(R.id.butStartStop);
		trigger = (Button) findViewById(R.id.butTrigger);

		startStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The click only sends the command. The label changes later, when the service
				// answers with a status broadcast that mReceiver handles.
				startService(new Intent(getApplicationContext(), Audio.class).putExtra("STARTSTOP", 1));
			}
		});
		trigger.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startService(new Intent(getApplicationContext(), Audio.class).putExtra("TRIGGER", true));
			}
		});
		findViewById(R.id.butExit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startService(new Intent(getApplicationContext(), Audio.class).putExtra("EXIT", true));
			}
		});

		// The same three actions are filtered here as the service sends; a broadcast of any other
		// action never reaches onReceive.
		lbm = LocalBroadcastManager.getInstance(getApplicationContext());
		IntentFilter filter = new IntentFilter(Audio.LEVEL_UPDATE);
		filter.addAction(Audio.STATUS_UPDATE);
		filter.addAction(Audio.EXIT_CODE);
		lbm.registerReceiver(mReceiver, filter);

		Intent i = new Intent(getApplicationContext(), Audio.class);
		// Bound through the application context, so onDestroy must unbind through that same
		// context with this same connection object; BIND_AUTO_CREATE creates the service if no one
		// has started it.
		getApplicationContext().bindService(i, mConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Reads the service state once per connection; every later change arrives only through
	 * mReceiver. A screen opened during a manual trigger therefore shows "End Trigger" at once.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Audio audio = ((Audio.MyBinder) service).getService();
			triggerBar.setMax(audio.getMaxCount());
			startStop.setText(audio.getIsStarted() ? "Stop" : "Start");
			trigger.setText(audio.getIsManualTrigger() ? "End Trigger" : "Trigger");
		}

		public void onServiceDisconnected(ComponentName arg0) {
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras read as 0 or false. A busy phone outranks an error code, and with
			// neither the status line is cleared; for example PHONE_STATE true with ERROR_CODE 5
			// shows "Phone busy", not "Error 5".
			if (Audio.LEVEL_UPDATE.equals(intent.getAction())) {
				levelBar.setProgress(intent.getIntExtra(Audio.LEVEL, 0));
				triggerBar.setProgress(intent.getIntExtra(Audio.COUNT, 0));
				int error = intent.getIntExtra(Audio.ERROR_CODE, 0);
				if (intent.getBooleanExtra(Audio.PHONE_STATE, false)) {
					status.setText("Phone busy");
				} else if (error != 0) {
					status.setText("Error " + error);
				} else {
					status.setText("");
				}
			} else if (Audio.STATUS_UPDATE.equals(intent.getAction())) {
				// Code 1 means stopped, 2 started, 4 manual trigger on and 3 manual trigger ended;
				// any other code, including a missing one read as 0, leaves both labels unchanged.
				int code = intent.getIntExtra(Audio.STATUS_CODE, 0);
				if (code == 1) {
					startStop.setText("Start");
				} else if (code == 2) {
					startStop.setText("Stop");
				} else if (code == 4) {
					trigger.setText("End Trigger");
				} else if (code == 3) {
					trigger.setText("Trigger");
				}
			} else if (Audio.EXIT_CODE.equals(intent.getAction())) {
				// Closes only this screen; ending the service is the service's own work.
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Must mirror onCreate exactly: the same receiver instance and the same connection
		// instance, or the unregister and unbind do not match what was registered.
		lbm.unregisterReceiver(mReceiver);
		getApplicationContext().unbindService(mConnection);
		super.onDestroy();
	}
}
