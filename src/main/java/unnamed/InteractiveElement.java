/*
 * Base for focusable UI elements that turn script attributes into actions and run them on input.
 * applyAttribute builds each ChangeListener with host.createAction and stores it;
 * applySubclassAttribute reads the same attributes back. Key, tap, stroke and focus events reach
 * the stored actions through evaluateCondition. Painting uses the focused flag to choose between
 * the selected and normal background and border. Background images are requested from storage and
 * replaced by onMessage when they arrive, with the parent told of the change through
 * onChildEvent(this, 3).
 */
package unnamed;

public abstract class InteractiveElement extends UiComponent implements AttributeHolder{
	/**
	 * A non-null navigation action means a navigation target exists for that direction key; the
	 * navigation attributes set each one or clear it to null.
	 */
	private ChangeListener leftNavAction, rightNavAction, upNavAction, downNavAction;
	private ChangeListener onStrokeUpAction, onStrokeDownAction, onStrokeLeftAction, onStrokeRightAction;
	public ChangeListener onClickAction, onFocusAction, onBlurAction;
	private ChangeListener onTapAction, onLongTapAction;
	/**
	 * Set only through applyFocus; read when painting the border and background.
	 */
	public boolean focused = false;
	public int selectedLabelColor = 0;
	/**
	 * -1 means no selected background colour, so painting falls back to the normal background.
	 */
	public int selectedBgColor = -1;

	// border color drawn while the element is focused
	public int bgImageId = -1;
	/**
	 * canFocus returns true whenever this is set; a false "focusable" or "enabled" attribute
	 * clears it.
	 */
	public boolean enabled = true;
	public ImageHolder bgImage;
	/**
	 * Each assignment of bgImage in applyAttribute and onMessage takes this lock;
	 * selectedBgImageLock does the same for selectedBgImage.
	 */
	public Object bgImageLock = new Object();
	public ImageHolder selectedBgImage;
	public Object selectedBgImageLock = new Object();

	
	public String bgImageUrl = null;
	public String selectedBgImageUrl = null;

	public InteractiveElement(AppController context) {
		super(context);
		focusable = true;
	}
	
	/**
	 * The order matters. A navigation action consumes the key only when its evaluation returns
	 * true; otherwise key -5 tries the click action, and anything left goes to delegateKey. For
	 * example, key -1 whose up action evaluates to false falls through to delegateKey, since -1 is
	 * not -5.
	 */
	public boolean handleKey(int keyId, int keyState) {
		// Navigation to neighbour element if defined
		if(hasNavTarget(keyId)) {
			if(navigate(keyId)) {
				return true;
			}
		}

		// Fire key runs the click action
		if(keyId == -5) {
			if(performClick()) {
				return true;
			}
		}
		return delegateKey(keyId, keyState);
	}

	public final void paintBorder(GraphicsContext g, int xOrg, int yOrg) {
		// bgImageId is used here as the border colour. The rectangle spans width - 1 by height - 1
		// so its right and bottom edges stay inside the element.
		if (bgImageId != -1 && focused && hasBorder) {
			g.setColor(bgImageId);
			g.drawRect(0 + xOrg, 0 + yOrg, width - 1, height - 1);
		} else {
			super.paintBorder(g, xOrg, yOrg);
		}
	}

	/**
	 * Very simple algorithm for drawing selection. 
	 * @param g - graphics
	 * @param left 
	 * @param top
	 */
	private void drawSelectionImage(GraphicsContext g, int left, int top) {
		// For example, when focused with selectedBgColor -1 and bgColor 0x0000FF, the fill uses
		// bgColor. When not focused, the parent's background painting is used instead.
		if (bgColor != -1 || selectedBgColor != -1) {
			if (focused) {
				if (selectedBgColor == -1 && bgColor != -1) {
					g.setColor(bgColor);
				} else {
					g.setColor(selectedBgColor);
				}
				g.fillRect(left, top, width, height);
			} else {
				super.paintBackground(g, left, top);
			}
		}
	}

