/*
 * Drives painting and input for the page set as listener on a canvas. The constructor starts an
 * event loop thread that drains a ten-slot ring buffer of queued key and pointer events into the
 * page until stop() is called. startPainting() starts a second thread that, every 70 ms, advances
 * the page animation and repaints the dirty rectangle that addDirtyRegion() grows. paintTo()
 * renders the page into an offscreen image the size of the canvas and copies it out. The flags
 * byte gates both paths: 0x01 pauses repainting, and 0x20 lets pointer presses into the queue.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Repainter implements Runnable {
	public final Display2 canvas;
	
	/**
	 * Recreated by paintTo() whenever its size no longer matches the canvas, so a rotated or
	 * resized screen gets a fresh buffer.
	 */
	public ImageHolder icon = null;
	
	/**
	 * Static and set to true by each pointer callback below; nothing in this class clears it.
	 */
	public static boolean dirty = false;
	
	// Paint-related flags
	/**
	 * Flag byte which holds several behavioral flags:<br>
	 * 0x01 - Paint thread is paused.<br>
	 * 0x04 - Cleared after each paint.<br>
	 * 0x20 - Page is active.<br>
	 */
	public byte flags;
	
	// Paint-related variables
	public int width = -1;
	/**
	 * width and height stay -1 until startPainting() first copies the canvas size; after that this
	 * class does not refresh them, and they bound requestRepaint() and the busy-indicator
	 * centering.
	 */
	public int height = -1;
	
	private Thread thread;
	/**
	 * Read by the paint thread on every loop; stopPainting() clears it to end that thread.
	 */
	private boolean running;
	/**
	 * Accumulated dirty rectangle; all four at -1 means nothing is pending.
	 */
	private int clipX, clipY, clipWidth, clipHeight;
	private boolean started = false;
	
	private AppController display;
	public Page listener = null;
	
	/**
	 * Last result of the page's updateAnimation(); while true the paint thread keeps the dirty
	 * rectangle, so the same area repaints each cycle.
	 */
	private boolean repaintPending = false;
	/**
	 * Set by paintTo() when a paint leaves nothing pending; the paint thread then runs the page's
	 * redraw handler once and clears it.
	 */
	private boolean clipDirty = false;
	
	public boolean fullScreen;
	
	public Vector pendingItems = new Vector();
	
	private boolean looping;
			
	/**
	 * readIndex stays in 0..9, and writeIndex runs up to readIndex + 10 and is taken modulo 10
	 * when storing.
	 */
	private int readIndex, writeIndex;
	private PaintEvent[] eventQueue;
	
	public ScriptValue attributes;

	/**
	 * The event thread starts here, before any listener exists; events it polls while listener is
	 * null are dropped.
	 */
	public Repainter(AppController host, Display2 screenArg) {
		canvas = screenArg;
		display = host;
		
		attributes = new ScriptValue();
		
		fullScreen = display.isVisible();
		
		flags &= ~0x10;
		
		writeIndex = 0;
		readIndex = 0;
		eventQueue = new PaintEvent[10];
		
		looping = true;
		
		Thread eventLoopThread = new Thread(this);
		eventLoopThread.setPriority(Thread.MAX_PRIORITY - 4);
		eventLoopThread.start();
	}

	public final void show() {
		Hashtable table = new Hashtable();
		
		// clearClip() comes first so that addDirtyRegion() replaces, rather than merges, any old
		// rectangle with the whole-page one.
		setFullScreen(display.isVisible());
		clearClip();
		addDirtyRegion(0, 0, width, height);
		
		canvas.start();
	}

	// Sets the clipping rectangle to encompass the entire canvas.
	// Used internally to prepare for dirty region drawing
	// e.g. by startPainting().
	private void resetClipToCanvas() {
		clipX = 0;
		clipY = 0;
		clipWidth = canvas.getWidth();
		clipHeight = canvas.getHeight();
	}
	
	private void clearClip() {
		clipX = -1;
		clipY = -1;
		clipWidth = -1;
		clipHeight = -1;
	}
	
	/**
	 * With no listener this reports no clip, so addDirtyRegion() overwrites instead of merging.
	 */
	private boolean hasClip() {
		if (listener != null && clipX != -1 && clipY != -1 && clipWidth != -1 && clipHeight != -1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Merges the new rectangle into the pending one as their bounding box; for example, pending
	 * (10,10,20,20) plus (0,5,15,10) gives right 30, bottom 30 and so (0,5,30,25).
	 */
	public final void addDirtyRegion(int x, int y, int width, int height) {
		if (hasClip()) {
			int clipRight = x + width;
			if (clipRight < clipWidth + clipX) {
				clipRight = clipWidth + clipX;
			}
			
			int clipBottom = y + height;
			if (clipBottom < clipHeight + clipY) {
				clipBottom = clipHeight + clipY;
			}
			
			clipX = (x < clipX) ? x : clipX;
			clipY = (y < clipY) ? y : clipY;
			
			clipWidth = clipRight - clipX;
			clipHeight = clipBottom - clipY;
		} else {
			clipX = x;
			clipY = y;
			clipWidth = width;
			clipHeight = height;
		}
	}

	/**
	 * Painting starts before the page's onShow(), so the page is already active when it is told it
	 * is visible.
	 */
	public final void onShow() {
		startPainting();
		
		if (listener != null) {
			listener.onShow();
		}
	}

	/**
	 * The page hears onHide() before the paint thread ends, and deactivate() then runs its
	 * onPrepare() and clears the active bit.
	 */
	public final void onHide() {
		if (listener != null) {
			listener.onHide();
		}
		stopPainting();
	}

	/**
	* Paints the current page and, while a message is shown,
	* the busy indicator.
	**/
	public final void paintTo(GraphicsContext graphics) {
		// The page is drawn into the screen buffer, icon, which is then copied to the canvas; the
		// QA service captures the screen from it.
		if (icon == null || icon.getWidth() != canvas.getWidth() || icon.getHeight() != canvas.getHeight()) {
			icon = new ImageHolder(Image.createImage(canvas.getWidth(), canvas.getHeight()));
		}
		GraphicsContext iconGraphics = new GraphicsContext(icon.image.getGraphics());
		// Copying the caller's clip limits the page paint to the area being repainted; the rest of
		// the buffer keeps the previous frame.
		iconGraphics.setClip(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
		if (listener != null) {
			listener.paintClipped(iconGraphics, 0, 0);
		}
		flags &= ~0x4;
		
		if (display.isMessageShown() && display.getMessage() != null && display.isRepaintEnabled()) {
			paintBusyIndicator(iconGraphics);
		}
		
		iconGraphics.drawText("", -1, -1, 1);
		graphics.drawImage(icon, 0, 0);
		
		// A paint with no pending rectangle and no running animation has settled, so the next
		// paint-thread cycle fires the redraw handler.
		if (!hasClip() && !repaintPending) {
			clipDirty = true;
		}
	}
	
	private void paintBusyIndicator(GraphicsContext graphics) {
		int fontIndex = 0;
		TextFont font = TextFont.create(1, 1, 1, display.getDialogFactory());
		int fontColor = 0xffffff;
		font.color = fontColor;
		
		// The box is 10 pixels wider and 4 taller than the text and centered; with text width 60
		// and width 240, messageWidth is 70 and x is 85.
		int messageWidth = font.stringWidth(display.getMessage()) + 10;
		int messageHeight = font.height + 4;
		int x = (width - messageWidth) / 2;
		int y = (height - messageHeight) / 2;
		
		graphics.setColor(0x000000);
		graphics.fillRect(x, y, messageWidth, messageHeight);
		graphics.setColor(0xffffff);
		graphics.drawRect(x, y, messageWidth, messageHeight);
		if ((System.currentTimeMillis() & 40) != 0) {
			font.drawString(graphics, display.getMessage(), x + 5, y + 2, 1);
		}
	}

	public final void pointerPressed(int x, int y) {
		dirty = true;
		
		// Presses are dropped while a message is shown, a render runs or a page loads, and also
		// while the active bit 0x20 is clear.
		if (display.isMessageShown() || display.isRendering() || display.isLoadingPage()) {
			return;
		}
		
		if ((flags & 0x20) == 0) {
			return;
		}
		
		// Stored as (y, x); run() swaps them back when it calls handleKey(x, y).
		enqueue(y, x, true);
	}

	public final void queueKeyEvent(int key) {
		enqueue(key, 0, false);
	}

	public final void notifyShown() {
		if (listener != null) {
			listener.onTouchUp();
		}
	}

	public final void pointerEvent(int x, int y) {
		dirty = true;
		
		if (listener != null) {
			listener.onTouchDown(x, y);
		}
	}

	public final void pointerReleased(int x, int y) {
		dirty = true;
		
		if (listener != null) {
			listener.onTouchMove(x, y);
		}
	}
  
	private void deactivate() {
		if (listener != null) {
			listener.onPrepare();
		}
		flags &= ~0x20;
	}

	private void activate() {
		if (listener != null) {
			listener.onInit();
		}
		// 0x2e sets the active bit 0x20 along with 0x02, 0x04 and 0x08.
		flags |= 0x2e;
	}

	private synchronized final void refreshListener() {
		listener.setFocus(true);
	}

	/**
	 * true sets the pause bit 0x01; false clears it and sets 0x0e.
	 */
	public final void setPaintFlag(boolean isLoading) {
		if (!isLoading) {
			flags &= ~01;
			flags |= 0x0e;
		} else {
			flags |= 01;
		}
	}

	public final void startPainting() {
		if (!started) {
			started = true;
			repaintPending = false;
			clipDirty = false;
			setFullScreen((listener != null) ? listener.fullScreen : fullScreen);
			resetClipToCanvas();
			setPaintFlag(false);
			thread = new Thread() {
				public void run() {
					// A thread that a stop and a new start replaced ends too.
					while (running && thread == this) {
						try {
							try {
								Thread.sleep(70);
							} catch (InterruptedException interrupt) {}
							
							long updateTime = System.currentTimeMillis();
							if (listener != null){
								repaintPending = listener.updateAnimation(updateTime);
							}
							
							// While paused, the animation still advances, but the rectangle is
							// kept and nothing repaints.
							if ((flags & 1) != 0) {
								continue;
							}
							if (hasClip()) {
								clipDirty = false;
								
								// The rectangle is copied before clearClip() can reset it; the
								// last two values are width and height, not corner points.
								int x1 = clipX;
								int y1 = clipY;
								int x2 = clipWidth;
								int y2 = clipHeight;
								
								if (!repaintPending) {
									clearClip();
								}
								
								canvas.repaint(x1, y1, x2, y2);
							}
							
							if (clipDirty) {
								clipDirty = false;
								
								if (listener != null && listener.onRedrawHandler != null) {
									display.getPageEngine().invoke(listener.onRedrawHandler, listener);
								}
							}
							
						} catch (RuntimeException e) {
							// A runtime error is reported and the loop goes on to its next cycle.
							display.handleError(new ErrorInfo(e.toString(), "UI state", 1));
						}
					}
				}
			};
			try {
				running = true;
				thread.start();
			} catch (IllegalStateException e) {
				display.handleError(new ErrorInfo(e.toString(), "Paint thread start", 1));
			}
			// Gives the page focus when nothing in it is selected; this also runs on repeated
			// starts.
			if (listener != null && listener.getSelectedWidget() == null) {
				refreshListener();
			}
			// Captured only while still -1, so the size from the first start is kept.
			height = (height == -1) ? canvas.getHeight() : height;
			width = (width == -1) ? canvas.getWidth() : width;
			activate();
		} else if (listener != null && listener.getSelectedWidget() == null) {
			refreshListener();
		}
		canvas.stop();
	}

	public final void setFullScreen(boolean fullScreen) {
		if (fullScreen && display.getMidlet().isFullScreenBlocked()) {
			return;
		}
		canvas.setFullScreenMode(fullScreen);
	}

	/**
	 * The thread is not interrupted; it exits at its next loop check, after its current sleep.
	 */
	public final void stopPainting() {
		started = false;
		if (thread != null) {
			running = false;
			thread = null;
		}
		deactivate();
	}

	/**
	 * attributes mirrors the current page: type 8 holding the page, or type 0 when cleared.
	 */
	public final void setListener(Page page) {
		listener = page;
		byte type;
		
		if (listener == null) {
			type = (byte) 0;
		} else {
			type = (byte) 8;
		}
		attributes.setType(type);
		attributes.objectValue = page;
	}

	/**
	 * Needs a listener. For "ui.menu.ok", the prefix is stripped, "menu" is looked up with
	 * findChild on the page, and "ok" with findChild on that result; a single name such as "ok"
	 * uses findDescendant on the page instead.
	 */
	public final UiComponent findElement(String path) {
		if (path == null || path.length() < 3) {
			return null;
		}
		if (path.substring(0, 3).equals("ui.")) {
			path = path.substring(3, path.length());
		}

		UiComponent result = null;
		for (int nextDelim = path.indexOf("."); nextDelim > -1; nextDelim = path.indexOf(".")) {
			if (result == null) {
				result = listener.findChild(path.substring(0, nextDelim));
			} else {
				result = result.findChild(path.substring(0, nextDelim));
			}
			
			path = path.substring(nextDelim + 1, path.length());
		}
		
		if (result == null) {
			result = listener.findDescendant(path);
		} else {
			result = result.findChild(path);
		}
		
		return result;
	}

	public final void clearListener() {
		if (listener != null) {
			listener.removeAllChildren(false);
			setListener(null);
			pendingItems = new Vector();
		}
	}

	public final void requestRepaint() {
		canvas.repaint(0, 0, width, height);
	}
	
	private synchronized PaintEvent pollEvent() {
		PaintEvent event;
		
		// Example: readIndex 9, writeIndex 12 returns slot 9, then both shift by 10 to 0 and 2,
		// keeping the count at 2.
		if (readIndex < writeIndex) {
			event = eventQueue[readIndex++];
			if (readIndex >= 10) {
				readIndex -= 10;
				writeIndex -= 10;
			}
			return event;
		} else {
			// An empty queue rewinds both indices to 0.
			writeIndex = 0;
			readIndex = 0;
			return null;
		}
	}
	
	private synchronized void enqueue(int primary, int secondary, boolean isPointer) {
		// When ten events are waiting, new ones are dropped; notify() wakes run() from its wait.
		if (writeIndex - readIndex < 10) {
			eventQueue[writeIndex++ % 10] = new PaintEvent(primary, secondary, isPointer);
			notify();
		}
	}
	
	public void run() {
		while (looping) {
			try {
				PaintEvent event = pollEvent();
				if (event == null) {
					synchronized (this) {
						// Waits at most 50 ms, so the loop rechecks looping even when no event
						// arrives.
						wait(50);
						continue;
					}
				}
				
				if (event.isPointer && listener != null) {
					listener.handleKey(event.secondary, event.primary);
				} else if (listener != null) {
					listener.onStateChange(event.primary);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	public final void stop() {
		looping = false;
	}
	
	/**
	* Queued input event handed to the event loop thread.
	**/
	private static final class PaintEvent {
		public int primary;
		public int secondary;
		public boolean isPointer;

		private PaintEvent(int primary, int secondary, boolean isPointer) {
			this.primary = primary;
			this.secondary = secondary;
			this.isPointer = isPointer;
		}
	}
	
}
