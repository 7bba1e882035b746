/*
 * Decides what happens when the app is launched: the first run goes to QuickSetup, and later runs
 * either show a full-screen MoPub ad or go straight to starting the Audio service. A local
 * broadcast from QuickSetup records the version code and then continues with the ad or with
 * binding to Audio. A dismissed, failed, unready or timed-out ad ends in startAS, which starts the
 * service, opens AroundSoundActivity unless launching in the background, and finishes this
 * activity. The fail timer and the adLoadSuccess flag together let the launch go on when no ad has
 * shown within failTimeout.
 */
package com.alnoro.aroundsound;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Timer;
import java.util.TimerTask;

public class LauncherActivity extends Activity implements MoPubInterstitial.InterstitialAdListener {

	static final int SETUP = 999;
	LocalBroadcastManager lbm;
	/**
	 * Used both as the notification id for startForeground and as the number set on the
	 * notification.
	 */
	private static int NOTIFICATION_ID = 222;
	private Timer backupInterstitialFailTimer;
	private QuickSetupBroadcastListener setupListener = new QuickSetupBroadcastListener();
	private MoPubInterstitial mMoPubInterstitial;
	private Audio mAudio = null;
	private boolean isPro = false;
	private boolean noAds = false;
	private boolean pro1 = false;
	private boolean isTesting = false;
	private boolean usePontiflex = false;
	private boolean launchBackground = false;
	private boolean notifyMode = false;
	private boolean isBound = false; 
	/**
	 * Set only by onInterstitialShown; the fail task checks it, so a timeout after the ad appeared
	 * does nothing.
	 */
	private boolean adLoadSuccess = false; 
	/**
	 * Milliseconds the fail task waits after a load, so an ad that has not shown within 7 seconds
	 * is dropped and the launch continues.
	 */
	private int failTimeout = 7000; // 7 secs default 

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Preferences come first, because noAds decides below whether the ad layout is shown and
		// which launch path is taken.
		loadPreferences();
		adLoadSuccess = false;
		if (!noAds) {
			setContentView(R.layout.ad_intro);
		} 
	
		lbm = LocalBroadcastManager.getInstance(getApplicationContext());
	    
		// Registered before QuickSetup can be started, so its completion broadcast reaches this
		// activity; onDestroy unregisters it.
		lbm.registerReceiver(setupListener, new IntentFilter("com.AlnoRo.AroundSound.action.SETUP"));
	    
		//Make sure Quick Setup is run the very first time AroundSound is launched.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int temp = settings.getInt("versionCode", 0);
		
