package unnamed;

/**
 * Root page widget. An extended {@link ScrollContainer} that sizes itself to the screen,
 * passes touches to child widgets, manages focus, computes swipe gestures and forwards
 * them to the touched element, forwards unconsumed keys to a script keypad handler, and
 * holds the page lifecycle handlers (load/redraw/show/hide/resize). Exposes the scripting
 * builtins `getFocusedItemName` and `getFocusedItem` for runtime focus queries.
 */
public final class Page extends ScrollContainer {
	private boolean shrinkToFit, stretchToFit;
	/**
	 * create a new page.
	 * @param context the application controller
	 */
	public Page(AppController context) {
		super(context);
		displayName = "";
		bgColor = 0x00ffffff;
		// Component ids restart from zero for each new page, so ids are numbered per page.
		UiComponent.resetIds();
		// Must run after super() so that host is set; the page then takes the canvas size and is
		// marked as explicitly sized.
		fitToScreen();
		shrinkToFit = false;
		stretchToFit = false;
		// copy the fullscreen attribute
		fullScreen = host.getScreen().fullScreen;
	}
	
	private void fitToScreen() {
		// the page always takes the size of the screen canvas
		width = host.getScreen().canvas.getWidth();
		height = host.getScreen().canvas.getHeight();
		// Reports a change of kind 3 on this page itself after width and height are replaced by
		// the canvas size.
		onChildEvent(this, 3);
		// With both marked as specified, the page keeps the canvas size and is not sized by its
		// content.
		widthSpecified = true;
		heightSpecified = true;
	}
	
	/**
	 * Handler set by the onload attribute.
	 */
	public ChangeListener onLoadHandler = null;
	/**
	 * Handler set by the onredraw attribute.
	 */
	public ChangeListener onRedrawHandler = null;
	/**
	 * Show, hide and resize handlers are private and can be read back only through
	 * applySubclassAttribute.
	 */
	private ChangeListener onShowHandler = null;
	private ChangeListener onHideHandler = null;
	private ChangeListener onResizeHandler = null;
	/**
	 * Holds a script function name that is looked up on every unconsumed key, so a name with no
	 * function is ignored without error.
	 */
	private String keypadHandler = null; // name of the script function that receives unconsumed keys
	// value of the idle attribute
	private boolean idle = false;
	/**
	 * If true, the Page is displayed in fullscreen mode.
	 */
	public boolean fullScreen;
	/**
	 * Guards focus changes and key dispatch, so a key is never handled while a touch is moving
	 * focus.
	 */
	private Object lock = new Object();
	private InteractiveElement focusedElement;
	private long touchStartTime = 0;
	private boolean dragged = false;
	/**
	 * True when a ScrollContainer took the pointer-down; it then gets the move and up events
	 * itself.
	 */
	private boolean childDown = false;
	/**
	 * True when a ScrollContainer started a drag; moves are then passed to dragTo.
	 */
	private boolean childMove = false;
	private int gesture = 0;
	/**
	 * -1 marks no touch in progress; startX and startY are reset to -1 on touch up.
	 */
	private int startX = -1;
	private int startY = -1;

