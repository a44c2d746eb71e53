package unnamed;

/** Proxy for rendering operations. */
public interface Display2 {
	/** Starts the display. */
	public void start();
	/** Stops the display. */
	public void stop();
	/** Proxy for Canvas.getWidth(). */
	public int getWidth();
	/** Proxy for Canvas.getHeight(). */
	public int getHeight();
	/** Proxy for Canvas.setFullScreenMode(). */
	public void setFullScreenMode(boolean fullScreen);
	/** Proxy for Canvas.repaint(). */
	public void repaint(int x, int y, int width, int height);
	/** Returns whether the given key is pressed. */
	public boolean isKeyPressed(int keyCode);
}
