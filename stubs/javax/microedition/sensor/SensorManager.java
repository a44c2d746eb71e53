// Stand-in for JSR 256 sensors (javax.microedition.sensor), which no package registry serves.
// The device has two sensors: battery_charge and network_field_intensity, in percent (see
// org.microemu.cldc.sensor.Connection for where the readings come from).
package javax.microedition.sensor;

import java.util.Vector;

public final class SensorManager {
	private static final SensorInfo[] SENSORS = { new SensorInfo("battery_charge", "device"),
			new SensorInfo("network_field_intensity", "device") };

	/** The sensors of that quantity and context type; null matches any. */
	public static SensorInfo[] findSensors(String quantity, String contextType) {
		Vector found = new Vector();
		for (int i = 0; i < SENSORS.length; i++) {
			if ((quantity == null || quantity.equals(SENSORS[i].getQuantity()))
					&& (contextType == null || contextType.equals(SENSORS[i].getContextType()))) {
				found.addElement(SENSORS[i]);
			}
		}
		SensorInfo[] result = new SensorInfo[found.size()];
		found.copyInto(result);
		return result;
	}
}