		// The setup listener below writes versionCode after QuickSetup succeeds, so 0 means no
		// successful setup has been recorded yet.
		if (temp == 0) { //very first launch
			LaunchSetup();
		} else {
						
			if (!noAds) {
				startAdIntro();	        	
			} else {  //No Ads; just start AS
				startAS();  
			}
		}	
		
			
	}
	
	/**
	 * Show the ad interstitial
	 */
	private void startAdIntro() {
			if (isTesting) {
				mMoPubInterstitial = new MoPubInterstitial(this, "YOUR_MOPUB_TEST_AD_UNIT_ID");
			} else {
				mMoPubInterstitial = new MoPubInterstitial(
						this, "YOUR_MOPUB_AD_UNIT_ID");// Around Sound
			}

			mMoPubInterstitial.setInterstitialAdListener(this);

			backupInterstitialFailTimer = new Timer();			        	
			mMoPubInterstitial.load();

			// A cancelled Timer cannot take new tasks, so a fresh one is created before the fail
			// task is scheduled, counting failTimeout from the load call.
			backupInterstitialFailTimer.cancel();
			backupInterstitialFailTimer.purge();
			backupInterstitialFailTimer = new Timer();
			backupInterstitialFailTimer.schedule(new interstitialFailedTask(), failTimeout);	    	
	}
	
	/**
	 * Connect to audio service
	 */
	private void doStartAudio() {
		
		Intent i = new Intent(getApplicationContext(), Audio.class);
		i.putExtra("isPro", isPro);
		// Bound through the application context with BIND_AUTO_CREATE, which creates Audio if
		// needed; mConnection then decides what to show.
		getApplicationContext().bindService(i, mConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Stop the audio service
	 */
	private void doStopAudio() {
		stopService(new Intent(LauncherActivity.this, Audio.class));
	}
	
	
	/***
	 * Our serviceConnection for detecting connection/disconnection of Audio service
	 */
    private ServiceConnection mConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast the returned binder to Audio.MyBinder so we can call getService()
			mAudio = ((Audio.MyBinder) service).getService();
			mAudio.setIsPro(isPro);
			isBound = true;
			Log.d("on connect isrunning", Boolean.toString(mAudio.getIsRunning()));
			
			// If Audio is already running the launcher only reopens the UI and closes; otherwise,
			// with ads on, it reloads the interstitial and restarts the fail timer.
			if (mAudio.getIsRunning()) {
				LaunchUI();
				finish();
			} else if (!noAds) {
				setContentView(R.layout.ad_intro);

				String country = getResources().getConfiguration().locale
						.getCountry();
				if (!usePontiflex || !"US".equalsIgnoreCase(country)) {

					mMoPubInterstitial.load();
					
					backupInterstitialFailTimer.cancel();
					backupInterstitialFailTimer.purge();
					backupInterstitialFailTimer = new Timer();
					backupInterstitialFailTimer.schedule(new interstitialFailedTask(), failTimeout);

				}
			} else {
				LaunchUI();
				finish();
			}

		}
		
		public void onServiceDisconnected(ComponentName arg0) {
			mAudio = null;
			isBound = false;
		}


	};
	

	private class interstitialFailedTask extends TimerTask { //Don't use timers tasks; use android handlers instead
		
		public void run() {
			// The timer thread must not touch the ad or the views, so the cleanup and launch are
			// posted to the UI thread; if the ad was already shown, nothing happens.
			if (!adLoadSuccess) {
				runOnUiThread(new Runnable(){
					
					public void run() {
						mMoPubInterstitial.destroy();
						Log.d("interstitial timeout", "Timed out");
						
						startAS(); //where listenervice runs in background
						finish();
						
					}
				});
			}
		}
	}
	
	/**
	 * Show the notification and usual toast for launching Around Sound
	 */
	private void startProxService() {
		Log.d("is start prox", "Hit it");

		// Set the icon, scrolling text and timestamp
		int icon = R.drawable.status_bar;
		CharSequence tickerText = "";
		if (isPro) {
			tickerText = "Around Sound Pro";
		} else {
			tickerText = "Around Sound";
		}
		long when = System.currentTimeMillis();
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The PendingIntent to launch our activity if the user selects this
		// notification

		Context context = getApplicationContext();
		CharSequence contentTitle = (isPro) ? "Around Sound Pro"
				: "Around Sound";
		CharSequence contentText = getString(R.string.TapToReLaunch);

		Intent notificationIntent = new Intent(this, LauncherActivity.class);
		notificationIntent.setAction("android.intent.action.MAIN");
		notificationIntent.addCategory("android.intent.category.LAUNCHER");
		Context tContext = getApplicationContext();

		// The PendingIntent reopens this launcher, so tapping the notification runs the same
		// launch decisions again.
		PendingIntent contentIntent = PendingIntent.getActivity(
				tContext, 0, notificationIntent, 0x00);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setAutoCancel(false);
		builder.setTicker(tickerText);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setSmallIcon(icon);
		builder.setContentIntent(contentIntent);
		builder.setOngoing(true);
		builder.setNumber(NOTIFICATION_ID);
		Notification notification = builder.build(); 
		// With notifyMode, Audio becomes a foreground service showing this ongoing notification;
		// otherwise it is started as a plain service and a toast confirms the start.
		if (notifyMode) {
			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			mAudio.startForeground(NOTIFICATION_ID, notification);
		} else {
	
		
		Intent i = new Intent(this, Audio.class);
		i.putExtra("com.AlnoRo.AroundSound.isPro", isPro);
		startService(i);

		CharSequence text = "Around Sound Started";
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(this, text, duration);
		toast.show();
		}
		// mAudio must already be bound when this method runs, since it is used here and in the
		// notifyMode branch without a check.
		mAudio.setIsPro(isPro);
		mAudio.setup();
	}
	
	@Override
    protected void onDestroy() {
		if (mMoPubInterstitial != null) {
			mMoPubInterstitial.destroy();
		}
		if (backupInterstitialFailTimer != null) {
			backupInterstitialFailTimer.cancel();
		}
		// Matches the registration in onCreate, which always sets lbm before onDestroy can run.
		lbm.unregisterReceiver(setupListener);
        super.onDestroy();
    }
	
	// Opens UI a new intent
	private void LaunchUI() {
		Intent intentUI = new Intent(getBaseContext(),
				com.alnoro.aroundsound.AroundSoundActivity.class);
		intentUI.putExtra("com.AlnoRo.AroundSound.isPro", isPro);
		startActivity(intentUI);
	}
	
	// Opens Quick Setup in a new intent
	private void LaunchSetup() {

		Intent intent = new Intent(getBaseContext(), QuickSetup.class);
		
		startActivity(intent);

	}

	
	/**
	 * Load the preferences
	 */
	private void loadPreferences() {
		
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());  
		
		//first load profile
		int profileNum = settings.getInt("profileNum", 0);	
		// Only the currently selected profile is loaded; launchBackground and notifyMode come from
		// it, while noAds, isPro and pro1 are app-wide.
		ASProfile profile = new ASProfile(profileNum);
		profile.load(getApplicationContext());
		
		//Other non-profile specific settings
		noAds = settings.getBoolean("noAds", false);
		isPro = settings.getBoolean("isPro", false);
		pro1 = settings.getBoolean("pro1", false);
		
		
		//profile dependents		
		launchBackground = profile.getLaunchBackground();
		notifyMode = profile.getNotify();
		
	}

	@Override
	protected void onResume() {
	
		super.onResume();		

		// relaunch the UI once the audio service is bound
		if (isBound) {
			// When the activity comes back to the front with Audio already bound, the UI is opened
			// again.
			LaunchUI();
		}
		
		
	}

	private void startAS() {
		
		Intent i = new Intent(this, Audio.class);
		i.putExtra("com.AlnoRo.AroundSound.isPro", isPro);
		i.putExtra("com.AlnoRo.AroundSound.launchBackground", launchBackground);
		i.putExtra("launchFromLauncher", true);
		startService(i);
		
		// Either way this activity finishes; launchBackground only decides whether
		// AroundSoundActivity is opened first.
		if (launchBackground) {
			finish();
		} else {
			LaunchUI();
		}
		finish();
				
	}
	
	
	@Override
	public void onInterstitialClicked(MoPubInterstitial arg0) {
		// A clicked ad only closes the launcher and does not call startAS.
		finish();
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial arg0) {
		startAS(); //where listenervice runs in background
		finish();
	
		
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial arg0, MoPubErrorCode arg1) {
		// Cancelling the timer keeps the fail task from starting the service a second time.
		backupInterstitialFailTimer.cancel();
		backupInterstitialFailTimer.purge();
		startAS();
		finish();
		
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial arg0) {
		// If the loaded ad cannot be shown, the launch continues at once instead of waiting for
		// the timer.
		if (arg0.isReady()) {
			arg0.show();
		} else {
			startAS();
			finish();
		}
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial arg0) {
		adLoadSuccess = true;
	}


	
	/***
	 * Our broadcast receiver for listening for QuickSetup completion
	 */
    private class QuickSetupBroadcastListener extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, android.content.Intent intent) {
    		    		
    		if ("com.AlnoRo.AroundSound.action.SETUP".equals(intent.getAction())) {
    				
    			boolean result = intent.getBooleanExtra("result", false); 
    			// A false or missing result leaves versionCode unchanged and starts nothing.
    			if (  result ) {
    				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
    						.putInt("versionCode", BuildConfig.VERSION_CODE).apply();
    				// The ad path creates the interstitial and its timer here, while the no-ad
    				// path only binds to Audio and lets mConnection open the UI.
    				if (!noAds) {  //brought here by QuickSetup - we always show ads if not bought
    					startAdIntro();	        	
		        	} else {  //No Ads; connect to the audio service
		        		doStartAudio();
		        	}
    				
    			}       
    			
    		}
    	}
	}
    

}
