/*
 * Runs a foreground service that listens to the microphone and plays ambient sound back when it
 * gets loud, either through a native engine (useNative) or through a Java loop that reads an
 * AudioRecord and writes to two AudioTracks. onCreate loads the native library and calls setup,
 * which builds the audio objects, starts the announce and audio looper threads, registers the
 * call, headset, power and plugin receivers, and loads the saved profile. start and stop switch
 * listening on and off, and trigger windows open on loud input and close after timeoutMS. State
 * such as triggerOn, timeout, count and bufferMax is written from timer, audio and main threads
 * and read by announceLevelChanges on the announce thread. Notification buttons come back in
 * through onStartCommand as intent extras.
 */
package com.alnoro.aroundsound;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.Equalizer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service running the background thread that manages the audio
 */
public class Audio extends Service implements AudioManager.OnAudioFocusChangeListener{
	// Constants
	private static final int SAMPLE_RATE = 8000; // Hertz sampling frequency
	private static final int SAMPLE_RATE_COMP = 44100; // Hertz sampling frequency
	/**
	 * Samples read per pass of runit; at 11025 Hz, 128 samples are about 11.6 ms of audio.
	 */
	private static final short BUFFER_SIZE = 128;

	/**
	 * Action of the local broadcast that announceLevelChanges sends; LEVEL, PHONE_STATE,
	 * TRIGGERSTATE, COUNT and ERROR_CODE are the extra keys it fills.
	 */
	public static final String LEVEL_UPDATE = "com.AlnoRo.AroundSound.Audio.LEVEL_UPDATE";
	public static final String LEVEL = "com.AlnoRo.AroundSound.Audio.LEVEL";
	public static final String PHONE_STATE = "com.AlnoRo.AroundSound.Audio.PHONE_STATE";
	public static final String TRIGGERSTATE = "com.AlnoRo.AroundSound.Audio.TRIGGERSTATE";
	public static final String COUNT = "com.AlnoRo.AroundSound.Audio.COUNT";
	public static final String ERROR_CODE = "com.AlnoRo.AroundSound.Audio.ERROR_CODE";

	/**
	 * Action sent by announceExit after the service shuts itself down from exit or from a
	 * receiver.
	 */
	public static final String EXIT_CODE = "com.AlnoRo.AroundSound.Audio.EXIT_CODE";

	/**
	 * Action sent by the announce methods, with STATUS_CODE 1 for stop, 2 for start, 3 for manual
	 * trigger stop and 4 for manual trigger start.
	 */
	public static final String STATUS_UPDATE = "com.AlnoRo.AroundSound.Audio.STATUS";
	public static final String STATUS_CODE = "com.AlnoRo.AroundSound.Audio.STATUS_CODE";

	/**
	 * Action set on the notification button intents; onStartCommand acts on their extras, not on
	 * this action.
	 */
	public static final String NOTIFICATION_CODE = "com.AlnoRo.AroundSound.Audio.NOTIFICATION_CODE";

	// Event data
	private boolean isPro=false;

	/**
	 * Chooses the path: when true, the native methods do the audio work; when false, runit,
	 * recorder, track and track_voice do it.
	 */
	private boolean useNative = true;

	// Audio Recorder and AudioTrack objects
	private boolean stopped = false;
	/**
	 * Set when a Java trigger window ends and cleared by pauseTimer one second later; level
	 * measuring in runit is skipped while it is set.
	 */
	private boolean pause = false;
	private AudioRecord recorder = null;
	private AudioTrack track = null;
	private AudioTrack track_voice = null;
	/**
	 * Street mode: sound is passed through on every pass with quiet samples replaced, instead of
	 * opening timed trigger windows.
	 */
	private boolean aboveThreshMode=false;
	private boolean aboveThreshPlay=false;

	// Handlers on background looper threads
	private Handler handler;
	/**
	 * Runs on the "announce" HandlerThread, so every broadcast is posted there instead of being
	 * sent from the audio or timer threads.
	 */
	private Handler announceHandler;

	// Timers
	Timer levelTimer = new Timer();
	/**
	 * stop cancels timeoutTimer and levelTimer; a cancelled Timer cannot schedule again, so start
	 * and postStatus create new instances before they use them.
	 */
	Timer timeoutTimer = new Timer();

	// Audio data
	private short[][] buffers  = new short[256][160];
	/**
	 * Allocated with BUFFER_SIZE samples in setup on the Java path only.
	 */
	private short[] buffer;
	/**
	 * On the Java path this is window progress from 0 to 300; in postStatus it goes up by one for
	 * each triggered status.
	 */
	private int count=0; //count number of times buffer is bigger than trigger threshold
	/**
	 * Goes up on every pass of runit; a level broadcast goes out every update_interval passes.
	 */
	private int buffer_index=0;
	private int n_mult=1;
	private int n_mult_safe=8;
	private int minBuffer=0;
	private int bufferMax=0;
	private boolean phoneBusy=false;
	private boolean triggerOn=false;
	private int triggerLevel=90;
	private int triggerLinear=11695;
	private AudioManager mAudioManager=null;
	private boolean muteMusic = false;
	/**
	 * Level reported while triggerOn is set, so the UI shows the level that opened the window
	 * rather than the current one.
	 */
	private int buffer_triggered = 1;
	private boolean resumeMusic=true;
	/**
	 * getMaxCount returns 100 in native mode and this otherwise; setup sets it to 300 to match the
	 * scale of count in runit.
	 */
	private int maxCount=500;
	/**
	 * Number of samples returned by the last recorder.read.
	 */
	private int N=0;

	//Audio ouput data
	int volumeBoost_mB=0;

	/**
	 * eq1 is attached to track and eq2 to track_voice; runit raises their middle bands by
	 * volumeBoost_mB.
	 */
	Equalizer eq1;
	Equalizer eq2;


	/**
	 * Its title appears in the notification, and play_pause sends media keys to its receiver
	 * unless the title is "Default".
	 */
	private App targetMediaApp;

	//Service Binding
	private final IBinder mBinder = new MyBinder();

	//Error codes
	private int error_code=0;

	//Status
	private int update_interval=2;

	//volume booster
	private boolean boost = false;
	private boolean boostMode = false;
	private int callVolume=0;
	/**
	 * Length of a trigger window in milliseconds; setTimeout sets it.
	 */
	private int timeoutMS=5000;
	private int callVolumeMax=0;
	private boolean timeout=false;
	private boolean everThresh=false;
	/**
	 * Time the current window opened; runit turns elapsed time into count.
	 */
	private long startTime = 0;
	private boolean isRunning=false;
	private boolean notifyMode=true;
	private boolean isStarted=false;
	private boolean headphonesExit=false;
	private boolean powerExit = false;
	private boolean isManualTrigger=false;
	/**
	 * Set at the end of every onStartCommand, so only the first command can start listening from
	 * the background-launch extra.
	 */
	private boolean hasStarted=false;

