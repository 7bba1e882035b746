/*
 * A command-line driver that runs the app inside Robolectric and plays the Android host for it.
 * Arguments reach the test method through a system property. run() installs those apps and
 * launches the app, then for each input line does the command, calls host() and print(). host()
 * repeats until a pass finds nothing to do: it delivers started services to a single Audio
 * controller, builds each started activity onto a stack and pops finishing ones. print() writes
 * the top screen, any showing dialog, the notification and new toasts, and skips a screen equal to
 * the last one printed.
 */
package com.alnoro.aroundsound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric plays the Android host. It launches LauncherActivity from the
 * MAIN/LAUNCHER intent, runs the main looper, creates each activity and service that the app
 * starts or binds (handing the real Audio binder to a bind) and prints each screen it reaches with
 * its visible text. Standard input drives it, one command a line: the text of a button clicks it
 * (or a word of it, where no button has that whole text, as "Trigger" clicks "End Trigger"; or
 * picks that item of a spinner), a number picks that row of a list, "back" goes back, "wait N"
 * lets N seconds pass, "launch" launches the app again, "plugin" opens the plug-in's edit screen
 * as a Locale/Tasker host does, "fire" fires the setting it last saved, "notification" taps the
 * notification and "notification start/stop", "notification trigger", "notification exit" its
 * buttons, "unplug" unplugs the headphones (plugged in from the start), "unpower" pulls the
 * power cable, "ring" rings the phone (a missed call), "quit" ends. Each argument package=Title
 * installs a media app with a media-button receiver.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class Start {

	/**
	 * The extra key under which the bundle travels: in the edit intent, in the fire broadcast and
	 * in EditActivity's result.
	 */
	private static final String PLUGIN_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	/**
	 * The order must match the id array in run(): the index of a word picks its id, e.g. "trigger"
	 * → index 1 → R.id.button_trigger.
	 */
	private static final List<String> NOTIFICATION_BUTTONS = Arrays.asList("start/stop", "trigger", "exit");

	/**
	 * Used as a stack: push puts a new activity on top, peek is the screen shown, and host() pops
	 * finished ones.
	 */
	private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	/**
	 * Null while no Audio service exists; audio() creates it, and host() clears it once the
	 * service stops itself.
	 */
	private ServiceController<Audio> audio;
	/**
	 * Reset to "" whenever the stack changes, so the next print always shows the new screen even
	 * if its text matches the old one.
	 */
	private String lastScreen = "";
	/**
	 * Empty until an EditActivity returns a result, so "plugin" before any save opens the editor
	 * with an empty bundle.
	 */
	private Bundle pluginBundle = new Bundle();
	/**
	 * How many toasts have already been reported, compared with the shadow's list in print().
	 */
	private int toasts = 0;

	public static void main(String[] args) {
		// The run below is in Robolectric's class loader, so the arguments go as a property, one a
		// line, so that a title with a space stays whole.
		System.setProperty("start.apps", String.join("\n", args));
		// JUnitCore runs the one @Test, run(). Failure traces are printed and the exit code is 0
		// only on success.
		org.junit.runner.Result result = new JUnitCore().run(Start.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With no arguments the property is "", which splits to [""]; that empty entry is skipped.
		for (String a : System.getProperty("start.apps", "").split("\n")) {
			if (a.isEmpty()) {
				continue;
			}
			String pkg = a.split("=")[0];
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = pkg;
			info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
			// "com.x.player=My Player" gives package "com.x.player" and title "My Player". The
			// limit of 2 keeps any later '=' in the title, and an argument with no '=' uses the
			// package as its title.
			info.applicationInfo.nonLocalizedLabel = a.contains("=") ? a.split("=", 2)[1] : pkg;
			ComponentName receiver = new ComponentName(pkg, pkg + ".MediaButtonReceiver");
			shadowOf(app.getPackageManager()).installPackage(info);
			shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
			shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
		}
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Set before launch, so the app sees headphones plugged in from its start.
		audioManager.setWiredHeadsetOn(true);
		launch(app);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			String command = line.trim();
			System.out.println("> " + command);
			if (command.equals("launch")) {
				launch(app);
			} else if (command.equals("plugin")) {
				// The Application is not an Activity, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK. The class is set explicitly so host() can build it by
				// name.
				app.startActivity(new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").setClass(app, EditActivity.class)
						.putExtra(PLUGIN_BUNDLE, pluginBundle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} else if (command.equals("fire")) {
				app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtra(PLUGIN_BUNDLE, pluginBundle));
			} else if (command.startsWith("wait ")) {
				// "wait 2.5" gives 2500 ms. Each 50 ms step advances the main looper's clock by 50
				// ms and calls host(), so services and activities started during the wait are
				// created then.
				long end = System.currentTimeMillis() + (long) (Double.parseDouble(command.substring(5)) * 1000);
				while (System.currentTimeMillis() < end) {
					Thread.sleep(50);
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
					host(app);
				}
			} else if (command.equals("unplug")) {
				audioManager.setWiredHeadsetOn(false);
				// The AudioManager flag changes first so that code checking isWiredHeadsetOn
				// agrees with the broadcast; a state of 0 means unplugged.
				app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
			} else if (command.equals("unpower")) {
				app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
			} else if (command.equals("ring")) {
				// A call rings and is missed: the phone is left idle for services created later.
				TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
				shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
				shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
			} else if (command.startsWith("notification ") && audio != null
					&& NOTIFICATION_BUTTONS.contains(command.substring(13))) {
				// substring(13) drops "notification " (12 letters and a space). These commands
				// need audio because the notification belongs to the service.
				int id = new int[] {R.id.button_startstop, R.id.button_trigger, R.id.button_exit}[
						NOTIFICATION_BUTTONS.indexOf(command.substring(13))];
				notificationView(app).findViewById(id).performClick();
			} else if (command.equals("notification") && audio != null) {
				// Sending the content intent acts like tapping the notification; an activity it
				// starts is queued and built by host().
				shadowOf(audio.get()).getLastForegroundNotification().contentIntent.send();
			} else if (command.equals("back")) {
				// Back closes a showing dialog first. An activity told to go back is only popped
				// later, by host(), once it is finishing.
				if (dialog() != null) {
					dialog().cancel();
				} else if (!activities.isEmpty()) {
					activities.peek().get().onBackPressed();
				}
			} else if (!click(top(), command, false) && !click(top(), command, true)) {
				System.out.println("(nothing to click: " + command + ")");
			}
			// Every command is followed by host() and print(), so its effects show before the next
			// line is read.
			host(app);
			print(app);
		}
		if (audio != null) {
			audio.destroy();
		}
	}

	private void launch(Application app) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// The launcher intent is resolved to an explicit component so that host() can load its
		// class from getComponent().
		launcher.setComponent(app.getPackageManager().resolveActivity(launcher, 0).getComponentInfo().getComponentName());
		app.startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host(app);
		print(app);
	}

	/** Does the host's part until nothing more is asked of it. */
	private void host(Application app) {
		// Loops because one step can ask for another: an activity may start a service, and a
		// finishing activity may reveal one that is also finishing.
		boolean busy = true;
		while (busy) {
			busy = false;
			// The service announces from its own threads: give them a moment.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Intent i;
			// Every started service intent goes to the one Audio controller, whatever component it
			// names, always with flags 0 and startId 1.
			while ((i = shadowOf(app).getNextStartedService()) != null) {
				busy = true;
				audio(app);
				audio.withIntent(i).startCommand(0, 1);
			}
			// A service that stopped itself is destroyed and forgotten, so the next start creates
			// a new instance.
			if (audio != null && shadowOf(audio.get()).isStoppedBySelf()) {
				audio.destroy();
				audio = null;
			}
			while ((i = shadowOf(app).getNextStartedActivity()) != null) {
				busy = true;
				try {
					Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
					// For AroundSoundActivity the Audio binder is registered before setup, so a
					// bind made during its creation connects.
					if (cls == AroundSoundActivity.class && audio == null) {
						audio(app);
					}
					activities.push(Robolectric.buildActivity(cls, i).setup());
					lastScreen = "";
				} catch (ClassNotFoundException e) {
					System.out.println("(no activity " + i.getComponent() + ")");
				}
			}
			while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
				busy = true;
				Activity done = activities.peek().get();
				// A finishing EditActivity with a result supplies the bundle used by later "fire"
				// and "plugin" commands. Its blurb is printed on one line.
				if (done instanceof EditActivity && shadowOf(done).getResultIntent() != null) {
					pluginBundle = shadowOf(done).getResultIntent().getBundleExtra(PLUGIN_BUNDLE);
					System.out.println("plug-in saved: " + shadowOf(done).getResultIntent()
							.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB").replace('\n', ' '));
				}
				// After popping, the while loop checks the activity beneath, which may also be
				// finishing.
				activities.pop().pause().stop().destroy();
				lastScreen = "";
			}
		}
	}

	/** Creates the Audio service as Android would, and hands its binder to each bind. */
	private void audio(Application app) {
		if (audio == null) {
			audio = Robolectric.buildService(Audio.class).create();
			// The binder from onBind is registered for Audio's component name, so every
			// bindService to Audio receives this instance's binder.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Audio.class),
					audio.get().onBind(null));
		}
	}

	/** The service's notification as the status bar shows it: its content view, applied. */
	private View notificationView(Application app) {
		// The content view is RemoteViews; applying it inflates real views under a FrameLayout, so
		// findViewById and performClick work on them.
		return shadowOf(audio.get()).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
	}

	/** The dialog on top of the screen, or null. */
	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing counts; the latest one, once dismissed, is ignored.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private View top() {
		if (dialog() != null) {
			return dialog().getWindow().getDecorView();
		}
		return activities.isEmpty() ? null : activities.peek().get().getWindow().getDecorView();
	}

	/** Clicks the button with the command as its text or, with word, as one word of its text. */
	private boolean click(View v, String command, boolean word) {
		// A hidden view is skipped together with all its children.
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (v instanceof ListView && command.matches("\\d+")) {
			ListView list = (ListView) v;
			// Rows are numbered from 1, as print() lists them: "2" picks index 1. An out-of-range
			// number matches nothing in this list.
			int row = Integer.parseInt(command) - 1;
			if (row >= 0 && row < list.getCount()) {
				return list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
			}
		}
		if (v instanceof Spinner && v.isEnabled()) {
			for (int i = 0; i < ((Spinner) v).getCount(); i++) {
				if (((Spinner) v).getItemAtPosition(i).toString().equalsIgnoreCase(command)) {
					((Spinner) v).setSelection(i);
					return true;
				}
			}
		}
		if (v instanceof TextView && v.isClickable() && v.isEnabled()) {
			String text = ((TextView) v).getText().toString().toLowerCase();
			// A word match splits the text on single spaces: "end trigger" → ["end", "trigger"],
			// which contains "trigger". Both sides are lower-cased.
			if (text.equals(command.toLowerCase()) || word && Arrays.asList(text.split(" ")).contains(command.toLowerCase())) {
				return v.performClick();
			}
		}
		// A list's rows are never searched by text; they are picked only by number.
		if (v instanceof ViewGroup && !(v instanceof ListView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (click(((ViewGroup) v).getChildAt(i), command, word)) {
					return true;
				}
			}
		}
		return false;
	}

	private void print(Application app) {
		StringBuilder screen = new StringBuilder();
		if (activities.isEmpty()) {
			screen.append("(no screen)\n");
		} else {
			screen.append("== ").append(activities.peek().get().getClass().getSimpleName()).append(" ==\n");
		}
		if (dialog() != null) {
			screen.append("== dialog ==\n");
		}
		text(top(), screen);
		// Shown only while the service has a foreground notification that has not been stopped.
		// The status tag checks manual trigger before started.
		if (audio != null && shadowOf(audio.get()).getLastForegroundNotification() != null
				&& !shadowOf(audio.get()).isForegroundStopped()) {
			// The notification's visible words, from its content view as the status bar applies it.
			StringBuilder words = new StringBuilder();
			text(notificationView(app), words);
			// The notification's lines are joined by " | ", e.g. "Stopped\n[Start]" becomes
			// "Stopped | [Start]".
			screen.append("notification: ").append(words.toString().trim().replaceAll("\\s*\n\\s*", " | "))
					.append(audio.get().getIsManualTrigger() ? " (manual trigger)"
							: audio.get().getIsStarted() ? " (listening)" : " (stopped)").append('\n');
		}
		// Comparing with the last printed screen keeps each "wait" step from repeating an
		// unchanged screen.
		if (!screen.toString().equals(lastScreen)) {
			System.out.print(screen);
			lastScreen = screen.toString();
		}
		List<Toast> shown = shadowOf(app).getShownToasts();
		// If several toasts appeared since the last print, only the newest one's text is printed.
		if (shown.size() > toasts) {
			toasts = shown.size();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private void text(View v, StringBuilder out) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getCount(); i++) {
				out.append("  ").append(i + 1).append(". ");
				StringBuilder row = new StringBuilder();
				text(list.getAdapter().getView(i, null, list), row);
				// Each row's text is squeezed onto one line after its number.
				out.append(row.toString().trim().replaceAll("\\s+", " ")).append('\n');
			}
		} else if (v instanceof ProgressBar) {
			// A progress bar prints as "[progress/max]", e.g. "[3/10]".
			out.append("  [").append(((ProgressBar) v).getProgress()).append('/').append(((ProgressBar) v).getMax()).append("]\n");
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String t = ((TextView) v).getText().toString();
			if (v instanceof CompoundButton) {
				t = (((CompoundButton) v).isChecked() ? "x " : "  ") + t;
			}
			// Clickable text is bracketed to show it can be used as a command; a checked
			// CompoundButton already has the "x " prefix.
			out.append(v.isClickable() ? "  [" + t + "]\n" : "  " + t + "\n");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				text(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