	public final void paintBackground(GraphicsContext g, int xOrg, int yOrg) {
		// When focused, the first available of selectedBgImage, selectedBgColor, bgImage and
		// bgColor wins. When not focused, only bgImage and then bgColor are tried. If none is set,
		// nothing is painted.
		if (focused) {
			if( selectedBgImage != null ) {
				drawTiledImage(g, selectedBgImage, xOrg, yOrg, width, height, host);
			}else if(selectedBgColor != -1) {
				drawSelectionImage(g, xOrg, yOrg);
			}else if( bgImage != null ) {
				drawTiledImage(g, bgImage, xOrg, yOrg, width, height, host);
			} else if( bgColor != -1 ) {
				drawSelectionImage(g, xOrg, yOrg);
			}
		} else {
			if( bgImage != null ) {
				drawTiledImage(g, bgImage, xOrg, yOrg, width, height, host);
			} else if( bgColor != -1 ) {
				drawSelectionImage(g, xOrg, yOrg);
			}
		}
	}

	/**
	 * Subclasses can override this entry point, while the final applyFocus keeps the shared steps.
	 */
	public boolean setFocus(boolean focused) {
		return applyFocus(focused);
	}

	/**
	 * Sets or clears focus, resizes the element and runs the onfocus or onblur action.
	 * @param focused
	 * @return always false
	 */
	public final boolean applyFocus(boolean focused) {
		// onSizeChanged is called with the unchanged size to refresh the element for its new focus
		// state. The action runs after the flag is set, so a script sees the new state. Subclasses
		// hear of the change through onFocusChanged last.
		if(focused) {
			this.focused = true;
			onSizeChanged(width, height);
			if(onFocusAction != null) {
				evaluateCondition(onFocusAction);
			}
		} else {
			this.focused = false;
			onSizeChanged(width, height);
			if(onBlurAction != null) {
				evaluateCondition(onBlurAction);
			}
		}
		onFocusChanged();
		return false;
	}

	public void onFocusChanged() {
	}

	/**
	 * Key codes -1, -2, -3 and -4 stand for up, down, left and right.
	 */
	public final boolean hasNavTarget(int keyId) {
		if(keyId == -1 && upNavAction != null) {
			return true;
		} else if(keyId == -2 && downNavAction != null) {
			return true;
		} else if(keyId == -3 && leftNavAction != null) {
			return true;
		} else if(keyId == -4 && rightNavAction != null) {
			return true;
		}

		return false;
	}

	/**
	 * Passes on the result of evaluateCondition, which decides whether handleKey treats the key as
	 * consumed.
	 */
	public final boolean navigate(int keyId) {
		if(keyId == -1 && upNavAction != null) {
			return evaluateCondition(upNavAction);
		} else if(keyId == -2 && downNavAction != null) {
			return evaluateCondition(downNavAction);
		} else if(keyId == -3 && leftNavAction != null) {
			return evaluateCondition(leftNavAction);
		} else if(keyId == -4 && rightNavAction != null) {
			return evaluateCondition(rightNavAction);
		}
		return false;
	}


	/**
	 * With no ontap action, a tap acts as a click.
	 */
	public final void performTap() {
		if (onTapAction != null) {
			runTap();
		} else {
			performClick();
		}
	}

	public final void performLongTap() {
		runLongTap();
	}

	public final void performStroke(int strokeType) {
		// Stroke codes 1, 2, 3 and 4 mean left, right, up and down; any other code does nothing.
		switch(strokeType) {
		case 4:
			runStrokeDown();
			break;
		case 1:
			runStrokeLeft();
			break;
		case 3:
			runStrokeUp();
			break;
		case 2:
			runStrokeRight();
			break;
		}
	}

	/**
	 * Returns true whenever an onclick action exists, whatever its evaluation returns, unlike
	 * navigate.
	 */
	public final boolean performClick() {
		if (onClickAction != null) {
			evaluateCondition(onClickAction);
			return true;
		} else {
			return false;
		}
	}

	private void runTap() {
		if (onTapAction != null) {
			evaluateCondition(onTapAction);
		}
	}

	private void runLongTap() {
		if (onLongTapAction != null) {
			evaluateCondition(onLongTapAction);
		}
	}

	private void runStrokeUp() {
		if(onStrokeUpAction != null) {
			evaluateCondition(onStrokeUpAction);
		}
	}

	private void runStrokeDown() {
		if(onStrokeDownAction != null) {
			evaluateCondition(onStrokeDownAction);
		}
	}

	private void runStrokeLeft() {
		if (onStrokeLeftAction != null) {
			evaluateCondition(onStrokeLeftAction);
		}
	}

	private void runStrokeRight() {
		if(onStrokeRightAction != null) {
			evaluateCondition(onStrokeRightAction);
		}
	}

