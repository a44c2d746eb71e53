// Stand-in for the part of MMAPI (JSR 135) that MicroEmulator lacks.
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
	int USE_DIRECT_VIDEO = 1;

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	int getSourceWidth();

	int getSourceHeight();

	void setVisible(boolean visible);
}
