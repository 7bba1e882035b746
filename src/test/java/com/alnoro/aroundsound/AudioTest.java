/*
 * Exercises the Audio service end to end. Host writes samples into the microphone file, commands
 * go through startService and Host.deliver, and results are read back from the speaker file, the
 * recorded local broadcasts, media-button broadcasts and shadowed system services. Settings come
 * either from an ASProfile saved before the service is created or from setters on the bound
 * service. Each test ends with Host.end, so no device thread or timer carries over into the next
 * test.
 */
package com.alnoro.aroundsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.app.Notification;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

	/**
	 * Initialised per test instance, after the runner has created that test's application.
	 */
	private final AudioManager audioManager = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);

	@After
	public void end() {
		Host.end();
	}

	/**
	 * Loads first so the settings a test leaves alone keep their stored values. The caller must
	 * save before the service is created, because creation is when the profile is read.
	 */
	private ASProfile profile(int index) {
		ASProfile p = new ASProfile(index);
		p.load(Host.app());
		return p;
	}

	/**
	 * A STARTSTOP extra of 1 toggles listening: the first call starts it and the next one stops
	 * it.
	 */
	private Audio startStop() {
		return Host.command(new Intent().putExtra("STARTSTOP", 1));
	}

	/**
	 * Keeps only media-button broadcasts. The loud-sound test expects two of them after pausing
	 * and four once music has been resumed.
	 */
	private List<Intent> mediaKeys() {
		return shadowOf(Host.app()).getBroadcastIntents().stream()
				.filter(b -> Intent.ACTION_MEDIA_BUTTON.equals(b.getAction())).collect(Collectors.toList());
	}

	/**
	 * Null-safe, so that before any level broadcast the trigger state reads as false.
	 */
	private static boolean triggered(Intent level) {
		return level != null && level.getBooleanExtra(Audio.TRIGGERSTATE, false);
	}

	@Test
	public void quietSoundIsReportedAndNeverTriggers() throws Exception {
		// A ±20 tone is reported as level 20 and stays below the trigger. The speaker file still
		// grows, but it never holds ±20, because untriggered sound is not passed through.
		Host.mic(Host.tone(44100 * 4, 20));
		Audio audio = startStop();
		assertTrue(audio.getIsStarted());
		// Status 2 announces that listening has started, and status 1 announces the stop checked
		// below.
		Host.waitFor("start announced", () -> Host.lastStatus() == 2);
		Host.waitFor("level of the microphone", () -> Host.lastLevel() != null
				&& Host.lastLevel().getIntExtra(Audio.LEVEL, 0) == 20);

		assertFalse(triggered(Host.lastLevel()));
		assertTrue(Host.speaker().length > 0);
		assertFalse(Host.speakerHas(20) || Host.speakerHas(-20));

		startStop();
		assertFalse(audio.getIsStarted());
		Host.waitFor("stop announced", () -> Host.lastStatus() == 1);
	}

	@Test
	public void loudSoundPausesTheTargetAppPlaysTheSoundAndResumesAfterTheTimeout() throws Exception {
		// With mute music on, a trigger pauses the target app with a media key instead of taking
		// audio focus. A timeout of 0 lets the resume follow as soon as the sound has gone.
		ASProfile p = profile(0);
		p.setMuteMusic(true);
		p.setTimeout_duration(0);
		App player = new App();
		player.setTitle("Player");
		player.setPackageName("com.example.player");
		player.setReceiverName("com.example.player.MediaReceiver");
		p.setTargetMediaApp(player);
		p.save(Host.app());
		// Music reported as active is the state in which the trigger sends play/pause to the
		// target's receiver.
		shadowOf(audioManager).setIsMusicActive(true);
		// A single burst of 4096 samples at ±5000 is enough to trigger at the stored trigger
		// level.
		Host.mic(Host.tone(4096, 5000));

		Audio audio = startStop();
		Host.waitFor("trigger reported", () -> triggered(Host.lastLevel()));
		assertTrue(Host.speakerHas(5000) && Host.speakerHas(-5000));
		Host.waitFor("play/pause sent", () -> mediaKeys().size() == 2);
		for (Intent key : mediaKeys()) {
			assertEquals(new ComponentName("com.example.player", "com.example.player.MediaReceiver"), key.getComponent());
			assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
					((KeyEvent) key.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
		}

		// The player has paused; the surroundings are quiet again.
		Host.mic(new short[0]);
		// Silence plus music no longer active leads to a second play/pause pair. After that the
		// speaker grows again and the trigger clears, while the service stays started.
		shadowOf(audioManager).setIsMusicActive(false);
		Host.waitFor("music resumed", () -> mediaKeys().size() == 4);
		int played = Host.speaker().length;
		Host.waitFor("engine listening again", () -> Host.speaker().length > played);
		Host.waitFor("trigger cleared", () -> !audio.getTriggerOn() && !triggered(Host.lastLevel()));
		assertTrue(audio.getIsStarted());
	}
	@Test
	public void withoutMuteMusicATriggerTakesAudioFocusUntilTheTimeout() throws Exception {
		// Without mute music, the trigger requests transient focus that allows ducking, and it
		// abandons focus with the service itself as listener when the trigger ends. No media keys
		// are sent.
		ASProfile p = profile(0);
		p.setTimeout_duration(0);
		p.save(Host.app());
		Host.mic(Host.tone(4096, 5000));

		Audio audio = startStop();
		Host.waitFor("focus taken", () -> shadowOf(audioManager).getLastAudioFocusRequest() != null);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
				shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
		Host.mic(new short[0]);
		Host.waitFor("focus released", () -> !audio.getTriggerOn()
				&& shadowOf(audioManager).getLastAbandonedAudioFocusListener() == audio);
		assertTrue(mediaKeys().isEmpty());
	}

	@Test
	public void streetModePlaysOnlyTheSamplesOverTheThreshold() throws Exception {
		ASProfile p = profile(0);
		p.setStreetMode(true);
		p.setTrigger(50); // threshold 180
		p.save(Host.app());
		short[] samples = new short[44100 * 2];
		for (int i = 0; i < samples.length; i++) {
			// The six-sample pattern 180, 181, -180, -181, 0, 3000 is cycled. With the threshold
			// at 180, only magnitudes strictly above it are played, so 181, -181 and 3000 reach
			// the speaker and ±180 never does. Street mode still reports no trigger.
			samples[i] = (short) new int[] {180, 181, -180, -181, 0, 3000}[i % 6];
		}
		Host.mic(samples);

		startStop();
		Host.waitFor("loud samples played", () -> Host.speakerHas(181) && Host.speakerHas(-181) && Host.speakerHas(3000));
		assertFalse(Host.speakerHas(180) || Host.speakerHas(-180));
		Host.waitFor("levels reported", () -> Host.lastLevel() != null);
		assertFalse(triggered(Host.lastLevel()));
	}

	@Test
	public void manualTriggerPlaysEverythingUntilPressedAgain() throws Exception {
		ASProfile p = profile(0);
		p.setTrigger(100);
		p.save(Host.app());
		// A ±100 tone at trigger level 100 would not trigger by itself, so hearing it proves that
		// a manual trigger passes everything through.
		Host.mic(Host.tone(44100 * 2, 100));

		// A TRIGGER command with no earlier start turns on the manual trigger and listening;
		// status 4 announces it.
		Audio audio = Host.command(new Intent().putExtra("TRIGGER", true));
		assertTrue(audio.getIsManualTrigger());
		Host.waitFor("microphone played", () -> Host.speakerHas(100) && Host.speakerHas(-100));
		Host.waitFor("manual trigger announced", () -> Host.lastStatus() == 4);

		// A second TRIGGER ends it, leaves listening stopped and announces status 3.
		Host.command(new Intent().putExtra("TRIGGER", true));
		assertFalse(audio.getIsManualTrigger());
		assertFalse(audio.getIsStarted());
		Host.waitFor("manual trigger end announced", () -> Host.lastStatus() == 3);
	}

	@Test
	public void boundCallsReachTheEngine() throws Exception {
		// The service must exist before the bind, so that bindService hands back its binder.
		Host.audio();
		Audio[] bound = new Audio[1];
		Host.app().bindService(new Intent(Host.app(), Audio.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				bound[0] = ((Audio.MyBinder) service).getService();
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Idling runs onServiceConnected, which fills bound[0].
		shadowOf(Looper.getMainLooper()).idle();
		Audio audio = bound[0];

		// Gain 16/8, clipped to 16 bits, on what street mode lets through.
		audio.setStreetMode(true);
		audio.setTriggerLevel(50);
		audio.setVolume(16);
		short[] samples = new short[44100];
		for (int i = 0; i < samples.length; i++) {
			// With trigger 50 the threshold is 180, so 100 is dropped and 200 never appears. At
			// gain 16/8 the value 1000 becomes 2000, 20000 becomes 40000 and is clipped to 32767,
			// and -20000 becomes -40000 and is clipped to -32768.
			samples[i] = (short) new int[] {100, 20000, -20000, 1000}[i % 4];
		}
		Host.mic(samples);
		startStop();
		Host.waitFor("loud samples played clipped", () -> Host.speakerHas(32767) && Host.speakerHas(-32768) && Host.speakerHas(2000));
		assertFalse(Host.speakerHas(200));
		startStop();

		// Triggering needs more than minOverThreshCount/10 loud samples in one buffer.
		audio.setStreetMode(false);
		audio.setMinOverThreshCount(50);
		audio.setVolume(8);
		samples = new short[44100];
		// minOverThreshCount 50 needs more than 5 loud samples. The first 4096-sample buffer has 5
		// samples of 1000, which is not enough, so 1000 is never played. The buffer at 4096 has 6
		// samples of 2000, so it triggers and is itself played at gain 8/8.
		for (int i = 0; i < 5; i++) {
			samples[i] = 1000;
			samples[4096 + i] = 2000;
		}
		samples[4096 + 5] = 2000;
		Host.mic(samples);
		startStop();
		Host.waitFor("triggering buffer played", () -> Host.speakerHas(2000));
		assertFalse(Host.speakerHas(1000));
		Host.waitFor("trigger reported", () -> triggered(Host.lastLevel()));
		assertTrue(audio.getTriggerOn());
		assertTrue(audio.getCount() > 0);
	}
	@Test
	public void exitCommandEndsTheService() {
		Audio audio = startStop();
		// EXIT wins over the STARTSTOP in the same intent: listening stops, the service stops
		// itself and EXIT_CODE is broadcast.
		Host.command(new Intent().putExtra("EXIT", true).putExtra("STARTSTOP", 1));
		assertFalse(audio.getIsStarted());
		assertTrue(shadowOf(audio).isStoppedBySelf());
		Host.waitFor("exit announced", () -> Host.announced(Audio.EXIT_CODE));
	}

	@Test
	public void unpluggedHeadphonesAndPulledPowerEndTheServiceWhenTheProfileSaysSo() {
		// Plugged in, and the device reports no output buffer size: the 512 default applies.
		audioManager.setWiredHeadsetOn(true);
		Audio audio = startStop();
		// With headphonesExit off, unplugging is ignored.
		audio.setHeadphonesExit(false);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(audio).isStoppedBySelf());

		audio.setHeadphonesExit(true);
		// A plug event with state 1 does nothing even with the setting on; only state 0 ends the
		// service.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(audio).isStoppedBySelf());
		Host.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(audio).isStoppedBySelf());
		assertFalse(audio.getIsStarted());
		Host.waitFor("exit announced", () -> Host.announced(Audio.EXIT_CODE));

		// end clears the service, so the next startStop builds a fresh instance. No setter is
		// called on it, yet pulling the power ends it.
		Host.end();
		audio = startStop();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(audio).isStoppedBySelf());
		Host.waitFor("exit announced", () -> Host.announced(Audio.EXIT_CODE));
	}

	@Test
	public void ringingCallStopsListening() {
		Audio audio = startStop();
		TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
		// The call-state change reaches the service at once, before any idle. Listening stops and
		// the level broadcast flags the phone as busy, while the service itself keeps running.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(audio.getIsStarted());
		Host.waitFor("phone busy reported", () -> Host.lastLevel() != null
				&& Host.lastLevel().getBooleanExtra(Audio.PHONE_STATE, false));
		assertFalse(shadowOf(audio).isStoppedBySelf());
	}

	/**
	 * Renders the last foreground notification's remote view into a real view, so its buttons can
	 * be clicked and its images inspected.
	 */
	private View notification(Audio audio) {
		Notification n = shadowOf(audio).getLastForegroundNotification();
		return n.contentView.apply(Host.app(), new FrameLayout(Host.app()));
	}

	/**
	 * Returns the resource id of the drawable that the image was created from, which shows the
	 * state the notification displays.
	 */
	private int picture(View notification, int id) {
		return shadowOf(((ImageView) notification.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void notificationButtonsCarryTheirCommandsAndShowTheState() {
		Audio audio = Host.audio();
		Notification n = shadowOf(audio).getLastForegroundNotification();
		assertEquals(AroundSoundActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		View v = notification(audio);
		// With no target app in the profile, the text reads "Default".
		assertEquals("Target app: Default", ((TextView) v.findViewById(R.id.text)).getText().toString());
		assertEquals(R.drawable.ic_play_arrow_black_48dp, picture(v, R.id.button_startstop));
		assertEquals(R.drawable.ic_ear_black_36dp, picture(v, R.id.button_trigger));

		// Each notification click only queues a service start; Host.deliver hands it over before
		// the state is checked. The start icon goes from black to orange when listening, and to
		// gray while the manual trigger is on.
		v.findViewById(R.id.button_startstop).performClick();
		Host.deliver();
		assertTrue(audio.getIsStarted());
		v = notification(audio);
		assertEquals(R.drawable.ic_play_arrow_orange_36dp, picture(v, R.id.button_startstop));

		v.findViewById(R.id.button_trigger).performClick();
		Host.deliver();
		assertTrue(audio.getIsManualTrigger());
		v = notification(audio);
		assertEquals(R.drawable.ic_ear_orange_36dp, picture(v, R.id.button_trigger));
		assertEquals(R.drawable.ic_play_arrow_gray_36dp, picture(v, R.id.button_startstop));

		v.findViewById(R.id.button_exit).performClick();
		Host.deliver();
		assertTrue(shadowOf(audio).isStoppedBySelf());
	}

	@Test
	public void launchBackgroundStartsOnceThenOpensTheMainScreen() {
		// The first launchBackground command starts listening without opening a screen; the
		// second, sent while listening, opens the main screen instead.
		Intent background = new Intent().putExtra("com.AlnoRo.AroundSound.launchBackground", true);
		Audio audio = Host.command(background);
		assertTrue(audio.getIsStarted());
		assertNull(shadowOf(Host.app()).getNextStartedActivity());

		Host.command(background);
		assertEquals(AroundSoundActivity.class.getName(),
				shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theServiceAppliesTheSavedSettingsOfProfileNum() {
		ASProfile p = profile(2);
		p.setStreetMode(true);
		p.setMinOverThreshCount(70);
		p.setTrigger(60);
		App radio = new App();
		radio.setTitle("Radio");
		p.setTargetMediaApp(radio);
		p.save(Host.app());
		// profileNum selects which saved profile the service reads when it is created, so this
		// must be written before Host.audio.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt("profileNum", 2).commit();

		Audio audio = Host.audio();
		assertTrue(audio.getStreetMode());
		assertEquals(70, audio.getMinOverThreshCount());
		assertEquals(60, audio.getTriggerLevel());
		assertEquals("Target app: Radio", ((TextView) notification(audio).findViewById(R.id.text)).getText().toString());
	}
}
