// Stand-in for JSR 256 sensors (javax.microedition.sensor), which no package registry serves.
package javax.microedition.sensor;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {
	Data[] getData(int bufferSize) throws IOException;

	void setDataListener(DataListener listener, int bufferSize);

	void removeDataListener();
}
