// Stand-in for the Nokia UI API's DeviceControl (com.nokia.mid.ui), which no package registry
// serves: it keeps the level of each light.
package com.nokia.mid.ui;

public final class DeviceControl {
	private static final int[] levels = new int[2];

	/** num 0 is the display backlight, 1 the keyboard; level runs from 0 to 100. */
	public static void setLights(int num, int level) {
		if (num < 0 || num >= levels.length || level < 0 || level > 100) {
			throw new IllegalArgumentException("light " + num + ", level " + level);
		}
		// Only stores the level and lights nothing, unlike a device.
		levels[num] = level;
	}
}
