// Stand-in for the Sony Ericsson application manager (com.sonyericsson.ams), which no package
// registry serves: an installed suite, described by its JAD and manifest.
package com.sonyericsson.ams;

import java.util.Hashtable;

public final class Application {
	public static final class EntryPoint {
		public String name;
		public String className;
	}

	private final Hashtable properties;
	private final EntryPoint[] entryPoints;
	boolean removed = false;
	private boolean started = false;

	Application(Hashtable properties, EntryPoint[] entryPoints) {
		this.properties = properties;
		this.entryPoints = entryPoints;
	}

	private void check() throws NoSuchApplicationException {
		if (removed) {
			throw new NoSuchApplicationException("The suite was deleted");
		}
	}

	public String getProperty(String key) {
		return (String) properties.get(key);
	}

	public String getSuiteName() throws NoSuchApplicationException {
		check();
		return getProperty("MIDlet-Name");
	}

	public String getVendor() throws NoSuchApplicationException {
		check();
		return getProperty("MIDlet-Vendor");
	}

	public boolean isDeletable() throws NoSuchApplicationException {
		check();
		return true;
	}

	/** 1 for a suite that came with the phone, 0 for an installed one. */
	public int getStatus() throws NoSuchApplicationException {
		check();
		return 0;
	}

	/** 1 (games) for a suite whose MIDlet-Category is "Game", else 0 (applications). */
	public int getFolder() throws NoSuchApplicationException {
		check();
		return "Game".equalsIgnoreCase(getProperty("MIDlet-Category")) ? 1 : 0;
	}

	public EntryPoint[] getEntryPoints() throws NoSuchApplicationException {
		check();
		return entryPoints;
	}

	public boolean isStarted() throws NoSuchApplicationException {
		check();
		return started;
	}

	public void start() throws NoSuchApplicationException {
		start(entryPoints[0].className);
	}

	public void start(String className) throws NoSuchApplicationException {
		check();
		for (int i = 0; i < entryPoints.length; i++) {
			if (entryPoints[i].className.equals(className)) {
				started = true;
				return;
			}
		}
		throw new IllegalArgumentException(className + " is not a MIDlet of this suite");
	}

	public void stop() throws NoSuchApplicationException {
		check();
		started = false;
	}
}
