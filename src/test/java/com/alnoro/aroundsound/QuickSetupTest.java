/*
 * Robolectric tests for the QuickSetup activity. Each test adds fake packages with media-button
 * receivers to the shadow package manager, opens QuickSetup and drives it by clicking its buttons.
 * They check what the activity shows, what it stores in profile 0, and that it ends by sending one
 * local SETUP broadcast with "result" true and finishing. The @Before receiver collects those
 * broadcasts into results, and Host.end() runs after every test.
 */
package com.alnoro.aroundsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuickSetupTest {

	/**
	 * Every SETUP broadcast the local receiver hears is added here. JUnit makes a new instance per
	 * test, so the list starts empty; eachSkipEndsSetup clears it between its two runs.
	 */
	private final List<Intent> results = new ArrayList<>();

	@After
	public void end() {
		Host.end();
	}

	/** Installs a package whose receivers take the media button. */
	private void install(String pkg, String title, String... receivers) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// The hidden_apps preference names an app by this path followed directly by its receiver's
		// class name, e.g. "/data/app/com.example.hidden1.apk" + "com.example.hidden1.R".
		info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
		info.applicationInfo.nonLocalizedLabel = title;
		shadowOf(Host.app().getPackageManager()).installPackage(info);
		for (String r : receivers) {
			ComponentName cn = new ComponentName(pkg, r);
			shadowOf(Host.app().getPackageManager()).addReceiverIfNotPresent(cn);
			// The ACTION_MEDIA_BUTTON filter is what lets a package-manager query for media-button
			// receivers find the component. A package installed with two receivers answers such a
			// query twice.
			shadowOf(Host.app().getPackageManager()).addIntentFilterForReceiver(cn, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
		}
	}

	@Before
	public void listen() {
		// The receiver is registered before the activity is built, so a broadcast sent during
		// setup or a click is caught. It listens through LocalBroadcastManager, so a global
		// broadcast with the same action would not be counted.
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, new IntentFilter("com.AlnoRo.AroundSound.action.SETUP"));
	}

	private QuickSetup setup() {
		// ActivityController.setup() takes the activity through create, start and resume and makes
		// it visible before returning it.
		return Robolectric.buildActivity(QuickSetup.class).setup().get();
	}

	private ListView choose(Activity setup) {
		setup.findViewById(R.id.butChooseMedia).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.appslist);
		// Idling after the click runs anything the click posted to the main looper before the
		// caller reads the list.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	private void assertSetupDone(Activity setup) {
		// LocalBroadcastManager delivers on the main looper, not inside sendBroadcast, so without
		// this idle results would still be empty.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one broadcast is expected; a second would mean setup reported its end twice.
		assertEquals(1, results.size());
		assertTrue(results.get(0).getBooleanExtra("result", false));
		assertTrue(setup.isFinishing());
	}

	@Test
	public void pickedMediaAppBecomesProfileZerosTargetAndSaveEndsSetup() {
		install("com.example.player", "Player", "com.example.player.MediaReceiver");
		QuickSetup setup = setup();
		setup.findViewById(R.id.butContinue).performClick();
		TextView current = setup.findViewById(R.id.txtMediaAppName);
		// Before any pick, the media step labels the target "Default".
		assertEquals("Current: Default", current.getText().toString());

		ListView list = choose(setup);
		// With only one installed media app, row 0 is Player. The row view is built through the
		// adapter because the click needs a view.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		assertEquals("Current: Player", current.getText().toString());
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		// A fresh ASProfile for id 0, loaded from the app's storage, shows that the pick was saved
		// and not only displayed.
		ASProfile p = new ASProfile(0);
		p.load(Host.app());
		assertEquals("Player", p.getTargetMediaApp().getTitle());
		assertEquals("com.example.player", p.getTargetMediaApp().getPackageName());
		assertEquals("com.example.player.MediaReceiver", p.getTargetMediaApp().getReceiverName());

		setup.findViewById(R.id.butSaveMedia).performClick();
		assertSetupDone(setup);
	}

	@Test
	public void eachSkipEndsSetup() {
		QuickSetup setup = setup();
		// The skip on the first page must end setup.
		setup.findViewById(R.id.butSkip).performClick();
		assertSetupDone(setup);

		results.clear();
		setup = setup();
		setup.findViewById(R.id.butContinue).performClick();
		// The skip on the media page, reached through Continue on a new activity, must end setup
		// the same way.
		setup.findViewById(R.id.butSkipMedia).performClick();
		assertSetupDone(setup);
	}

	@Test
	public void chooseListsEachVisibleMediaAppOnceSortedByTitleWithIcons() {
		// Zeta has two media-button receivers but must appear once. Factory Test is expected to be
		// left out, although it is not in hidden_apps.
		install("com.example.zeta", "Zeta", "com.example.zeta.A", "com.example.zeta.B");
		install("com.example.beta", "Beta", "com.example.beta.R");
		install("com.example.alpha", "alpha", "com.example.alpha.R");
		install("com.example.factory", "Factory Test", "com.example.factory.R");
		install("com.example.hidden1", "Hidden1", "com.example.hidden1.R");
		install("com.example.hidden2", "Hidden2", "com.example.hidden2.R");
		// hidden_apps is a comma-separated list of sourceDir+receiver entries; both hidden apps
		// must be missing from the list.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("hidden_apps",
				"/data/app/com.example.hidden1.apkcom.example.hidden1.R,/data/app/com.example.hidden2.apkcom.example.hidden2.R").commit();

		QuickSetup setup = setup();
		setup.findViewById(R.id.butContinue).performClick();
		ListView list = choose(setup);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(((App) list.getItemAtPosition(i)).getTitle());
			ImageView icon = list.getAdapter().getView(i, null, list).findViewById(R.id.appicon);
			// Every row must show an icon drawable, not just a title.
			assertNotNull(icon.getDrawable());
		}
		// "alpha" coming before "Beta" shows the sort ignores case: plain String order would put
		// 'B' (66) before 'a' (97).
		assertEquals(List.of("alpha", "Beta", "Zeta"), titles);
	}
}
