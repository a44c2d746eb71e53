/*
 * Hosts the application as a MIDlet. The constructor creates the controller, and the platform's
 * lifecycle callbacks start, pause and shut that controller down before telling the platform the
 * state has changed. The start-up getters read named settings from the same controller.
 */
package com.gardatro.midp;

import javax.microedition.midlet.MIDlet;

import unnamed.AppController;
import unnamed.MidletApp;

/**
 * MIDlet that hosts the application.
 */
public class Main extends MIDlet {
	private AppController host = null;

	public static boolean enabled = true;

	/**
	 * Initializes the host application.
	 */
	public Main() {
		host = new MidletApp(this);
	}

	public void startApp() {
		if (host != null) {
			host.launch();
		} else {
			// Without a controller there is nothing to run, so the MIDlet ends itself through
			// destroyApp, which still reaches notifyDestroyed.
			destroyApp(true);
		}
	}

	public void destroyApp(boolean conditional) {
		if (host != null) {
			host.shutdown();
		}

		// Called after shutdown, so the controller finishes shutting down before the platform is
		// told the MIDlet has ended.
		notifyDestroyed();
	}

	/**
	 * Exits the application.
	 */
	public final void exit() {
		destroyApp(true);
	}

	public void pauseApp() {
		if (host != null) {
			host.setMediaPaused(false);
		}

		notifyPaused();
	}

	public final boolean isOffline() {
		return false;
	}

	public final boolean isDebugMode() {
		return false;
	}

	public final boolean isFullScreenBlocked() {
		return false;
	}

	public final String getStartJs() {
		return host.getSetting("StartJS");
	}

	public final String getStartXml() {
		return host.getSetting("StartXml");
	}

	public final String getIdleStartXml() {
		return host.getSetting("IdleStartXml");
	}
}
