/*
 * Checks the launcher's first-run and later paths. With no stored versionCode it opens QuickSetup,
 * and skipping setup stores the version, starts the Audio service with launchFromLauncher and
 * opens the main screen as the launcher finishes. The tests also cover a background-launch flag
 * that starts listening with a toast and no screen, and the noAds path that binds the service.
 * Started activities are read from the application's queue, and each read consumes one entry.
 */
package com.alnoro.aroundsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());

	@After
	public void end() {
		Host.end();
	}

	private ActivityController<LauncherActivity> launch() {
		// The same MAIN/LAUNCHER intent that a home screen sends.
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class, i).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private String nextActivity() {
		Intent i = shadowOf(Host.app()).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void firstLaunchRunsSetupThenStartsTheAppAndALaterLaunchSkipsSetup() {
		ActivityController<LauncherActivity> first = launch();
		LauncherActivity launcher = first.get();
		// No versionCode is stored yet, so setup is the first screen started.
		Intent setup = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(QuickSetup.class.getName(), setup.getComponent().getClassName());

		QuickSetup quickSetup = Robolectric.buildActivity(QuickSetup.class, setup).setup().get();
		// Skipping setup answers the still-running launcher through the local SETUP broadcast, and
		// the launcher then does the rest.
		quickSetup.findViewById(R.id.butSkip).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(BuildConfig.VERSION_CODE, prefs.getInt("versionCode", 0));
		Intent service = shadowOf(Host.app()).getNextStartedService();
		assertEquals(Audio.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("launchFromLauncher", false));
		assertEquals(AroundSoundActivity.class.getName(), nextActivity());
		assertTrue(launcher.isFinishing());

		// Once destroyed, the launcher no longer answers setup's broadcast.
		first.pause().stop().destroy();
		// A SETUP result sent after destroy starts no service, which shows that the launcher
		// unregistered its receiver.
		LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(
				new Intent("com.AlnoRo.AroundSound.action.SETUP").putExtra("result", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(Host.app()).getNextStartedService());

		// versionCode is now current, so the launcher goes straight to the main screen, and only
		// once.
		launch();
		assertEquals(AroundSoundActivity.class.getName(), nextActivity());
		assertNull(nextActivity());
	}

	@Test
	public void launchBackgroundStartsListeningWithAToastAndNoScreen() {
		// With the version already current and launchBackground0 true, setup is skipped and no
		// screen opens.
		prefs.edit().putInt("versionCode", BuildConfig.VERSION_CODE).putBoolean("launchBackground0", true).commit();
		LauncherActivity launcher = launch().get();

		assertNull(nextActivity());
		assertTrue(launcher.isFinishing());
		// The launcher only queued a start; deliver hands it to the service, and idling shows the
		// toast.
		Audio audio = Host.deliver();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(audio.getIsStarted());
		assertEquals("Around Sound Started", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withNoAdsSetupBindsTheServiceAndOpensTheMainScreen() {
		prefs.edit().putBoolean("noAds", true).commit();
		// Created first so that the bind made after setup connects and is counted below.
		Host.audio();
		launch();
		QuickSetup quickSetup = Robolectric.buildActivity(QuickSetup.class, shadowOf(Host.app()).getNextStartedActivity()).setup().get();
		quickSetup.findViewById(R.id.butSkip).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, shadowOf(Host.app()).getBoundServiceConnections().size());
		assertEquals(AroundSoundActivity.class.getName(), nextActivity());
	}
}
