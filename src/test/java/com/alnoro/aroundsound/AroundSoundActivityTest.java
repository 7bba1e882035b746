package com.alnoro.aroundsound;

import static org.junit.Assert.assertEquals;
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
		Audio audio = Host.audio();
		AroundSoundActivity activity = Robolectric.buildActivity(AroundSoundActivity.class).setup().get();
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

		audio.postStatus(1234, false);
		Host.waitFor("level shown", () -> level.getProgress() == 1234);

		activity.findViewById(R.id.butTrigger).performClick();
		assertTrue(Host.deliver().getIsManualTrigger());

		activity.findViewById(R.id.butExit).performClick();
		Host.deliver();
		Host.waitFor("screen closed", activity::isFinishing);
	}
}