	//threshold
	private int minOverThreshCount=50;

	//phone state listener
	private TelephonyManager mgr;
	/**
	 * Listeners created and registered in setup and removed in onDestroy.
	 */
	private PhoneStateListener phoneStateListener;
	private HeadphoneListener mHeadphoneListener;
	private PowerListener mPowerListener;
	private TaskerListener mTaskerListener;

	//bluetooth status
	private boolean bluetoothMic=false;

	//sampling rates
	private static int[] mSampleRates = new int[] { 11025, 8000, 22050, 44100 };
	/**
	 * Rate at which findAudioRecord got a working recorder; the tracks and update_interval use it.
	 */
	private int sample_rate_actual=SAMPLE_RATE;

	/**
	 * Boost in millibels that runit applies to the equalizer bands; 0 turns the equalizers off.
	 */
	public void setVolumeBoost_mB(int temp){
		volumeBoost_mB=temp;
	}

	/**
	 * Adds one second to the given value, so 0 gives 1000 ms and 4 gives 5000 ms; the 200 ms floor
	 * applies only when the input is -1.
	 */
	public void setTimeout(int timeout){
		timeoutMS=(timeout+1)*1000;
		if(timeoutMS==0){
			timeoutMS=200;
		}
	}

	/**
	 * In Java mode, steps up to the voice-call maximum go to the stream and each extra step adds
	 * 100 mB of equalizer boost; with a maximum of 5, vol 7 gives stream volume 5 and 200 mB of
	 * boost.
	 */
	public void setVolume(int vol){
		if (useNative){
			setVolumeNative(vol);

		}else{

		if(mAudioManager!=null){
			int maxCallVolume=mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			if(vol<=maxCallVolume){
				callVolume=vol;
				volumeBoost_mB=0;
				mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,callVolume,0);
			}else{
				callVolume=maxCallVolume;
				mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,callVolume,0);
				volumeBoost_mB=vol-maxCallVolume;
				volumeBoost_mB=volumeBoost_mB*100;
			}
		}else{
			callVolume=vol;
		}
		}
	}

	public int getMaxVolume(){
		return callVolumeMax;
	}

	/**
	 * Gets the AudioManager itself in case it runs before setupAM; SCO stops only if it is
	 * currently on.
	 */
	public void setBluetoothMic(Boolean temp){
		bluetoothMic=temp;
		if(mAudioManager==null){
			mAudioManager = (AudioManager)getSystemService (Context.AUDIO_SERVICE);
		}
		if(bluetoothMic){
			mAudioManager.startBluetoothSco();
		}else{
			if(mAudioManager.isBluetoothScoOn()){
				mAudioManager.stopBluetoothSco();
			}
		}
	}

	public void setTargetMediaApp(App temp){
		targetMediaApp=temp;
	}

	public void setIsPro(boolean temp){
		isPro=temp;
	}

	/**
	 * Rebuilds the notification at once; false drops foreground state and removes the
	 * notification.
	 */
	public void setNotifyMode(boolean temp){
		notifyMode=temp;
		updateIcon();
	}



	public boolean getTriggerOn(){
		return triggerOn;
	}


	public boolean getIsRunning(){
		return isRunning;
	}
	public boolean getIsStarted(){
		return isStarted;
	}
	public boolean getStopped(){
		return stopped;
	}
	public boolean getEverThresh(){
		return everThresh;
	}
	public void setStopped(boolean stop){
		stopped=stop;
	}
	public void setTriggerOn(boolean temp){
		triggerOn = temp;
	}
	public void setBoostMode(boolean boost){
		boostMode = boost;
	}
	public boolean getBoostMode(){
		return boostMode;
	}
	public boolean getMuteMusic(){
		return muteMusic;
	}
	public void setHeadphonesExit(boolean exit){
		headphonesExit=exit;
	}
	public void setPowerExit(boolean exit){
		powerExit=exit;
	}
	public void setMuteMusic(boolean mute){
		muteMusic = mute;
	}
	/**
	 * In native mode, street uses engine mode 2 and normal listening uses mode 1; in Java mode,
	 * turning street off stops the music track that street mode writes to.
	 */
	public void setStreetMode(boolean street){
		aboveThreshMode=street;
		if(!street){
			if(useNative){
				setMode(1);
			}else{
				if(track.getPlayState()!=AudioTrack.PLAYSTATE_STOPPED){
					track.stop();
				}
			}
		}else{
			if(useNative){
				setMode(2);
			}
		}
	}
	public boolean getStreetMode(){
		return aboveThreshMode;
	}
	public boolean getResumeMusic(){
		return resumeMusic;
	}
	public void setResumeMusic(boolean resume){
		resumeMusic=resume;
	}
	public int getCount(){
		return count;
	}
	public int getBuffer_index(){
		return buffer_index;
	}
	public int getBufferMax(){
		return bufferMax;
	}
	public int getTriggerLevel(){
		return triggerLevel;
	}
	/**
	 * The native engine takes the 0 to 100 level directly; the Java path converts it into a sample
	 * amplitude.
	 */
	public void setTriggerLevel(int trigger){
		triggerLevel=trigger;
		if (useNative){
			setTriggerLevelNative(trigger);
		}else{
			calcTriggerLinear();
		}
	}
	public int getMinOverThreshCount(){
		return minOverThreshCount;
	}
	/**
	 * The native engine gets a tenth of the count, so 50 becomes 5.
	 */
	public void setMinOverThreshCount(int temp){
		minOverThreshCount=temp;
		if(useNative){
			setSensitivityNative(temp/10);
		}
	}
	public int getMaxCount(){
		return (useNative ? 100 : maxCount);
	}
	public void setMaxCount(int temp){
		maxCount=temp;
	}
	/**
	 * Maps the 0 to 100 level to a 16-bit amplitude as 10^(4.515*level/100): level 50 gives about
	 * 181, 90 about 11575 and 100 about 32734.
	 */
	public short calcTriggerLinear(){
		triggerLinear = (short) (Math.pow(10.0, 4.515 * triggerLevel /100.0));
		if(triggerLinear>32766){
			triggerLinear=32766;
		}
		return (short) triggerLinear;
	}
	public short getTriggerLinear(){

		return  (short) triggerLinear;
	}

	/**
	 * Caches the AudioManager and the voice-call maximum that getMaxVolume returns; setup calls
	 * this first because later setup steps use mAudioManager.
	 */
	public void setupAM(){
		mAudioManager = (AudioManager)getSystemService (Context.AUDIO_SERVICE);
		callVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	}

	public void Audio() {

	}






	/**
	 * Builds the ongoing foreground notification with a custom layout whose exit, start/stop and
	 * trigger buttons send intents back to this service; with notifyMode off it only leaves the
	 * foreground.
	 */
	public void updateIcon(){
		if(this.notifyMode){
			// notification
			int icon = R.drawable.status_bar;        // icon from resources
			CharSequence tickerText = "Around Sound";       // ticker-text
			long when = System.currentTimeMillis();
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence contentTitle;


			Context context = getApplicationContext();
			if(isPro){
				contentTitle = "Around Sound Pro";    // message title
			}else{
				contentTitle = "Around Sound";
			}

			CharSequence contentText = "Tap to Re-Launch";

			Intent notificationIntent = new Intent();
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			Context tContext = getApplicationContext();
			ComponentName cn = new ComponentName(tContext,com.alnoro.aroundsound.AroundSoundActivity.class);

			notificationIntent.setComponent(cn);
			PendingIntent contentIntent = PendingIntent.getActivity(tContext, 0, notificationIntent, 0);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

			builder.setAutoCancel(false);
			builder.setTicker(tickerText);
			builder.setContentTitle(contentTitle);
			builder.setContentText(contentText);
			builder.setSmallIcon(icon);
			builder.setContentIntent(contentIntent);
			builder.setOngoing(true);
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
			contentView.setImageViewResource(R.id.image, R.drawable.aroundsoundicon);
			contentView.setTextViewText(R.id.title, "Around Sound");
			contentView.setTextViewText(R.id.text, getString(R.string.TargetApp)+targetMediaApp.getTitle());

			// During a manual trigger, start/stop is gray and trigger is orange; otherwise
			// start/stop is orange while listening, and trigger turns gray while an automatic
			// window is open.
			if(isStarted){
				contentView.setImageViewResource(R.id.button_startstop, R.drawable.ic_play_arrow_orange_36dp);

			}else{
				contentView.setImageViewResource(R.id.button_startstop, R.drawable.ic_play_arrow_black_48dp);
				}


			if(isManualTrigger){
				contentView.setImageViewResource(R.id.button_trigger, R.drawable.ic_ear_orange_36dp);
				contentView.setImageViewResource(R.id.button_startstop, R.drawable.ic_play_arrow_gray_36dp);
			}else{

				contentView.setImageViewResource(R.id.button_trigger, R.drawable.ic_ear_black_36dp);
				if(isStarted){
					contentView.setImageViewResource(R.id.button_startstop, R.drawable.ic_play_arrow_orange_36dp);
		            if(triggerOn){
		            	contentView.setImageViewResource(R.id.button_trigger, R.drawable.ic_ear_gray_36dp);
		            }
				}else{
					contentView.setImageViewResource(R.id.button_startstop, R.drawable.ic_play_arrow_black_48dp);
					}
	            }


			Intent clickIntentExit = new Intent(getApplicationContext(), Audio.class);
			clickIntentExit.setAction(NOTIFICATION_CODE);
			clickIntentExit.putExtra("EXIT", true);
			// The three button intents differ only in their extras, which PendingIntent matching
			// ignores, so each needs its own request code (10000 to 10002) or FLAG_UPDATE_CURRENT
			// would merge them into one.
			PendingIntent clickPendingIntent = PendingIntent.getService(getApplicationContext(), 10000, clickIntentExit, PendingIntent.FLAG_UPDATE_CURRENT);

			Intent clickStartStop = new Intent(getApplicationContext(), Audio.class);
			clickStartStop.setAction(NOTIFICATION_CODE);
			clickStartStop.putExtra("EXIT", false);
			// onStartCommand ignores STARTSTOP 0, so the start/stop button does nothing during a
			// manual trigger.
			if(isManualTrigger){
				clickStartStop.putExtra("STARTSTOP", 0);
			}else{
				clickStartStop.putExtra("STARTSTOP", 1);
			}
			PendingIntent clickStartStopPendingIntent = PendingIntent.getService(getApplicationContext(), 10001, clickStartStop, PendingIntent.FLAG_UPDATE_CURRENT);

			Intent clickTrigger= new Intent(getApplicationContext(), Audio.class);
			clickTrigger.setAction(NOTIFICATION_CODE);
			clickTrigger.putExtra("EXIT", false);
			clickTrigger.putExtra("STARTSTOP", 0);
			// TRIGGER is false while an automatic window is open, and onStartCommand acts only on
			// true, so the trigger button does nothing until the window closes.
			if(triggerOn){
				clickTrigger.putExtra("TRIGGER", false);
			}else{
				clickTrigger.putExtra("TRIGGER", true);
			}
			PendingIntent clickTriggerPendingIntent = PendingIntent.getService(getApplicationContext(), 10002, clickTrigger, PendingIntent.FLAG_UPDATE_CURRENT);

			contentView.setOnClickPendingIntent(R.id.button_exit, clickPendingIntent);
			contentView.setOnClickPendingIntent(R.id.button_startstop, clickStartStopPendingIntent);
			contentView.setOnClickPendingIntent(R.id.button_trigger, clickTriggerPendingIntent);

			// the next two lines initialize the Expanded Notification
			builder.setContent(contentView);
			builder.setNumber(1);
			Notification notification = builder.build();
			// Clears any earlier notification with id 1 before it is posted again under the same
			// id as the foreground notification.
			mNotificationManager.cancel(1);
			notification.flags=Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			startForeground(1, notification);

		}else{
			stopForeground(true);
		}
	}

	/**
	 * Reads the selected profile number, loads that profile and applies each value through its
	 * setter so the native engine or Java state is updated too. setTargetMediaApp must run before
	 * setNotifyMode, because building the notification reads targetMediaApp's title.
	 */
	private void loadPreferences(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int profileNum=prefs.getInt("profileNum", 0);
		ASProfile profile = new ASProfile(profileNum);
		profile.load(getApplicationContext());
		setStreetMode(profile.getStreetMode());
		setMuteMusic(profile.getMuteMusic());
		setResumeMusic(profile.getResume());
		setTargetMediaApp(profile.getTargetMediaApp());
		headphonesExit=profile.getHeadphonesExit();
		powerExit=profile.getPowerExit();
		setMinOverThreshCount(profile.getMinOverThreshCount());
		setBluetoothMic(profile.getBluetoothMic());
		setTimeout(profile.getTimeout_duration());
		setVolume(profile.getTimeout_volume());
		setNotifyMode(profile.getNotify());
		setTriggerLevel(profile.getTrigger());

	}

	/**
	 * Tries each rate in mSampleRates order (11025, 8000, 22050, 44100), mono before stereo, and
	 * returns the first recorder that initializes, or null if none does. Exceptions are logged and
	 * the next combination is tried. Before API 11 the MIC source is used, because
	 * VOICE_COMMUNICATION was added in API level 11.
	 */
	private AudioRecord findAudioRecord() {
	    for (int rate : mSampleRates) {
	        for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
		            try {
		                Log.d("Find Recorder", "Attempting rate " + rate + "Hz, bits: 2, channel: "
		                        + channelConfig);

		                int buffer_size = AudioRecord.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		                // Written on every attempt, so after a success it holds the size the
		                // returned recorder used; setup sizes both tracks from it.
		                minBuffer=buffer_size;
		                AudioRecord recorder = null;
		                if (buffer_size != AudioRecord.ERROR_BAD_VALUE) {
		                	if(Build.VERSION.SDK_INT< 11){
		                		recorder = new AudioRecord(AudioSource.MIC, rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
		                	}else{
		                        recorder = new AudioRecord(AudioSource.VOICE_COMMUNICATION, rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
		                	}

		                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED){
		                    	sample_rate_actual=rate;
		                        Log.d("Find Recorder", "rate " + Integer.toString(recorder.getSampleRate()));
		    	                return recorder;
		                    }
		                }
		            } catch (Exception e) {
		                Log.e("Find Recorder", rate + "Exception, keep trying.",e);
		            }
	        }
	    }
	    return null;
	}

	/**
	 * Prepares the service once, guarded by isRunning in onCreate. The announce thread and the
	 * receivers are set up before loadPreferences, and setMode(0) runs after it, so the native
	 * engine stays idle until start whatever street mode the profile set.
	 */
	public void setup() {
		setupAM();
	if (!useNative){
		recorder=findAudioRecord();

			if(recorder==null){
				error_code=10;


				announceLevelChanges();
			}
	}

		//looper thread that posts the status broadcasts
		HandlerThread t2 = new HandlerThread("announce");
	    t2.start();
	    // getLooper waits for the thread, so announceHandler is ready before the first start command.
	    announceHandler = new Handler(t2.getLooper()); //handler for status broadcasts

		// A ringing or off-hook call stops listening and sets phoneBusy, which makes runit skip
		// its recorder work until the call goes idle.
		mgr = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
		// create phone state listener object
		phoneStateListener = new PhoneStateListener(){
		   public void onCallStateChanged(int state, String incomingNumber){
		      if(state==TelephonyManager.CALL_STATE_RINGING){
		        phoneBusy=true;
	        	stop();
		        announceLevelChanges();
		      }else if (state==TelephonyManager.CALL_STATE_IDLE){
		        phoneBusy=false;
		      }else if (state==TelephonyManager.CALL_STATE_OFFHOOK){
			        phoneBusy=true;
		        stop();
		        announceLevelChanges();
			      }
		      super.onCallStateChanged(state, incomingNumber);
		   }};

		// create headphone listener object
		mHeadphoneListener=new HeadphoneListener();
		// Headset unplug and power loss can close the service, depending on headphonesExit and
		// powerExit.
		registerReceiver(mHeadphoneListener, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

		mPowerListener=new PowerListener();
		registerReceiver(mPowerListener, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

		mTaskerListener=new TaskerListener();
		// Bundles on this action can switch profile, start or stop; see TaskerListener.
		registerReceiver(mTaskerListener, new IntentFilter("com.AlnoRo.AroundSound.action.TASKER_BUNDLE"));


		// set up trigger
		calcTriggerLinear();

		// start phone listener
		if (mgr != null)

		{
		   mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		// The profile's setters run here, after setupAM, so mAudioManager is set when setVolume
		// and setBluetoothMic use it.
		loadPreferences();
		if(useNative){
			setMode(0);
		}else{
			try{
	        // create audiotrack objects for playback

			track = new AudioTrack(AudioManager.STREAM_MUSIC,
	        						sample_rate_actual, AudioFormat.CHANNEL_OUT_MONO,
	        						AudioFormat.ENCODING_PCM_16BIT, minBuffer*n_mult_safe*2,
	        						AudioTrack.MODE_STREAM);



			// The voice-call stream carries trigger-window playback at the volume set by
			// setVolume; track on the music stream carries street mode output.
			track_voice = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
					sample_rate_actual, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minBuffer*8,
					AudioTrack.MODE_STREAM);
		}catch (Throwable y){
			Log.w("Audio", "Error initiating audio track", y);
			error_code=20;


			announceLevelChanges();
		}
			// check of track initiated correctly
	    	if(track_voice.getState()!=AudioTrack.STATE_INITIALIZED){
	    		Log.d("Audio","Error initiating audio voice track");
	    		error_code=201;

				announceLevelChanges();
	    	}
	    	if(track.getState()!=AudioTrack.STATE_INITIALIZED){
	    		Log.d("Audio","Error initiating audio track");
	    		error_code=201;

				announceLevelChanges();
	    	}
	    	// Sends a level broadcast every rate/4000 passes: 11025 and 8000 give 2, 22050 gives 5
	    	// and 44100 gives 11.
	    	update_interval=sample_rate_actual/4000;
	        // Matches the 0 to 300 scale that runit gives count during a window.
	        maxCount=300;

			buffer = new short[BUFFER_SIZE];
			}


		//high priority looper thread that runs the audio loop
		Thread t =  new Thread() {
	         public Object sync = new Object();
	         public void run() {
	              Log.d("thread", "Creating handler ...");
	              Looper.prepare(); //Creating a looper since this was ahndler created in a non-GUI thread and needs a looper in order to create

	              // Created on the audio thread so that runnables posted to it run there;
	              // Looper.loop blocks until onDestroy quits this looper.
	              handler = new Handler(); //handler for the audio loop and delayed tasks

	              Looper.loop();
	              Log.d("thread", "Looper thread ends");

	         }
	    };
	    t.start();
	    // The priority is raised after the thread has started.
	    t.setPriority(Thread.MAX_PRIORITY);

		// Stops onCreate from running setup a second time.
		isRunning=true;
	}


	/**
	 * In native mode this refreshes the output settings, switches the engine to mode 3, starts the
	 * engine if it is idle, and mutes music or takes focus unless street mode is on. In Java mode
	 * only the flag and the icon change.
	 */
	public void startManualTrigger(){
		isManualTrigger=true;
		if(useNative){
			int[] audioparams=getAudioParameters();
			setEngineParameters(audioparams[0], audioparams[1]);
			setMode(3);
			if(!isStarted){
				startStop(true);
			}
			if(aboveThreshMode==false){
				if(muteMusic){
				muteNow();
				}else{
					takeAudioFocus();
				}
			}
		}
		if(notifyMode){
			updateIcon();
		}
	}

	/**
	 * If listening, trigger state is reset and the engine goes back to street mode 2, or a
	 * timeoutTimerTask after 10 ms moves it to mode 1 and clears the window 800 ms later. If not
	 * listening, the engine is stopped and muted music is resumed.
	 */
	public void stopManualTrigger(){
		isManualTrigger=false;
		if(isStarted){
			count=0;
			triggerOn=false;
			timeout=false;
			if(aboveThreshMode==true){
				setMode(2);
			}else{
				Timer timer1 = new Timer();
				timer1.schedule(new timeoutTimerTask(),10);
			}
		}else{
			stop();
			if(muteMusic && resumeMusic){
			resumeMusic();


			}
		}
		releaseFocus();
		if(notifyMode){
			updateIcon();
		}
	}

	public boolean getIsManualTrigger(){
		return isManualTrigger;
	}

	/**
	 * Starts listening: configures and starts the native engine with a level timer,
	 * or posts the Java audio loop to the audio thread.
	 */
	public void start() {
		// Set before updateIcon so the notification shows the listening state.
		isStarted=true;

		if(useNative){
			// The output settings are read again on every start, because the headset cap in
			// getAudioParameters depends on the current route.
			int[] audioparams=getAudioParameters();
			setEngineParameters(audioparams[0], audioparams[1]);
			if(aboveThreshMode){
				setMode(2);
			}else{
				setMode(1);
			}
			startStop(true);
			levelTimer= new Timer();
			// The first tick comes after 2 s, then one every 33 ms (about 30 a second), each
			// calling sendLevel.
			levelTimer.scheduleAtFixedRate(new levelTimerTask(), 2000, 33);
		}else{
		handler.post(new Runnable() {
		       public void run() {

	        	  Log.d("run","hit run");

	        	 // Cleared on the audio thread right before the loop, so a stop that ran earlier
	        	 // does not end the new loop.
	        	 stopped = false;
	        	  runit();

		       }
		});
		}
		if(notifyMode){
			updateIcon();
		}
	}
	/**
	 * Java audio loop that runs on the audio thread until stopped is set. Each pass reapplies the
	 * boost if it changed, reads a buffer, then measures it or continues an open window, and in
	 * street mode plays it. On exit it stops the recorder and tracks, then resets and announces
	 * state.
	 */
	public void runit(){
		mAudioManager.setMicrophoneMute(false);



		// Priority 0 equalizers on each track's session provide the volume boost beyond the stream
		// maximum.
		eq1 = new Equalizer(0, track.getAudioSessionId()); //create equalizer and set for audiotrack
		eq2 = new Equalizer(0, track_voice.getAudioSessionId());
		short bands = eq1.getNumberOfBands(); //get number of available equalizer bands
		final short minEQLevel=eq1.getBandLevelRange()[0];
		final short maxEQLevel=eq1.getBandLevelRange()[1];

		if(volumeBoost_mB !=0){
			// Only bands 1 to bands-2 are raised, so with 5 bands, bands 1, 2 and 3 are boosted;
			// the boost is clamped to the device's maximum band level.
			for(short i=1; i<bands-1; i++) //skip the lowest and highest bands
			{
				if(volumeBoost_mB <=maxEQLevel){
					eq1.setBandLevel( i,(short)volumeBoost_mB);
					eq2.setBandLevel( i,(short)volumeBoost_mB);
				}else{
					eq1.setBandLevel( i,maxEQLevel);
					eq2.setBandLevel( i,maxEQLevel);
				}
		      }
			eq1.setEnabled(true);
			eq2.setEnabled(true);
		}else{
			eq1.setEnabled(false);
			eq2.setEnabled(false);
		}
		while (!stopped) {

			if(volumeBoost_mB !=0){
				// Only band 1 is compared, to detect a changed boost without rewriting every band
				// on each pass.
				if(eq1.getBandLevel((short) 1)!= (short)volumeBoost_mB){
					for(short i=1; i<bands-1; i++) //skip the lowest and highest bands
					{
						if(volumeBoost_mB <=maxEQLevel){
							eq1.setBandLevel( i,(short)volumeBoost_mB);
							eq2.setBandLevel( i,(short)volumeBoost_mB);
						}else{
							eq1.setBandLevel( i,maxEQLevel);
							eq2.setBandLevel( i,maxEQLevel);
						}
				      }
				eq1.setEnabled(true);
				eq2.setEnabled(true);
			}
			}else{
				eq1.setEnabled(false);
				eq2.setEnabled(false);
		}
					// Zeroing first leaves silence after the samples when a read returns fewer
					// than 128.
					Arrays.fill(buffer, (short) 0);
					buffer_index++;
					if (!phoneBusy) {
						// start listening for mic noise
						try{
						// The recorder is started lazily, so it starts again on the next pass
						// after a window end stops it.
						if(recorder.getRecordingState()!=AudioRecord.RECORDSTATE_RECORDING){
							recorder.startRecording();
						}
						}catch (Throwable y){
							Log.w("Audio", "Error starting recorder", y);
							error_code=15;


							announceLevelChanges();
							stopped=true;
						}

						// This read blocks until samples arrive, which paces the loop to the
						// sample rate.
						N = recorder.read(buffer, 0, buffer.length);

						//measure levels while not triggered and not paused
						if ((!triggerOn) && (pause==false)) {

							// Level starts at 1, and each new peak is stored as magnitude minus
							// one, so a sample of -2000 gives 1999.
							bufferMax = 1;
							int overThreshCount=0;
							for (int m = 0; m < buffer.length; m++) {

								double tempVal=Math.abs(buffer[m]);
								if(tempVal>triggerLinear){
									overThreshCount++;

								}

								if (tempVal > bufferMax) {
									bufferMax = (short) tempVal-1;

								}

								//in street mode, silence samples below the trigger level
								if (aboveThreshMode && tempVal<triggerLinear) {

									buffer[m]=1;
								}
							}
						if(buffer_index%update_interval==0){
						announceLevelChanges();
						}
						// More than minOverThreshCount of the 128 samples must be above the level;
						// with the default 50, at least 51 loud samples open a window.
						if ((aboveThreshMode==false)&&(overThreshCount>minOverThreshCount)) { // if mic noise is over trigger level and in "on" mode
								announceLevelChanges();
								buffer_triggered = bufferMax; // pass current noise level to main thread

								triggerOn = true;


								// if mute on and music is playing, play_pause to stop playback
								if(muteMusic){
								muteNow();
								}else{
									takeAudioFocus();
								}
								track_voice.play();


								// The buffer that caused the trigger is played first, so the start
								// of the sound is heard.
								track_voice.write(buffer,0,buffer.length);
								timeout=true;
								Timer timer1 = new Timer();
								// When this task runs after timeoutMS, it clears timeout 800 ms
								// later on the audio handler, which ends the window on the next
								// pass.
								timer1.schedule(new timeoutTimerTask(), timeoutMS);
								startTime=System.currentTimeMillis();
								count++;
						}

					} else if (triggerOn &&(aboveThreshMode==false)) { //while triggered
						// The timeoutTimerTask's delayed runnable clears timeout. The first pass
						// after that ends the trigger: the voice track and recorder stop,
						// measuring pauses, and music resumes.
						if(!timeout){
						count = 0;
						track_voice.stop();
						recorder.stop();
                        pause = true;
                        Timer timer1 = new Timer();
                        // Measuring stays off for one second after a window ends, until pauseTimer
                        // clears pause.
                        timer1.schedule(new pauseTimer(),1000);
						if(muteMusic){
						}
						if(resumeMusic){
                        resumeMusic();
						}
	                    triggerOn = false;

                        announceLevelChanges();
						}else{
							track_voice.write(buffer,0,buffer.length);
				        	// Progress through the window scaled to 300; 2500 ms into a 5000 ms
				        	// window gives 150.
				        	count=(int)((System.currentTimeMillis()-startTime)*300/timeoutMS);
							announceLevelChanges();
						}
					}

					// In street mode every pass sends the buffer, with quiet samples already
					// replaced, to the music track, and marks that sound has been passed through.
					if(aboveThreshMode){
					pause=false;
					everThresh=true;

					track.play();
					track.write(buffer, 0, buffer.length);
					}
					Arrays.fill(buffer, (short)0);
				}

		}
		// The nested try/finally stops the tracks even if stopping the recorder throws, and the
		// last finally always resets level, trigger and count and then announces them.
		try{
		try{
			if(recorder.getState()==AudioRecord.STATE_INITIALIZED){
				if(recorder.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING){
				recorder.stop();
				}
			}

		} catch (Throwable x) {
			Log.w("Audio", "Error reading voice audio", x);
			error_code=12;


			announceLevelChanges();
		}
		}finally{
		try{

			if(track.getPlayState()!=AudioTrack.PLAYSTATE_STOPPED){
				track.stop();
							}
			if(track_voice.getPlayState()!=AudioTrack.PLAYSTATE_STOPPED){
				track_voice.stop();
			}

		} catch (Throwable x) {
			Log.w("Audio", "Error reading voice audio", x);
			error_code=21;
			announceLevelChanges();
		} finally{
			bufferMax = 0;
			triggerOn = false;

			count = 0;
			announceLevelChanges();

		}}

	}


	/**
	 * Toggles playback only while music is playing, so a paused player is not started.
	 */
	private void muteNow(){
			if(mAudioManager.isMusicActive()){
				play_pause();
			}
	}
	/**
	 * Asks for transient focus that lets other audio duck; releaseFocus gives it back.
	 */
	private void takeAudioFocus(){
		mAudioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK );
	}
	/**
	 * Sends a media play/pause key press as a down and an up event with the same time, as ordered
	 * broadcasts, aimed at targetMediaApp's receiver unless its title is "Default".
	 */
	private void play_pause(){
		long eventtime = SystemClock.uptimeMillis();

		Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
		KeyEvent downEvent = new KeyEvent(eventtime, eventtime,
		        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
		downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);

		Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
		KeyEvent upEvent = new KeyEvent(eventtime, eventtime,
		        KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
		upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
		if(!targetMediaApp.getTitle().equalsIgnoreCase("Default")){
				downIntent.setComponent(new ComponentName(targetMediaApp.getPackageName(), targetMediaApp.getReceiverName()));
				upIntent.setComponent(new ComponentName(targetMediaApp.getPackageName(), targetMediaApp.getReceiverName()));
		}
		sendOrderedBroadcast(downIntent,null);
        sendOrderedBroadcast(upIntent, null);
  }

  /**
   * Toggles only when no music is playing and the audio mode is normal, so the key resumes
   * playback rather than pausing it, and does nothing during a call.
   */
  private void resumeMusic(){
		if(!mAudioManager.isMusicActive()){

			if(mAudioManager.getMode()==AudioManager.MODE_NORMAL){
				play_pause();
			}

		}

}

	private void releaseFocus(){
		mAudioManager.abandonAudioFocus(this);
	}
  	public void musicVolumeUp(){
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
	}
  	public void musicVolumeDown(){
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
	}
	/**
	 * Native mode puts the engine in mode 0, stops it, cancels the level ticks and clears the
	 * trigger state. Java mode sets stopped, which ends runit after its current pass. Focus is
	 * released and the icon refreshed in both modes.
	 */
	public void stop() {
		Log.d("stop","hit stop");
		isStarted=false;
		timeoutTimer.cancel();
		timeoutTimer.purge();
		if(useNative){
			setMode(0);
			startStop(false);
			levelTimer.cancel();
			levelTimer.purge();
			count = 0;
			triggerOn = false;
			timeout=false;

		}else{

			if(boost){
				musicVolumeDown();
				musicVolumeDown();
			}

		stopped = true;
		count = 0;
		triggerOn = false;
		everThresh=false;
		}
		releaseFocus();
		if(notifyMode){
			updateIcon();
		}

	}

	/**
	 * Stop the background thread whan the service stops.
	 */
	@Override
	public void onDestroy() {
		// Set first so a running runit leaves its loop. The exit paths call this method directly
		// before stopSelf, so it can run twice; the null checks and nulling make the second run
		// skip releasing and unregistering.
		stopped = true;
		if(recorder!=null){
			recorder.release();
			recorder=null;
		}
		if(track!=null){
			track.release();
			track=null;
		}
		if(track_voice!=null){
			track_voice.release();
			track_voice=null;
		}
		if(mPowerListener !=null && mHeadphoneListener!=null){
			unregisterReceiver(mPowerListener);
			unregisterReceiver(mHeadphoneListener);
			unregisterReceiver(mTaskerListener);
			mPowerListener=null;
			mHeadphoneListener=null;
			mTaskerListener=null;
		}
		if(mgr != null && phoneStateListener != null){
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		// The audio thread's looper ends here. The announce thread's ends once the main thread is
		// done with the current call, so an exit announced right after this call still goes out.
		if(handler!=null){
			handler.getLooper().quitSafely();
		}
		new Handler(getMainLooper()).post(new Runnable(){
			public void run(){
				announceHandler.getLooper().quitSafely();
			}
		});

	}


	/**
	 * Stores the magnitude and trigger flag, then announces them. An automatic trigger outside
	 * street and manual modes opens a window only when none is open: it updates the icon, mutes or
	 * takes focus, and schedules timeoutTimerTask after timeoutMS. Later triggered calls only bump
	 * count. Because timeout clears 800 ms after the task runs, with 5000 ms a new window can open
	 * about 5.8 s after the first.
	 */
	public void postStatus(int mag, boolean triggered){
		bufferMax=mag;
		triggerOn=triggered;
		if(triggerOn && (aboveThreshMode==false) && (isManualTrigger==false)){
			buffer_triggered = bufferMax; // pass current noise level to main thread

			if(!timeout){

				if(notifyMode){
					updateIcon();
				}


			if(muteMusic){
			muteNow();
			}else{
				takeAudioFocus();
			}


			timeout=true;
			// The old timer is cancelled and replaced, because a cancelled Timer cannot take new
			// tasks.
			timeoutTimer.cancel();
			timeoutTimer.purge();
			timeoutTimer = new Timer();
			timeoutTimer.schedule(new timeoutTimerTask(), timeoutMS);
			startTime=System.currentTimeMillis();
			}
			count++;
		}
		announceLevelChanges();
	}
	/**
	 * Lets a bound client in the same process call this service's methods directly.
	 */
	public class MyBinder extends Binder {
		public Audio getService() {

			return Audio.this;
		}
	}




	//
	//Timer and TimerTasks to delay
	//


	private class levelTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Runs on the levelTimer thread about every 33 ms while listening in native mode.
			sendLevel();
		}
	}



	/**
	 * Starts the native engine again 100 ms after music is resumed at the end of a window.
	 */
	private class audioEngineDelay extends TimerTask
	{
		@Override
		public void run()
		{
			if(useNative){

				startStop(true);
			}

		}
	}

	/**
	 * Runs when a trigger window ends.
	 */
	private class timeoutTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			// In native mode the engine goes back to mode 1; if music is being muted and resumed,
			// the engine is stopped here and audioEngineDelay starts it again.
			if(useNative){
				setMode(1);
				if((muteMusic)&&(resumeMusic)){
				startStop(false);
				}
			}
			// After 800 ms on the audio thread, the window state is cleared: focus is released if
			// music was not muted, otherwise music is resumed; then triggerOn, count and the icon
			// are reset.
			handler.postDelayed(new Runnable(){
				public void run() {
			             timeout=false;
						if(!muteMusic){
						releaseFocus();
						}else{
							if(resumeMusic){
								resumeMusic();

							Timer tt = new Timer();
							tt.schedule(new audioEngineDelay(),100);
							}

						}
						triggerOn = false;
						count=0;
						if(notifyMode){
							updateIcon();
						}
			         }
			}, 800);

		}
	}

	private class pauseTimer extends TimerTask
	{
		@Override
		public void run()
		{
	           // Lets runit measure levels again one second after a window ends.
	           pause=false;

		}
	}


	/**
	 * Fields are read when the runnable runs on the announce thread, not when this is called, so a
	 * broadcast can carry newer values. While triggered, the level sent is buffer_triggered
	 * instead of bufferMax.
	 */
	private void announceLevelChanges() {
		final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

		/* Post the UI updating code to our Handler */
		announceHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(LEVEL_UPDATE);

		        if(triggerOn){
		            intent.putExtra(LEVEL, buffer_triggered);

		          }else{
		        	intent.putExtra(LEVEL, bufferMax);

		          }
		          intent.putExtra(PHONE_STATE, phoneBusy);
		          intent.putExtra(TRIGGERSTATE, triggerOn);
		          intent.putExtra(COUNT, count);
		          intent.putExtra(ERROR_CODE, error_code);
		          lbm.sendBroadcast(intent);

			}
		});


	}

	private void launchUI(){
		Intent intentUI= new Intent(getBaseContext(),AroundSoundActivity.class);
		// A new-task flag is required to start an activity from a service context.
		intentUI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intentUI);
	}

	/**
	 * Sends the exit action with no extras.
	 */
	private void announceExit() {
		final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

		/* Post the UI updating code to our Handler */
		announceHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(EXIT_CODE);

				lbm.sendBroadcast(intent);

			}
		});


	}

	/**
	 * Sends status code 1 after a stop that came from a notification button or a plugin bundle.
	 */
	private void announceStop() {
		final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

		/* Post the UI updating code to our Handler */
		announceHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(STATUS_UPDATE);

				intent.putExtra(STATUS_CODE, 1);

				lbm.sendBroadcast(intent);

			}
		});


	}

	/**
	 * Sends status code 2 after a start that came from a notification button or a plugin bundle.
	 */
	private void announceStart() {
		final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

		/* Post the UI updating code to our Handler */
		announceHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(STATUS_UPDATE);

				intent.putExtra(STATUS_CODE, 2);

				lbm.sendBroadcast(intent);

			}
		});


	}

	/**
	 * Sends status code 3 after a manual trigger ends from the notification.
	 */
	private void announceManualTriggerStop() {
		final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

		/* Post the UI updating code to our Handler */
		announceHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(STATUS_UPDATE);

				intent.putExtra(STATUS_CODE, 3);

				lbm.sendBroadcast(intent);

			}
		});


	}

	/**
	 * Sends status code 4 after a manual trigger starts from the notification.
	 */
	private void announceManualTriggerStart() {
		final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

		/* Post the UI updating code to our Handler */
		announceHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(STATUS_UPDATE);

				intent.putExtra(STATUS_CODE, 4);

				lbm.sendBroadcast(intent);

			}
		});


	}

	private void exit(){
		// stop() runs before onDestroy. announceExit posts to the announce thread, whose looper
		// onDestroy quits only after this call, so the exit broadcast still goes out after stopSelf.
		stop();
		onDestroy();
		stopForeground(true);
		stopSelf();
		announceExit();

	}
    /**
     * When power is disconnected and powerExit is set, runs the same shutdown sequence as exit.
     */
    public class PowerListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intet) {
        	//first call to this receiver by system returns info about most recent change and is always true
        	//this prevents false exit when this is registered in the on create method
            if(!isInitialStickyBroadcast()){
                if(powerExit){
	                stop();
	    			onDestroy();
	    			stopForeground(true);
	    			stopSelf();
	    			announceExit();
                }
            }

        }

    }

    /**
     * Receives the plug-in's bundle that FireReceiver re-sends: change profile, start or stop.
     */
    public class TaskerListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The profile change is written to the default preferences before loadPreferences
            // reloads them. Start and stop are checked against isStarted, so a repeated request
            // does nothing.
            Bundle b = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            if(b.getBoolean("AROUND_SOUND_CHANGE_PROFILE", false)){
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Audio.this);
                prefs.edit().putInt("profileNum", b.getInt("AROUND_SOUND_PROFILE_NUM", 0)).apply();
                loadPreferences();
            }
            if(b.getBoolean("AROUND_SOUND_START", false) && !isStarted){
                start();
                announceStart();
            }
            if(b.getBoolean("AROUND_SOUND_STOP", false) && isStarted){
                stop();
                announceStop();
            }
        }

    }

    /**
     * On a headset unplug, state 0 of the plug broadcast, it runs the same shutdown as exit when
     * headphonesExit is set.
     */
    public class HeadphoneListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intet) {
        	//first call to this receiver by system returns info about most recent change and is always true
        	//this prevents false exit when this is registered in the on create method
            if(!isInitialStickyBroadcast()){

            	if(intet.hasExtra("state")){
            	 if(intet.getIntExtra("state",0)==0){
		                if(headphonesExit){
			                stop();
				    		onDestroy();
				    		stopForeground(true);
				    		stopSelf();
				    		announceExit();
		                }
                 }
                }else if(intet.getIntExtra("state",0)==1){

                }

            }

        }

    }
    @Override
	public IBinder onBind(Intent arg0) {
		// Returns the same binder for every client.
		return mBinder;
	}
	@Override
	public void onCreate() {
		// The native engine is created with the output settings before setup, because setup and
		// loadPreferences call native methods.
		int[] audioparams=getAudioParameters();
		/* Pass the device's output sample rate and buffer size to the native sound engine. */
		System.loadLibrary("NativeAudioEngine");
		NativeAudioEngine(audioparams[0], audioparams[1]);
		// build flavor check
		if("Free".equals("Pro")){
			isPro=true;
		}
		// isRunning stays true after setup, so setup runs only once for each service instance.
		if(!isRunning){
			setup();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts the sticky service, so extras are read
		// only when it is present.
		super.onStartCommand(intent, flags, startId);

		if (intent != null) {
			// Exit is handled first and returns NOT_STICKY, so the system does not restart the
			// service after it stops itself.
			if (intent.getBooleanExtra("EXIT", false)) {
				exit();
				return START_NOT_STICKY;
			}

			if (intent.getIntExtra("STARTSTOP", 0) != 0) {
				// Values 1 and 2 both switch listening on or off; 0 is ignored.
				switch (intent.getIntExtra("STARTSTOP", 0)) {
					case 1:
						if (isStarted) {
							stop();
							announceStop();
						} else {
							start();
							announceStart();
						}
						break;
					case 2:
						if (isStarted) {
							stop();
							announceStop();
						} else {
							start();
							announceStart();
						}
						break;
				}
			}

			// Only true switches the manual trigger; false and a missing extra do nothing.
			if (intent.getBooleanExtra("TRIGGER", false)) {
				if (isManualTrigger) {
					stopManualTrigger();
					announceManualTriggerStop();
				} else {
					startManualTrigger();
					announceManualTriggerStart();
				}
			}

			if (intent.getBooleanExtra("com.AlnoRo.AroundSound.launchBackground", false)) {
				notifyMode = true;
                // Only the first command ever received starts listening and shows a toast, posted
                // to the main looper; later ones open the UI, even when the first command came
                // from a notification button.
                if (!hasStarted) {
                    start();
                    Handler UIHandler=new Handler(Looper.getMainLooper());
                    UIHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            CharSequence text = "Around Sound Started";
                            int duration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(getApplicationContext(), text, duration);
                            toast.show();
                        }
                    });
                }else{
                    launchUI();
                }
            }
	      }

			hasStarted=true;
			return START_STICKY;
		}
		public void onAudioFocusChange(int focusChange)
	    {
	      switch (focusChange)
	      {
	        case AudioManager.AUDIOFOCUS_GAIN:
	          break;
	        case AudioManager.AUDIOFOCUS_LOSS:
	          break;
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	          break;
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	          break;
	      }
	    }


		/**
		 * On API 17 and later, the device's output sample rate and frames per buffer are read;
		 * when either is unavailable, 44100 and 512 are used. With a wired headset, a reported
		 * buffer above 512 is lowered, so 960 becomes 512 while 256 stays.
		 */
		private int[] getAudioParameters(){
			int[] params = new int[2];
			String samplerateString = null;
			String buffersizeString = null;
			if (android.os.Build.VERSION.SDK_INT>=17){
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				samplerateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
				buffersizeString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
				// With a wired headset, a reported output buffer is capped at 512 frames. Other
				// outputs keep the reported size.
				if (audioManager.isWiredHeadsetOn()) {
					if(buffersizeString!=null && Integer.parseInt(buffersizeString)>512){
						buffersizeString="512";
					}
				} else if (audioManager.isBluetoothA2dpOn()) {} else if (audioManager.isSpeakerphoneOn()) {
				}
			}

			if (samplerateString == null) samplerateString = "44100";
			if (buffersizeString == null) buffersizeString = "512";
				params[0] = Integer.parseInt(samplerateString);
				params[1] = Integer.parseInt(buffersizeString);
				return params;
		}

		/**
		 * Implemented in the NativeAudioEngine library loaded in onCreate. This class uses setMode
		 * 0 when stopping, 1 for normal listening, 2 for street mode and 3 for a manual trigger.
		 */
		private native void NativeAudioEngine(int sampleRate, int bufferSize);
		private native void setEngineParameters(int sampleRate, int bufferSize);
		private native void setMode(int mode);
		private native void setTriggerLevelNative(int trigger);
		private native void setVolumeNative(int volume);
		private native void setSensitivityNative(int sens);
		private native void startStop(boolean run);
		private native void sendLevel();


}