	/**
	 * Interprets the page attributes; the lifecycle handlers, keypadhandler, idle and fullscreen.
	 */
	public final boolean applyAttribute(String name, ScriptValue value) {
		if (name.equals("onload")) {
			if (value != null) {
				// The onload handler is created with an empty name, unlike the other handlers,
				// which are named after their attribute.
				onLoadHandler = host.createAction("", -1, 0, value, this);
			} else {
				onLoadHandler = null;
			}
			return true;
		} else if (name.equals("onredraw")) {
			if (value != null) {
				onRedrawHandler = host.createAction("onredraw", -1, 0, value, this);
			} else {
				onRedrawHandler = null;
			}
			return true;
		} else if (name.equals("onshow")) {
			if (value != null) {
				onShowHandler = host.createAction("onshow", -1, 0, value, this);
			} else {
				onShowHandler = null;
			}
			return true;
		} else if (name.equals("onhide")) {
			if (value != null) {
				onHideHandler = host.createAction("onhide", -1, 0, value, this);
			} else {
				onHideHandler = null;
			}
			return true;
		} else if (name.equals("onresize")) {
			if (value != null) {
				onResizeHandler = host.createAction("onresize", -1, 0, value, this);
			} else {
				onResizeHandler = null;
			}
			return true;
		} else if (name.equals("keypadhandler")) {
				// A null value clears the keypad handler, as for the other handlers.
				keypadHandler = value != null ? value.toString() : null;
				return true;
		} else if (name.equals("idle")) {
			// Compared before assignment, so a repaint happens only when the idle state actually
			// flips.
			boolean needsNotify = idle != value.toBoolean();
			idle = value.toBoolean();
			if (!layoutSuspended && needsNotify) {
				// repaint the page when the idle state changes
				notifyParent(this, width, height);
			}
			// Sizes the page to the canvas again whether or not the value changed.
			fitToScreen();
			return true;
		} else if (name.equals("fullscreen")) {
			fullScreen = value.toBoolean();
			if (!layoutSuspended) {
				// While layout is suspended only the flag is stored, and host visibility is left
				// as it was.
				host.setVisible(fullScreen);
			}
			fitToScreen();
			return true;
		} else {
			return super.applyAttribute(name, value);
		}
	}
	
	/**
	 * Reads page attributes into the given value, delegating to
	 * parent {@link ScrollContainer#applySubclassAttribute(String, ScriptValue)} for 
	 * other attributes.
	 * @param name the name of the attribute
	 * @param value will hold the value of the attribute
	 * @return true if the attribute was found, false if it does not exist
	 */
	public final boolean applySubclassAttribute(String name, ScriptValue value) {
		if (name.equals("keypadhandler")) {
			value.setString(keypadHandler);
			return true;
		}
		if (name.equals("idle")) {
			value.setBoolean(idle);
			return true;
		}
		if (name.equals("fullscreen")) {
			value.setBoolean(fullScreen);
			return true;
		}
		if (name.equals("onredraw")) {
			if (onRedrawHandler != null) {
				value.assign(onRedrawHandler.getValueHolder());
			} else {
				value.setNull();
			}
			return true;
		}
		if (name.equals("onshow")) {
			if (onShowHandler != null) {
				value.assign(onShowHandler.getValueHolder());
			} else {
				value.setNull();
			}
			return true;
		}
		if (name.equals("onhide")) {
			if (onHideHandler != null) {
				value.assign(onHideHandler.getValueHolder());
			} else {
				value.setNull();
			}
			return true;
		}
		if (name.equals("onresize")) {
			if (onResizeHandler != null) {
				value.assign(onResizeHandler.getValueHolder());
			} else {
				value.setNull();
			}
			return true;
		}
		return super.applySubclassAttribute(name, value);
	}
	
	/**
	 * Follows the chain of selected subcomponents and returns
	 * the name of the last component in it.
	 */
	public final String getFocusedItemName() {
		UiComponent currentChild = null;
		// The assignment inside the condition runs only when selectedIndex is not -1.
		if (selectedIndex == -1 || (currentChild = getSelectedWidget()) == null) {
			// if nothing is selected, return blank
			return "";
		} else {
			// otherwise pass the call on to the selected child
			if (currentChild instanceof ScrollContainer) {
				// Recurses down nested containers until it reaches the deepest selected widget.
				return ((ScrollContainer)currentChild).getFocusedItemName();
			} else {
				return currentChild.displayName;
			}
		}
	}
	
