// Stand-in for JSR 256 sensors (javax.microedition.sensor), which no package registry serves.
package javax.microedition.sensor;

public final class SensorInfo {
	private final String quantity;
	private final String contextType;

	SensorInfo(String quantity, String contextType) {
		this.quantity = quantity;
		this.contextType = contextType;
	}

	public String getQuantity() {
		return quantity;
	}

	public String getContextType() {
		return contextType;
	}

	/** The URL that javax.microedition.io.Connector opens to read this sensor. */
	public String getUrl() {
		return "sensor:" + quantity + ";contextType=" + contextType;
	}
}
