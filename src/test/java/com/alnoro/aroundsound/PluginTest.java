/*
 * Edit-screen tests read the result that a plugin host would receive: a bundle of change-profile,
 * profile-number, start and stop flags plus a blurb text. Fire tests send that bundle as a
 * broadcast and check the running Audio service's profile and listening state. Notification tests
 * check which broadcasts lead to a queued service start. Host supplies the service, and end resets
 * it after each test.
 */
package com.alnoro.aroundsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Locale/Tasker plug-in (EditActivity, FireReceiver) and the notification's receiver. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

	/**
	 * The extra under which the host passes the settings bundle both ways.
	 */
	private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

	@After
	public void end() {
		Host.end();
	}

	/**
	 * A fresh edit screen with no saved bundle, so nothing is ticked.
	 */
	private EditActivity edit() {
		return Robolectric.buildActivity(EditActivity.class,
				new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();
	}

	@Test
	public void editSavesProfileAndStartAsTheBundleAndBlurb() {
		EditActivity edit = edit();
		// Ticking the profile box is what enables the spinner.
		edit.findViewById(R.id.cbProfile).performClick();
		Spinner profiles = edit.findViewById(R.id.spinPluginProfile);
		assertTrue(profiles.isEnabled());
		// Selection 2 is stored as profile number 2 but shown as "Profile 3" in the blurb, because
		// the blurb numbers profiles from 1.
		profiles.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		edit.findViewById(R.id.cbStart).performClick();
		edit.findViewById(R.id.button_save).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		Intent result = shadowOf(edit).getResultIntent();
		Bundle b = result.getBundleExtra(BUNDLE);
		assertTrue(b.getBoolean("AROUND_SOUND_CHANGE_PROFILE"));
		assertEquals(2, b.getInt("AROUND_SOUND_PROFILE_NUM"));
		assertTrue(b.getBoolean("AROUND_SOUND_START"));
		assertFalse(b.getBoolean("AROUND_SOUND_STOP"));
		assertEquals("Set Profile 3\nStart Listening", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));

		// Reopened on the saved setting, and saved again unchanged.
		edit = Robolectric.buildActivity(EditActivity.class, new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
				.putExtra(BUNDLE, b)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		edit.findViewById(R.id.button_save).performClick();
		assertEquals("Set Profile 3\nStart Listening",
				shadowOf(edit).getResultIntent().getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
	}

	@Test
	public void stopUnticksStartAndCancelReturnsCanceled() {
		EditActivity edit = edit();
		// Start then stop leaves only stop ticked, because the two boxes exclude each other.
		edit.findViewById(R.id.cbStart).performClick();
		edit.findViewById(R.id.cbStop).performClick();
		edit.findViewById(R.id.button_save).performClick();
		Intent result = shadowOf(edit).getResultIntent();
		assertFalse(result.getBundleExtra(BUNDLE).getBoolean("AROUND_SOUND_START"));
		assertTrue(result.getBundleExtra(BUNDLE).getBoolean("AROUND_SOUND_STOP"));
		assertEquals("Stop Listening", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));

		// Turned while editing: it saves the ticks that it shows again.
		ActivityController<EditActivity> turned = Robolectric.buildActivity(EditActivity.class,
				new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup();
		turned.get().findViewById(R.id.cbStop).performClick();
		// Recreation keeps the stop tick, so the blurb matches what is shown.
		edit = turned.recreate().get();
		edit.findViewById(R.id.button_save).performClick();
		assertEquals("Stop Listening", shadowOf(edit).getResultIntent().getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));

		edit = edit();
		// Cancelling gives RESULT_CANCELED and no result intent at all.
		edit.findViewById(R.id.button_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		assertNull(shadowOf(edit).getResultIntent());
	}

	/**
	 * Sent as an ordinary application broadcast; idling lets the receivers run.
	 */
	private void fire(String action, Bundle b) {
		Host.app().sendBroadcast(new Intent(action).putExtra(BUNDLE, b));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fireChangesProfileAndStartsOrStopsListening() {
		// Profile 2 is saved with street mode, but the service is created on another profile, so
		// street mode stays off until the bundle switches to 2.
		ASProfile p = new ASProfile(2);
		p.load(Host.app());
		p.setStreetMode(true);
		p.save(Host.app());
		Audio audio = Host.audio();
		assertFalse(audio.getStreetMode());

		Bundle start = new Bundle();
		start.putBoolean("AROUND_SOUND_CHANGE_PROFILE", true);
		start.putInt("AROUND_SOUND_PROFILE_NUM", 2);
		start.putBoolean("AROUND_SOUND_START", true);
		// A bundle that arrives with another action is ignored: nothing starts.
		new FireReceiver().onReceive(Host.app(), new Intent("another.ACTION").putExtra(BUNDLE, start));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(audio.getIsStarted());

		// FIRE_SETTING stores profileNum 2, the running service takes profile 2's street mode, and
		// listening starts.
		fire("com.twofortyfouram.locale.intent.action.FIRE_SETTING", start);
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("profileNum", 0));
		assertTrue(audio.getStreetMode());
		assertTrue(audio.getIsStarted());

		Bundle stop = new Bundle();
		stop.putBoolean("AROUND_SOUND_STOP", true);
		// A bundle holding only the stop flag stops listening, which is announced as status 1.
		fire("com.twofortyfouram.locale.intent.action.FIRE_SETTING", stop);
		assertFalse(audio.getIsStarted());
		Host.waitFor("stop announced", () -> Host.lastStatus() == 1);
	}

	@Test
	public void notificationBroadcastTogglesListeningOrEndsTheService() {
		Audio audio = Host.audio();
		// Another action with EXIT queues no service start.
		new NotificationReceiver().onReceive(Host.app(), new Intent("another.ACTION").putExtra("EXIT", true));
		assertNull(shadowOf(Host.app()).getNextStartedService());

		// STARTSTOP 0 queues nothing; STARTSTOP 2 queues a start that makes the service listen
		// once delivered.
		Host.app().sendBroadcast(new Intent(Audio.NOTIFICATION_CODE).putExtra("STARTSTOP", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(Host.app()).getNextStartedService());
		Host.app().sendBroadcast(new Intent(Audio.NOTIFICATION_CODE).putExtra("STARTSTOP", 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Host.deliver().getIsStarted());

		// EXIT with STARTSTOP 1 stops the service itself and leaves it not listening.
		Host.app().sendBroadcast(new Intent(Audio.NOTIFICATION_CODE).putExtra("EXIT", true).putExtra("STARTSTOP", 1));
		shadowOf(Looper.getMainLooper()).idle();
		Host.deliver();
		assertTrue(shadowOf(audio).isStoppedBySelf());
		assertFalse(audio.getIsStarted());
	}
}
