package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * What the MIDlet shows while it starts: a blank screen, with the "please wait" text when
 * showInfo is set.
 */
public final class ScreenWrapper extends Canvas {
	private final boolean showInfo;

	public ScreenWrapper(boolean fullScreen, boolean showInfo) {
		setFullScreenMode(fullScreen);
		this.showInfo = showInfo;
	}

	protected void paint(Graphics g) {
		// The whole canvas is filled white before the text is drawn.
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (showInfo) {
			g.setColor(0);
			// The text is centred across the width, with its baseline on the middle line.
			g.drawString(LocaleStrings.getString("please_wait"), getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.BASELINE);
		}
	}
}