	/**
	 * Returns true when the name is handled here; otherwise the parent class decides. The gesture
	 * actions are named after displayName, and the focus and click actions after their event.
	 */
	public boolean applyAttribute(String name, ScriptValue value) {
		
		if("ontap".equals(name)) {
			onTapAction = host.createAction(displayName, -1, 0 ,value, this);
		} else if("onlongtap".equals(name)) {
			onLongTapAction = host.createAction(displayName, -1, 0 ,value, this);
		} else if("onstrokeup".equals(name)) {
			onStrokeUpAction = host.createAction(displayName, -1, 0 ,value, this);
		} else if("onstrokedown".equals(name)) {
			onStrokeDownAction = host.createAction(displayName, -1, 0 ,value, this);
		} else if("onstrokeleft".equals(name)) {
			onStrokeLeftAction = host.createAction(displayName, -1, 0 ,value, this);
		} else if("onstrokeright".equals(name)) {
			onStrokeRightAction = host.createAction(displayName, -1, 0 ,value, this);
		} else if("focused".equals(name)) {
			boolean flag = value.toBoolean();
			// Before this element takes focus, the currently selected widget is set unfocused. A
			// NullPointerException from a missing screen or listener is treated as "nothing
			// focused".
			if (flag) {
				try {
					UiComponent focusedElement;
					if ((focusedElement = host.getScreen().listener.getSelectedWidget()) != null) {
						focusedElement.setProperty("focused", ScriptValue.getFalse());
					}
				} catch (NullPointerException npe) {
					//NOP there is no focused element
				}
			}
			setFocus(flag);
		} else if("selectedlabelcolor".equals(name) || "selectedtextcolor".equals(name)) {
			// onSizeChanged is called again so the new colour takes effect.
			selectedLabelColor = parseColorValue(value);
			onSizeChanged(width, height);
		} else if("selectedbgcolor".equals(name)) {
			selectedBgColor = parseColorValue(value);
			onSizeChanged(width, height);
		} else if("onblur".equals(name)) {
			// A null value clears the action instead of creating one.
			if(value != null) {
				onBlurAction = host.createAction("onblur", -1, 0, value, this);
			} else {
				onBlurAction = null;
			}
		} else if("onfocus".equals(name)) {
			if(value != null) {
				onFocusAction = host.createAction("onfocus", -1, 0, value, this);
			} else {
				onFocusAction = null;
			}
		} else if("onclick".equals(name)) {
			if(value != null) {
				onClickAction = host.createAction("onclick", -1, 0, value, this);
			} else {
				onClickAction = null;
			}
		} else if("focusable".equals(name) || "enabled".equals(name)) {
			// True sets enabled only if the element is focusable, and false always clears it. For
			// example, when focusable is false, the value true leaves enabled unchanged.
			if(value.toBoolean()) {
				if(focusable) {
					enabled = focusable;
				}
			} else {
				enabled = false;
			}
		} else if("upnavigation".equals(name)) {
			// A value of type 0 clears the target, the same as null.
			if(value != null && value.getType() != 0) {
				upNavAction = host.createAction("", -1, 0, value, this);
			} else {
				upNavAction = null;
			}
		} else if("downnavigation".equals(name)) {
			if(value != null && value.getType() != 0) {
				downNavAction = host.createAction("", -1, 0, value, this);
			} else {
				downNavAction = null;
			}
		} else if("leftnavigation".equals(name)) {
			if(value != null && value.getType() != 0) {
				leftNavAction = host.createAction("", -1, 0, value, this);
			} else {
				leftNavAction = null;
			}
		} else if("rightnavigation".equals(name)) {
			if(value != null && value.getType() != 0) {
				rightNavAction = host.createAction("", -1, 0, value, this);
			} else {
				rightNavAction = null;
			}
		} else if("bgimage".equals(name) || "src".equals(name)) {
			// "bgimage" and "src" share the same field. The element is passed to getResource, and
			// onMessage case 3 later replaces the image when its URL matches.
			bgImageUrl = value.toString();
			if (bgImageUrl != null) {
				synchronized (bgImageLock) {
					bgImage = host.getStorage().getResource(bgImageUrl, this, 1);
					if (parent != null) {
						parent.onChildEvent(this, 3);
					}
				}
			}
		} else if("selectedbgimage".equals(name)) {
			selectedBgImageUrl = value.toString();
			if (selectedBgImageUrl != null) {
				synchronized (selectedBgImageLock) {
					selectedBgImage = host.getStorage().getResource(selectedBgImageUrl, this, 1);
					if (parent != null) {
						parent.onChildEvent(this, 3);
					}
				}
			}
		} else {
			return super.applyAttribute(name, value);
		}
		return true;
	}

