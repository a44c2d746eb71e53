// Stand-in for JSR 256 sensors: the handler that MicroEmulator's Connector.open uses for
// "sensor:" URLs. Readings, in percent:
// - battery_charge: the system property "sensor.battery_charge" if set, else the capacity that
//   the first battery under /sys/class/power_supply reports, else 100 (the machine runs on mains);
// - network_field_intensity: the system property "sensor.network_field_intensity" if set, else
//   the link quality of the first interface in /proc/net/wireless (out of 70), else 100 (wired).
// With a listener, a sample is delivered every second.
package org.microemu.cldc.sensor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, SensorConnection {
	private String quantity;
	private Thread sampler;
	private boolean closed;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		String rest = name.substring("sensor:".length());
		connection.quantity = rest.indexOf(';') < 0 ? rest : rest.substring(0, rest.indexOf(';'));
		if (!connection.quantity.equals("battery_charge") && !connection.quantity.equals("network_field_intensity")) {
			throw new ConnectionNotFoundException("No sensor " + connection.quantity);
		}
		return connection;
	}

	int read() throws IOException {
		String set = System.getProperty("sensor." + quantity);
		if (set != null) {
			return Integer.parseInt(set.trim());
		}
		if (quantity.equals("battery_charge")) {
			File[] supplies = new File("/sys/class/power_supply").listFiles();
			for (int i = 0; supplies != null && i < supplies.length; i++) {
				File capacity = new File(supplies[i], "capacity");
				if (capacity.exists()) {
					return Integer.parseInt(firstLine(capacity).trim());
				}
			}
			return 100;
		}
		File wireless = new File("/proc/net/wireless");
		if (wireless.exists()) {
			BufferedReader in = new BufferedReader(new FileReader(wireless));
			try {
				String line;
				for (int n = 0; (line = in.readLine()) != null; n++) {
					String[] columns = line.trim().split("\\s+");
					if (n >= 2 && columns.length > 2) {
						return Math.min(100, (int) Float.parseFloat(columns[2]) * 100 / 70);
					}
				}
			} finally {
				in.close();
			}
		}
		return 100;
	}

	private static String firstLine(File file) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			return in.readLine();
		} finally {
			in.close();
		}
	}

	private Data[] sample(int count) throws IOException {
		final int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = read();
		}
		return new Data[] { new Data() {
			public int[] getIntValues() {
				return values;
			}
		} };
	}

	/**
	 * bufferSize is not checked here: 0 gives no values and a negative size throws
	 * NegativeArraySizeException; JSR 256 throws IllegalArgumentException below 1.
	 */
	public Data[] getData(int bufferSize) throws IOException {
		if (closed) {
			throw new IOException("Sensor connection closed");
		}
		return sample(bufferSize);
	}

	public synchronized void setDataListener(final DataListener listener, final int bufferSize) {
		removeDataListener();
		sampler = new Thread() {
			public void run() {
				while (sampler == this) {
					try {
						Thread.sleep(1000);
						if (sampler == this) {
							// isDataLost is always false here.
							listener.dataReceived(Connection.this, sample(bufferSize), false);
						}
					} catch (Exception e) {
						return;
					}
				}
			}
		};
		sampler.setDaemon(true);
		sampler.start();
	}

	public synchronized void removeDataListener() {
		sampler = null;
	}

	public void close() {
		removeDataListener();
		closed = true;
	}
}
