/*
 * Plays the Android host around a single Audio service. audio creates the service lazily, records
 * its local broadcasts and makes bindService return its binder; deliver passes queued start
 * intents to it; end stops it and resets the broadcast manager. The static service and broadcasts
 * fields are shared by every helper and test, so end must run after each test. The microphone and
 * speaker are files named by environment variables, which mic writes and speaker reads as 16-bit
 * little-endian samples.
 */
package com.alnoro.aroundsound;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The host's part in tests: the Audio service as Android creates and binds it, loopers, device files. */
final class Host {
	static ServiceController<Audio> service;
	static final List<Intent> broadcasts = new ArrayList<>();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates the Audio service once, hands its binder to binds and records its local broadcasts. */
	static Audio audio() {
		// The recorder is registered before the service is created, so broadcasts sent while it is
		// being created are kept as well. The list is cleared only here, when a fresh service
		// starts.
		if (service == null) {
			broadcasts.clear();
			IntentFilter filter = new IntentFilter(Audio.LEVEL_UPDATE);
			filter.addAction(Audio.STATUS_UPDATE);
			filter.addAction(Audio.EXIT_CODE);
			LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					broadcasts.add(intent);
				}
			}, filter);
			service = Robolectric.buildService(Audio.class).create();
			// onBind(null) is called once, and that one binder is returned to every later bind of
			// the Audio component.
			shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), Audio.class),
					service.get().onBind(null));
		}
		return service.get();
	}

	/** Hands each intent that the app started for the service to it, as Android does. */
	static Audio deliver() {
		Intent i;
		// Drains the whole queue. The audio() call creates the service on the first intent if no
		// test has done so. Every intent is given flags 0 and start id 1.
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			audio();
			service.withIntent(i).startCommand(0, 1);
		}
		return audio();
	}

	static Audio command(Intent intent) {
		// Setting the component sends the intent to Audio whatever it was built with.
		app().startService(intent.setComponent(new ComponentName(app(), Audio.class)));
		return deliver();
	}

	/**
	 * Stops the device thread and the level timer that a test left running, and drops the
	 * LocalBroadcastManager of this test's application: it is a static singleton, as one process
	 * would have, but each test has an application of its own.
	 */
	static void end() {
		if (service != null) {
			// Stopping the service ends its device thread and level timer; clearing the field
			// makes the next audio() build a fresh service.
			service.get().stop();
			service = null;
		}
		org.robolectric.util.ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Up to 200 rounds of a 50 ms real sleep plus 50 ms of main-looper time, about 10 s at
		// most. The sleep lets the device thread run, and the idle delivers its broadcasts and
		// timers. The final assert fails with the given description.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(what, condition.getAsBoolean());
	}

	static Intent last(String action) {
		// Searches from the newest broadcast, so the latest state is the one returned.
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (action.equals(broadcasts.get(i).getAction())) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	static Intent lastLevel() {
		return last(Audio.LEVEL_UPDATE);
	}

	static int lastStatus() {
		Intent status = last(Audio.STATUS_UPDATE);
		// 0 means no status broadcast yet, a value that none of the status codes uses.
		return status == null ? 0 : status.getIntExtra(Audio.STATUS_CODE, 0);
	}

	static boolean announced(String action) {
		return broadcasts.stream().anyMatch(b -> action.equals(b.getAction()));
	}

	/** Writes the microphone file (16-bit little-endian mono) and empties the speaker file. */
	static void mic(short[] samples) throws IOException {
		// Two bytes per sample, low byte first; for example 5000 (0x1388) is written as 0x88,
		// 0x13.
		ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.asShortBuffer().put(samples);
		try (FileOutputStream out = new FileOutputStream(System.getenv("AROUNDSOUND_MIC"))) {
			out.write(b.array());
		}
		// Truncating the speaker file means that speaker and speakerHas see only output produced
		// since this input.
		new FileOutputStream(System.getenv("AROUNDSOUND_SPEAKER")).close();
	}

	/** Samples alternating between value and -value. */
	static short[] tone(int count, int value) {
		short[] s = new short[count];
		for (int i = 0; i < count; i++) {
			// tone(4, 5000) gives 5000, -5000, 5000, -5000. The cast to short wraps any value
			// outside the 16-bit range.
			s[i] = (short) (i % 2 == 0 ? value : -value);
		}
		return s;
	}

	static short[] speaker() {
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(Paths.get(System.getenv("AROUNDSOUND_SPEAKER")));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Integer division drops an odd trailing byte, for example half of a sample still being
		// written.
		short[] s = new short[bytes.length / 2];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	static boolean speakerHas(int value) {
		// Re-reads the whole file on every call, so it sees output written since the last check.
		for (short s : speaker()) {
			if (s == value) {
				return true;
			}
		}
		return false;
	}
}
