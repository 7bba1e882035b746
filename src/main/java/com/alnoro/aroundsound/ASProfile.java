/*
 * Holds one numbered set of listening settings and keeps it in the default shared preferences,
 * with each key built from a setting name followed by the profile index. Callers construct a
 * profile with an index, call load to fill every field from stored values or defaults, change
 * fields through the setters, and call save to write them back. The index only affects key names,
 * so changing it with setIndex before save writes the same settings to another slot. Save needs a
 * non-null target media app, which load creates or setTargetMediaApp supplies.
 */
package com.alnoro.aroundsound;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ASProfile {
	/**
	 * Suffix appended to every preference key, so profile 2 reads and writes "trigger2", "notify2"
	 * and so on.
	 */
	private int index;
	private boolean streetMode;
	private boolean muteMusic;
	private boolean resume;
	private int trigger; 
	private App targetMediaApp;
	/**
	 * The false initialiser only matters before load, which overwrites it from the stored value.
	 */
	private boolean autoLaunch = false;
	private boolean bluetoothMic;
	private boolean headphonesExit;
	private boolean powerExit;
	private int timeout_duration;
	private int timeout_volume;
	private boolean notify;
	private boolean launchBackground;
	private int minOverThreshCount; //how often should there be an over threshold value before engaging street mode

	public ASProfile(int index_t) {
		index = index_t;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int temp) {
		index = temp;
	}
	
	public void setMinOverThreshCount(int temp) {
		minOverThreshCount = temp;
	}
	
	public int getMinOverThreshCount() {
		return minOverThreshCount;
	}

	public void setStreetMode(boolean temp) {
		streetMode = temp;
	}
	
	public boolean getStreetMode() {
		return streetMode;
	}
	
	public void setMuteMusic(boolean temp) {
		muteMusic = temp;
	}
	
	public boolean getMuteMusic() {
		return muteMusic;
	}
	
	public void setResume(boolean temp) {
		resume = temp;
	}
	
	public boolean getResume() {
		return resume;
	}

	public int getTrigger() {
		return trigger;
	}
	
	public void setTrigger(int temp) {
		trigger = temp;
	}
	
	public void setTargetMediaApp(App temp) {
		targetMediaApp = temp;
	}

	public App getTargetMediaApp() {
		return targetMediaApp;
	}
	
	public void setAutoLaunch(boolean temp) {
		autoLaunch = temp;
	}
	
	public boolean getAutoLaunch() {
		return autoLaunch;
	}
	
	public void setBluetoothMic(boolean temp) {
		bluetoothMic = temp;
	}
	
	public boolean getBluetoothMic() {
		return bluetoothMic;
	}
	
	public void setHeadphonesExit(boolean temp) {
		headphonesExit = temp;
	}
	
	public boolean getHeadphonesExit() {
		return headphonesExit;
	}
	
	public void setPowerExit(boolean temp) {
		powerExit = temp;
	}
	
	public boolean getPowerExit() {
		return powerExit;
	}

	public int getTimeout_duration() {
		return timeout_duration;
	}
	
	public void setTimeout_duration(int temp) {
		timeout_duration = temp;
	}
	
	public int getTimeout_volume() {
		return timeout_volume;
	}
	
	public void setTimeout_volume(int temp) {
		timeout_volume = temp;
	}
	
	public void setNotify(boolean temp) {
		notify = temp;
	}
	
	public boolean getNotify() {
		return notify;
	}
	
	public void setLaunchBackground(boolean temp) {
		launchBackground = temp;
	}
	
	public boolean getLaunchBackground() {
		return launchBackground;
	}
	
	public void load(Context c) {
		// Every field is reassigned here, so values set earlier through the setters are replaced;
		// a profile never saved gets the defaults shown, for example trigger and
		// minOverThreshCount 30, timeout_duration 7 and timeout_volume 8.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);

		// The key text "street mode" contains a space and must stay identical to the one in save,
		// or the stored value is not found.
		streetMode = settings.getBoolean("street mode" + Integer.toString(index), false);
		muteMusic = settings.getBoolean("muteMusic" + Integer.toString(index), false);
		resume = settings.getBoolean("resume" + Integer.toString(index), true);
		trigger = settings.getInt("trigger" + Integer.toString(index), 30);	
		// A fresh App is built on every load, so an App obtained earlier from getTargetMediaApp is
		// no longer this profile's target afterwards.
		targetMediaApp = new App();
		targetMediaApp.setPackageName(settings.getString("targetMediaAppPackage" + Integer.toString(index), ""));
		// With nothing stored, the title reads "Default" and the package and receiver read as
		// empty strings.
		targetMediaApp.setTitle(settings.getString("targetMediaAppTitle" + Integer.toString(index), "Default"));
		targetMediaApp.setReceiverName(settings.getString("targetMediaAppReceiver" + Integer.toString(index), ""));
		autoLaunch = settings.getBoolean("autoLaunch" + Integer.toString(index), false);
		bluetoothMic = settings.getBoolean("bluetoothMic" + Integer.toString(index), false);
		headphonesExit = settings.getBoolean("headphonesExit" + Integer.toString(index), true);
		powerExit = settings.getBoolean("powerExit" + Integer.toString(index), true);
		timeout_duration = settings.getInt("timeout_duration" + Integer.toString(index), 7);
		timeout_volume = settings.getInt("timeout_volume" + Integer.toString(index), 8);
		notify = settings.getBoolean("notify" + Integer.toString(index), true);
		launchBackground = settings.getBoolean("launchBackground" + Integer.toString(index), false);
		minOverThreshCount = settings.getInt("minOverThreshCount" + Integer.toString(index), 30);	

	}

	public void save(Context c) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);

		SharedPreferences.Editor settingsEditor = settings.edit();

		settingsEditor.putBoolean("street mode" + Integer.toString(index), streetMode);			
		settingsEditor.putBoolean("muteMusic" + Integer.toString(index), muteMusic);
		settingsEditor.putBoolean("resume" + Integer.toString(index), resume);
		settingsEditor.putInt("trigger" + Integer.toString(index), trigger);
		settingsEditor.putString("targetMediaAppTitle" + Integer.toString(index), targetMediaApp.getTitle());
		// When the title is "Default" in any letter case, the package and receiver keys are left
		// untouched, so whatever they held before stays stored and comes back on the next load.
		if (!targetMediaApp.getTitle().equalsIgnoreCase("Default")) {
			settingsEditor.putString("targetMediaAppPackage" + Integer.toString(index), targetMediaApp.getPackageName());
			settingsEditor.putString("targetMediaAppReceiver" + Integer.toString(index), targetMediaApp.getReceiverName());
		}
		settingsEditor.putBoolean("autoLaunch" + Integer.toString(index), autoLaunch);
		settingsEditor.putBoolean("bluetoothMic" + Integer.toString(index), bluetoothMic);
		settingsEditor.putBoolean("headphonesExit" + Integer.toString(index), headphonesExit);
		settingsEditor.putBoolean("powerExit" + Integer.toString(index), powerExit);
		settingsEditor.putInt("timeout_duration" + Integer.toString(index), timeout_duration);
		settingsEditor.putInt("timeout_volume" + Integer.toString(index), timeout_volume);
		settingsEditor.putBoolean("notify" + Integer.toString(index), notify);
		settingsEditor.putBoolean("launchBackground" + Integer.toString(index), launchBackground);
		settingsEditor.putInt("minOverThreshCount" + Integer.toString(index), minOverThreshCount);		
		
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a load right after save already sees the new values.
		settingsEditor.apply();

	}	
	
}