	/**
	 * Unset event actions read as an empty string, while unset navigation targets read as null.
	 * "focusable" and "enabled" both report the enabled flag, and "src" is not handled here.
	 */
	public boolean applySubclassAttribute(String name, ScriptValue result) {
		
		if("focused".equals(name)) {
			result.setBoolean(focused);
		} else if("selectedlabelcolor".equals(name) || "selectedtextcolor".equals(name)) {
			result.setInt(selectedLabelColor);
		} else if("selectedbgcolor".equals(name)) {
			result.setInt(selectedBgColor);
		} else if("onclick".equals(name)) {
			if(onClickAction != null) {
				result.assign(onClickAction.getValueHolder());
			} else {
				result.setString("");
			}
		} else if("ontap".equals(name)) {
			if(onTapAction != null) {
				result.assign(onTapAction.getValueHolder());
			} else {
				result.setString("");
			}
		} else if("onlongtap".equals(name)) {
			if(onLongTapAction != null) {
				result.assign(onLongTapAction.getValueHolder());
			} else {
				result.setString("");
			}
		} else if("onstrokeup".equals(name)) {
			if(onStrokeUpAction != null) {
				result.assign(onStrokeUpAction.getValueHolder());
			} else {
				result.setString("");
			}
		} else if("onstrokedown".equals(name)) {
			if(onStrokeDownAction != null) {
				result.assign(onStrokeDownAction.getValueHolder());
			} else {
				result.setString("");
			}
		} else if("onstrokeleft".equals(name)) {
			if(onStrokeLeftAction != null) {
				result.assign(onStrokeLeftAction.getValueHolder());
			} else {
				result.setString("");
			}
		} else if("onstrokeright".equals(name)) {
			if(onStrokeRightAction != null) {
				result.assign(onStrokeRightAction.getValueHolder());
			} else {
				result.setString("");
			}
		} else if("focusable".equals(name) || "enabled".equals(name)) {
			result.setBoolean(enabled);
		} else if("upnavigation".equals(name)) {
			if(upNavAction != null) {
				result.assign(upNavAction.getValueHolder());
			} else {
				result.setNull();
			}
		} else if("downnavigation".equals(name)) {
			if(downNavAction != null) {
				result.assign(downNavAction.getValueHolder());
			} else {
				result.setNull();
			}
		} else if("leftnavigation".equals(name)) {
			if(leftNavAction != null) {
				result.assign(leftNavAction.getValueHolder());
			} else {
				result.setNull();
			}
		} else if("rightnavigation".equals(name)) {
			if(rightNavAction != null) {
				result.assign(rightNavAction.getValueHolder());
			} else {
				result.setNull();
			}
		} else if("onfocus".equals(name)) {
			if(onFocusAction != null) {
				result.assign(onFocusAction.getValueHolder());
			} else {
				result.setString("");
			}
		} else if("onblur".equals(name)) {
			if(onBlurAction != null) {
				result.assign(onBlurAction.getValueHolder());
			} else {
				result.setString("");
			}
		} else if("bgimage".equals(name)) {
			result.setString(bgImageUrl);
		} else if("selectedbgimage".equals(name)) {
			result.setString(selectedBgImageUrl);
		} else {
			return false;
		}
		return true;
	}

	public UiComponent childAt(int x, int y) {
		// The comparisons are strict, so a point exactly on the element's edge is not a hit and is
		// passed to the parent class.
		if(focusable && visible == true && x > absX && x < absRight && y > absY && y < absBottom) {
			return this;
		} else {
			return super.childAt(x, y);
		}
	}

	/**
	 * A disabled element leaves the decision to the parent class.
	 */
	public boolean canFocus() {
		if(enabled) {
			return true;
		}
		return super.canFocus();
	}

	public String toString() {
		return displayName;
	}

	/**
	 * Only message 3 is handled. If both URLs match, both images are set and the parent is
	 * notified twice.
	 */
	public void onMessage(byte message, String url, Object object) {
		switch (message) {
		case 3:
			ImageHolder img = (ImageHolder) object;
			if (url.equals(bgImageUrl)) {
				synchronized (bgImageLock) {
					bgImage = img;
					if (parent != null) {
						parent.onChildEvent(this, 3);
					}
				}
			}
			if (url.equals(selectedBgImageUrl)) {
				synchronized (selectedBgImageLock) {
					selectedBgImage = img;
					if (parent != null) {
						parent.onChildEvent(this, 3);
					}
				}
			}
			break;
		}
	}
}