	/**
	 * Extends parent statements to implement the 'getFocusedItemName' and 'getFocusedItem' actions.
	 */
	public final void execute(Statement statement) {
		if ("getfocuseditemname".equals(statement.type)) {
			String name = getFocusedItemName();
			// A name is given the "ui." prefix only when something is selected, so an empty result
			// stays empty.
			if (!name.equals("")) {
				name = new StringBuffer().append("ui.").append(name).toString();
			}
			statement.value.setString(name);
		} else if ("getfocuseditem".equals(statement.type)) {
			UiComponent focus = getFocusedLeaf();
			// getFocusedLeaf returns the page itself when no child is focused.
			if (focus == this) {
				// if nothing is focused, return null value
				statement.value.setNull();
			} else {
				statement.value.setObject(focus);
			}
		} else {
			super.execute(statement);
		}
	}

	/**
	 * Offers the key to softkey children first, then to the default handling,
	 * and finally to the page's keypad handler function.
	 */
	public final boolean handleKey(int mappedKey, int keyCode) {
		synchronized (lock) {
			// loop through children, softkeys get the key first
			for (int i = 0; i < children.size(); i++) {
				UiComponent child = null;
				// Only SoftkeyElement children are tried before normal dispatch, in child order,
				// and the first one that consumes the key wins.
				if (((child = ((UiComponent)children.elementAt(i))) instanceof SoftkeyElement) 
						&& ((SoftkeyElement)child).handleKey(mappedKey, keyCode)) {
					return true;
				}
			}
			if (super.handleKey(mappedKey, keyCode)) {
				// if the event was consumed by the children, simply return
				return true;
			} else if (!host.getScreen().canvas.isKeyPressed(keyCode)) {
				// keys not accepted by the canvas are left unconsumed
				return false;
			}
			if (keypadHandler != null) {
				// if we have a keypad handler function defined...
				if (host.getPageEngine().hasFunction(keypadHandler)) {
					// execute the function and halt processing of the keypress
					ScriptValue[] args;
					(args = new ScriptValue[1])[0] = new ScriptValue(new ScriptValue(keyCode));
					host.getPageEngine().callFunction(keypadHandler, args);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Extends UiComponent version to force a repaint.
	 * @param c the component on which to notify layout
	 * @param w the width of the child
	 * @param h the height of the child
	 */
	public final void notifyParent(UiComponent c, int w, int h) {
		// The repaint area is taken from the component's own x and y, with the given width and
		// height.
		host.getScreen().addDirtyRegion(c.x, c.y, w, h);
	}
	
	/**
	 * Gets the name of this component; Page.
	 */
	public final String getName() {
		return "Page";
	}

	/**
	 * Starts a touch: finds the touched element, lets a container take the touch or
	 * start a drag, and otherwise focuses the element.
	 */
	public final void onTouchDown(int x, int y) {
		childDown = false;
		UiComponent currentElement = null;
		// A miss or a non-interactive hit falls back to the page, so focusedElement is never null
		// after this.
		if (((currentElement = childAt(x, y)) == null) || !(currentElement instanceof InteractiveElement)) {
			currentElement = this;
		}
		focusedElement = (InteractiveElement)currentElement;
		if (focusedElement instanceof ScrollContainer) {
			childDown = ((ScrollContainer)focusedElement).onPointerDown(x, y);
			if (!childDown) {
				// A drag is tried only when the container did not take the pointer-down.
				childMove = ((ScrollContainer)focusedElement).beginDrag(x, y); 
			}
		}
		// Focus is requested only when no container took the pointer, and only if the element is
		// not already focused.
		if (!childDown && !focusedElement.focused)  {
			synchronized (lock) {
				focusedElement.requestFocus();
			}
		}
		// The start time and position are stored last; tap timing and gesture direction are
		// measured from them.
		touchStartTime = System.currentTimeMillis();
		startX = x;
		startY = y;
	}
	
	/**
	 * Continues a touch: forwards it to the container that took it, or looks for
	 * an ancestor container that starts a drag, and records the gesture.
	 */
	public final synchronized void onTouchMove(int x, int y) {
		// Moves of 10 pixels or less are ignored, so small jitter is never passed on as a drag.
		if (gestureDirection(startX, startY, x, y) == 0) {
			return;
		}
		if (childDown && focusedElement instanceof ScrollContainer) {
			((ScrollContainer)focusedElement).continueDrag(x, y);
			return;
		}
		if (childMove && focusedElement instanceof ScrollContainer) {
			((ScrollContainer)focusedElement).dragTo(x, y);
			return;
		}
		InteractiveElement currentElement = focusedElement;
		// Walks up the parents until a ScrollContainer accepts a drag; the container that accepts
		// becomes the target for the rest of the touch.
		while (!childMove && currentElement != null && currentElement != this) {
			if ((currentElement = currentElement.parent) != null
					&& currentElement instanceof ScrollContainer) {
				childMove = ((ScrollContainer)currentElement).beginDrag(x, y);
				if (childMove) {
					focusedElement = currentElement;
				}
			}
		}
		// The gesture is recomputed on every move, so the direction at the last move is the one
		// delivered.
		gesture = gestureDirection(startX, startY, x, y);
		if (gesture != 0) {
			dragged = true;
		}
	}
	
	/**
	 * Ends a touch: finishes a drag, or delivers a tap (under 500 ms), long tap or
	 * stroke to the touched element.
	 */
	public final void onTouchUp() {
		// The checks keep the priority order of the move handling: a container pointer-down first,
		// then a drag, then tap, long tap or stroke.
		if (childDown && focusedElement instanceof ScrollContainer) {
			((ScrollContainer)focusedElement).clearDrag();
		} else if (childMove && focusedElement instanceof ScrollContainer) {
			((ScrollContainer)focusedElement).endDrag();
		} else if (focusedElement != null) {
			long timeStamp = 0;
			// 500 ms without a drag is a tap; 500 ms or more without a drag is a long tap.
			if ((timeStamp = System.currentTimeMillis() - touchStartTime) < 500 && !dragged) {
				focusedElement.performTap();
			} else if (!dragged) {
				focusedElement.performLongTap();
			} else {
				focusedElement.performStroke(gesture);
			}
		}
		// All touch state is reset even when nothing was delivered, so the next touch starts
		// clean.
		childDown = false;
		childMove = false;
		dragged = false;
		touchStartTime = 0;
		startX = -1;
		startY = -1;
	}
	
	// 0: moved 10 pixels or less, 1/2: left/right, 3/4: up/down
	private final static int gestureDirection(int x0, int y0, int x1, int y1) {
		int gesture = 0;
		int dx = x1 - x0;
		int dy = y1 - y0;
		if (Math.abs(dx) > Math.abs(dy)) {
			if (Math.abs(dx) > 0x0A) {
				if (dx > 0) {
					gesture = 2;
				} else {
					gesture = 1;
				}
			}
		} else {
			if (Math.abs(dy) > 0x0A) {
				if (dy > 0) {
					gesture = 4;
				} else {
					gesture = 3;
				}
			}
		}
		return gesture;
	}
	
	/**
	 * On show, if there is a show handler for the page it is executed in its own thread.
	 */
	public final void onShow() {
		if (onShowHandler != null) {
			final Page page = this;
			final ChangeListener handler = onShowHandler;
			// The handler runs on a new thread so the caller does not wait on the script; any
			// exception it throws is dropped.
			new Thread() {
				public void run() {
					try {
						page.host.getPageEngine().invoke(handler, page);
					} catch (Exception ex) {
						// no op
					}
				}
			}.start();
		}
	}
	
	/**
	 * On hide, if there is a hide handler for the page it is executed in its own thread.
	 */
	public final void onHide() {
		if (onHideHandler != null) {
			final Page page = this;
			final ChangeListener handler = onHideHandler;
			// Same pattern as onShow, using the hide handler.
			new Thread() {
				public void run() {
					try {
						page.host.getPageEngine().invoke(handler, page);
					} catch (Exception ex) {
						// no op
					}
				}
			}.start();
		}
	}
	
	/**
	 * On size changed, repaints the given area of the page.
	 */
	public final void onSizeChanged(int w, int h) {
		// Repaints rather than changing layout; the page size is taken from the canvas only in
		// fitToScreen.
		notifyParent(this, w, h);
	}
}
