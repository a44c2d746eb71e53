// Stand-in for JSR 256 sensors (javax.microedition.sensor), which no package registry serves.
package javax.microedition.sensor;

public interface Data {
	int[] getIntValues();
}
