/*
 * Holds a media app's title, package and receiver class name as plain mutable fields. A profile
 * stores one as its target app, and the package and receiver together name the component that is
 * sent play/pause keys.
 */
package com.alnoro.aroundsound;

/**
 * A media app that can be sent the play/pause key: its title, package and media-button receiver.
 */
public class App {
	private String title;
	private String packageName;
	private String receiverName;

	public String getTitle() {
		return title;
	}

	public void setTitle(String temp) {
		title = temp;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String temp) {
		packageName = temp;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public void setReceiverName(String temp) {
		receiverName = temp;
	}
}
