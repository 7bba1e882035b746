/*
 * Drives the main screen against one Audio service that Host creates. Each click queues a start
 * intent, Host.deliver hands it to the service, and waitFor advances the main looper until the
 * returning broadcast changes the view. The test covers the Start/Stop label, the level bar, the
 * manual-trigger label including a second screen that reads it from its binding, and exit
 * finishing the screen.
 */
package com.alnoro.aroundsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AroundSoundActivityTest {

	@After
	public void end() {
		Host.end();
	}

	@Test
	public void buttonsCommandTheServiceAndTheScreenFollowsIt() {
		// Created before the screen so that the bind made during setup connects to this instance.
		Audio audio = Host.audio();
		AroundSoundActivity activity = Robolectric.buildActivity(AroundSoundActivity.class).setup().get();
		// Idling runs onServiceConnected, which sets the "Start" label and the trigger bar's
		// maximum checked next.
		shadowOf(Looper.getMainLooper()).idle();
		Button startStop = activity.findViewById(R.id.butStartStop);
		ProgressBar level = activity.findViewById(R.id.barLevel);
		ProgressBar trigger = activity.findViewById(R.id.barTrigger);
		assertEquals("Start", startStop.getText().toString());
		assertEquals(audio.getMaxCount(), trigger.getMax());

		startStop.performClick();
		Host.deliver();
		assertTrue(audio.getIsStarted());
		Host.waitFor("Stop shown", () -> "Stop".equals(startStop.getText().toString()));

		// The first argument ends up as the level bar's progress through a level broadcast.
		audio.postStatus(1234, false);
		Host.waitFor("level shown", () -> level.getProgress() == 1234);

		Button triggerButton = activity.findViewById(R.id.butTrigger);
		triggerButton.performClick();
		assertTrue(Host.deliver().getIsManualTrigger());
		Host.waitFor("End Trigger shown", () -> "End Trigger".equals(triggerButton.getText().toString()));
		// This screen has received no trigger broadcast, so its "End Trigger" label can only come
		// from reading the service state on binding.
		AroundSoundActivity second = Robolectric.buildActivity(AroundSoundActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("End Trigger", ((Button) second.findViewById(R.id.butTrigger)).getText().toString());
		triggerButton.performClick();
		assertFalse(Host.deliver().getIsManualTrigger());
		Host.waitFor("Trigger shown", () -> "Trigger".equals(triggerButton.getText().toString()));

		activity.findViewById(R.id.butExit).performClick();
		Host.deliver();
		Host.waitFor("screen closed", activity::isFinishing);
	}
}
