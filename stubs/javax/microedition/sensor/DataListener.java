// Stand-in for JSR 256 sensors (javax.microedition.sensor), which no package registry serves.
package javax.microedition.sensor;

public interface DataListener {
	void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
