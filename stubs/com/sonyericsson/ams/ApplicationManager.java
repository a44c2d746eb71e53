// Stand-in for the Sony Ericsson application manager (com.sonyericsson.ams), which no package
// registry serves: a registry of the suites installed in this run. installApplication reads the
// JAD and the JAR through javax.microedition.io.Connector (file:// or http://), checks them and
// records the suite.
package com.sonyericsson.ams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

public final class ApplicationManager {
	private static final ApplicationManager instance = new ApplicationManager();

	private static final String[] REQUIRED = { "MIDlet-Name", "MIDlet-Vendor", "MIDlet-Version",
			"MIDlet-Jar-Size", "MIDlet-1" };

	private final Vector applications = new Vector();

	public static ApplicationManager getApplicationManager() {
		return instance;
	}

	public synchronized Application[] getApplications() {
		Application[] result = new Application[applications.size()];
		applications.copyInto(result);
		return result;
	}

	public synchronized Application getApplication(String name, String vendor) throws NoSuchApplicationException {
		for (int i = 0; i < applications.size(); i++) {
			Application app = (Application) applications.elementAt(i);
			if (name.equals(app.getProperty("MIDlet-Name")) && vendor.equals(app.getProperty("MIDlet-Vendor"))) {
				return app;
			}
		}
		throw new NoSuchApplicationException(name + " by " + vendor + " is not installed");
	}

	public void installApplication(String jadUrl, String jarUrl, boolean overwrite)
			throws InvalidDescriptorException, InvalidResourceException, IOException {
		Hashtable properties = new Hashtable();
		String[] lines = new String(read(jadUrl), "UTF-8").split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				properties.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
		}
		for (int i = 0; i < REQUIRED.length; i++) {
			if (properties.get(REQUIRED[i]) == null) {
				throw new InvalidDescriptorException("The JAD has no " + REQUIRED[i]);
			}
		}
		Vector entries = new Vector();
		for (int n = 1; properties.get("MIDlet-" + n) != null; n++) {
			String[] parts = ((String) properties.get("MIDlet-" + n)).split(",");
			if (parts.length != 3 || parts[2].trim().length() == 0) {
				throw new InvalidDescriptorException("MIDlet-" + n + " is not \"name, icon, class\"");
			}
			Application.EntryPoint entry = new Application.EntryPoint();
			entry.name = parts[0].trim();
			entry.className = parts[2].trim();
			entries.addElement(entry);
		}
		int size;
		try {
			size = Integer.parseInt((String) properties.get("MIDlet-Jar-Size"));
		} catch (NumberFormatException e) {
			throw new InvalidDescriptorException("MIDlet-Jar-Size is not a number");
		}
		byte[] jar = read(jarUrl);
		if (jar.length != size) {
			throw new InvalidResourceException("The JAR has " + jar.length + " bytes, the JAD says " + size);
		}
		Manifest manifest = null;
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar));
		for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
			if (e.getName().equals("META-INF/MANIFEST.MF")) {
				manifest = new Manifest(zip);
			}
		}
		if (manifest == null) {
			throw new InvalidResourceException("The JAR has no manifest");
		}
		for (java.util.Iterator keys = manifest.getMainAttributes().keySet().iterator(); keys.hasNext();) {
			Object key = keys.next();
			if (properties.get(key.toString()) == null) {
				properties.put(key.toString(), manifest.getMainAttributes().get(key));
			}
		}
		Application.EntryPoint[] points = new Application.EntryPoint[entries.size()];
		entries.copyInto(points);
		synchronized (this) {
			try {
				Application old = getApplication((String) properties.get("MIDlet-Name"),
						(String) properties.get("MIDlet-Vendor"));
				if (!overwrite) {
					throw new InvalidDescriptorException("The suite is installed already");
				}
				remove(old);
			} catch (NoSuchApplicationException e) {
			}
			applications.addElement(new Application(properties, points));
		}
	}

	public synchronized void deleteApplication(String name, String vendor) throws NoSuchApplicationException {
		Application app = getApplication(name, vendor);
		if (!app.isDeletable()) {
			throw new SecurityException(name + " cannot be deleted");
		}
		remove(app);
	}

	private void remove(Application app) {
		app.removed = true;
		applications.removeElement(app);
	}

	private static byte[] read(String url) throws IOException {
		InputConnection connection = (InputConnection) Connector.open(url, Connector.READ);
		try {
			InputStream in = connection.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			connection.close();
		}
	}
}
