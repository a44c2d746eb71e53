/*
 * Draws a focusable button made of an icon, a caption, a right-aligned info text and info icon,
 * and a subtitle with its own icon; each part may have a separate look while focused. Script
 * attributes arrive through applyAttribute() and are read back through applySubclassAttribute().
 * For icons, the path is kept and storage is asked for the image with this element passed along.
 * onMessage() takes an image that later arrives under the same path, and each icon kind uses its
 * own lock. A caption wider than its free space scrolls: setFocus() arms it, updateAnimation()
 * advances the offset, and paintContent() draws the clipped, wrapping text.
 */
package unnamed;

public final class StoreFrontButton extends InteractiveElement {
	/**
	 * Each icon has a path, a held image and a lock; the path is what onMessage() matches incoming
	 * images against.
	 */
	private ImageHolder icon = null;
	private String iconPath = null;
	private Object iconLock = new Object();
	private ImageHolder selectedIcon = null;
	private String selectedIconPath = null;
	private Object selectedIconLock = new Object();
	private ImageHolder infoIcon = null;
	private String infoIconPath = null;
	private Object infoIconLock = new Object();
	private ImageHolder selectedInfoIcon = null;
	private String selectedInfoIconPath = null;
	private Object selectedInfoIconLock = new Object();
	private ImageHolder subtitleIcon = null;
	private String subtitleIconPath = null;
	private Object subtitleIconLock = new Object();
	private ImageHolder selectedSubtitleIcon = null;
	private String selectedSubtitleIconPath = null;
	private Object selectedSubtitleIconLock = new Object();
	/**
	 * Font names are kept only so that applySubclassAttribute() can return them; painting uses the
	 * loaded TextFont objects.
	 */
	private String selectedFontName = null;
	private TextFont selectedFont = null;
	private String fontName = null;
	private TextFont font = null;
	private String selectedSubtitleFontName = null;
	private TextFont selectedSubtitleFont = null;
	private String subtitleFontName = null;
	private TextFont subtitleFont = null;
	private String selectedInfoFontName = null;
	private TextFont selectedInfoFont = null;
	private String infoFontName = null;
	private TextFont infoFont = null;
	/**
	 * A color of -1 leaves the font's current color unchanged, and a selected color of -1 falls
	 * back to the normal color while focused.
	 */
	private int subtitleColor = 0;
	private int selectedSubtitleColor = 0xffffff;
	private int infoTextColor = 0;
	private int selectedInfoTextColor = 0xffffff;
	private int leftIconMargin = 5;
	/**
	 * Horizontal start of both the caption and the subtitle, measured from the button's left edge.
	 */
	private int leftTextMargin = 50;
	private int rightMargin = 5;
	private int topIconMargin = 5;
	private int topTextMargin = 5;
	private int bottomTextMargin = 5;
	/**
	 * Gap kept between the end of the caption area and the info text.
	 */
	private int labelClearance = 10;
	/**
	 * Milliseconds after gaining focus before the caption starts to scroll; -1 turns scrolling
	 * off.
	 */
	private int textScrollDelay = -1;
	private String subtitle = null;
	private String infoText = null;
	private long lastChangeTime;
	/**
	 * Pixels the caption is shifted left; scrollStep is added once per animation tick.
	 */
	private int scrollOffset = 0;
	private int scrollStep = 0;
	/**
	 * Set by paintContent() to whether the last caption drawn overflowed; updateAnimation() only
	 * asks the parent to update while it is true.
	 */
	private boolean scrollEnabled = true;

	public StoreFrontButton(AppController controller) {
		super(controller);
		focusable = true;
		// The three roles share one default font object, so a color set for one part stays on it
		// when a later part's color is -1.
		TextFont defaultFont = loadFont((String)null);
		infoFont = defaultFont;
		subtitleFont = defaultFont;
		font = defaultFont;
	}

	public final void paintContent(GraphicsContext graphics, int x, int y) {
		paintBackground(graphics, x, y);
		ImageHolder image = icon;
		if (focused && selectedIcon != null) {
			image = selectedIcon;
		}
		if (image != null) {
			// The icon is placed at the top-left margins, and the selected image replaces it only
			// while focused and present.
			graphics.drawImage(image, x + leftIconMargin, y + topIconMargin);
		}
		
		image = infoIcon;
		if (focused && selectedInfoIcon != null) {
			image = selectedInfoIcon;
		}
		int rightEdge = x + width - rightMargin;
		int textX = x + leftTextMargin;
		int textY = y + topTextMargin;
		int bottomY = y + height - bottomTextMargin;
		if (image != null) {
			// The info icon is anchored to the bottom-right corner inside rightMargin and
			// bottomTextMargin.
			graphics.drawImage(image, (rightEdge - image.getWidth()), (bottomY - image.getHeight()));
		}
		
		// Starting at -labelClearance cancels the clearance in clearedWidth when there is no info
		// text, so the caption gets the full span.
		int infoX = -labelClearance;
		if (infoText != null) {
			TextFont font = infoFont;
			if (focused && selectedInfoFont != null) {
				font = selectedInfoFont;
			}
			int fontColor = infoTextColor;
			if (focused && selectedInfoTextColor != -1) {
				fontColor = selectedInfoTextColor;
			}
			if (fontColor != -1) {
				font.color = fontColor;
			}
			
			// The info text's width is reserved to the right of the caption area.
			infoX = font.stringWidth(infoText);
			
			font.drawString(graphics, infoText, rightEdge, textY, 3);
		}
		
		if (caption != null) {
			TextFont font = this.font;
			if (focused && selectedFont != null) {
				font = selectedFont;
			}
			int fontColor = textColor;
			if (focused && selectedLabelColor != -1) {
				fontColor = selectedLabelColor;
			}
			if (fontColor != -1) {
				font.color = fontColor;
			}
			int fontHeight = font.height;
			int captionWidth = font.stringWidth(caption);
			// Free caption width; for width 200 at x 0, rightEdge is 195 and textX is 50, so 145
			// with no info text, or 145 - 10 - 40 = 95 with a 40-pixel info text.
			int clearedWidth = (rightEdge - textX) - labelClearance - infoX;
			if (captionWidth - clearedWidth > 0) {
				// Caption is too wide: clip it and scroll, drawing a second copy to wrap around.
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipWidth = graphics.getClipWidth();
				int clipHeight = graphics.getClipHeight();
				// The new clip is the overlap of the current clip with the caption box from textX
				// to textX + clearedWidth and from textY down one font height.
				int clipStartX = clipX;
				if (textX > clipStartX) {
					clipStartX = textX;
				}
				
				int clipStartY = clipY;
				if (textY > clipStartY) {
					clipStartY = textY;
				}
				
				int clipRight = clipX + clipWidth;
				int clipEndX = textX + clearedWidth;
				if (clipEndX < clipRight) {
					clipRight = clipEndX;
				}
				
				int clipBottom = clipY + clipHeight;
				int clipEndY = textY + fontHeight;
				if (clipEndY < clipBottom) {
					clipBottom = clipEndY;
				}
				
				graphics.setClip(clipStartX, clipStartY, clipRight - clipStartX, clipBottom - clipStartY);
				font.drawString(graphics, caption, textX - scrollOffset, textY, 1);
				// The second copy starts half a box-width after the end of the first; with
				// captionWidth 200, clearedWidth 95 and offset 160, it lands at 247 - 160 = 87,
				// inside the box, so it is drawn.
				captionWidth = (captionWidth + (clearedWidth / 2)) - scrollOffset;
				if (captionWidth < clearedWidth) {
					font.drawString(graphics, caption, textX + captionWidth, textY, 1);
				}
				
				// When the second copy reaches the left edge it sits exactly where the first one
				// started, so resetting the offset gives a seamless loop. A copy already past the
				// edge, as after the caption grew longer, resets it too.
				if (captionWidth <= 0) {
					scrollOffset = 0;
				}
				
				// The caller's clip is restored so that the subtitle and later painting are not
				// cut to the caption box.
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				scrollEnabled = true;
			} else {
				font.drawString(graphics, caption, textX, textY, 1);
				// A caption that fits is drawn unclipped and stops updateAnimation() from
				// requesting updates.
				scrollEnabled = false;
			}
		}
		
		int subtitleX = textX;
		image = subtitleIcon;
		if (focused && selectedSubtitleIcon != null) {
			image = selectedSubtitleIcon;
		}
		if (image != null) {
			// The subtitle icon is bottom-aligned at the caption's left edge, and the subtitle
			// text then starts 3 pixels past it.
			graphics.drawImage(image, subtitleX, bottomY - image.getHeight());
			subtitleX += image.getWidth() + 3;
		}
		
		if (subtitle != null) {
			TextFont font = subtitleFont;
			if (focused && selectedSubtitleFont != null) {
				font = selectedSubtitleFont;
			}
			int fontColor = subtitleColor;
			if (focused && selectedSubtitleColor != -1) {
				fontColor = selectedSubtitleColor;
			}
			if (fontColor != -1) {
				font.color = fontColor;
			}
			
			// The subtitle text is bottom-aligned: its top is one font height above bottomY.
			font.drawString(graphics, subtitle, subtitleX, bottomY - font.height, 1);
		}
	}

	public final void onFocusChanged() {
		// A focus change recomputes the size, which may notify the parent.
		onAttributesApplied();
	}

	/**
	 * Type 3 carries an image for a path. The path checks run in a fixed order, so when two
	 * attributes share a path only the first field listed is filled. Any other key falls through
	 * to the superclass.
	 */
	public final void onMessage(byte type, String key, Object data) {
		switch (type) {
			case 3:
				ImageHolder image = (ImageHolder)data;
				if (key.equals(iconPath)) {
					synchronized (iconLock) {
						icon = image;
						// A parent with both dimensions specified only gets notifyParent() with
						// the current size; otherwise it receives onChildEvent(this, 3).
						if (parent == null || (widthSpecified && heightSpecified)) {
							if (parent != null) {
								parent.notifyParent(this, width, height);
							}
						} else {
							parent.onChildEvent(this, 3);
						}
					}
					return;
				} else if (key.equals(selectedIconPath)) {
					synchronized (selectedIconLock) {
						selectedIcon = image;
						if (parent == null || (widthSpecified && heightSpecified)) {
							if (parent != null) {
								parent.notifyParent(this, width, height);
							}
						} else {
							parent.onChildEvent(this, 3);
						}
					}
					return;
				} else if (key.equals(infoIconPath)) {
					synchronized (infoIconLock) {
						infoIcon = image;
						if (parent == null || (widthSpecified && heightSpecified)) {
							if (parent != null) {
								parent.notifyParent(this, width, height);
							}
						} else {
							parent.onChildEvent(this, 3);
						}
					}
					return;
				} else if (key.equals(selectedInfoIconPath)) {
					synchronized (selectedInfoIconLock) {
						selectedInfoIcon = image;
						if (parent == null || (widthSpecified && heightSpecified)) {
							if (parent != null) {
								parent.notifyParent(this, width, height);
							}
						} else {
							parent.onChildEvent(this, 3);
						}
					}
					return;
				} else if (key.equals(subtitleIconPath)) {
					synchronized (subtitleIconLock) {
						subtitleIcon = image;
						if (parent == null || (widthSpecified && heightSpecified)) {
							if (parent != null) {
								parent.notifyParent(this, width, height);
							}
						} else {
							parent.onChildEvent(this, 3);
						}
					}
					return;
				} else if (key.equals(selectedSubtitleIconPath)) {
					synchronized (selectedSubtitleIconLock) {
						selectedSubtitleIcon = image;
						if (parent == null || (widthSpecified && heightSpecified)) {
							if (parent != null) {
								parent.notifyParent(this, width, height);
							}
						} else {
							parent.onChildEvent(this, 3);
						}
					}
					return;
				}
			default:
				super.onMessage(type, key, data);
		}
	}

	public final synchronized void onAttributesApplied() {
		// While layout is suspended this does nothing; resumeLayout() runs it again later.
		if (layoutSuspended)
			return;

		boolean flag = false;
		
		// updateWidth() is called on its own line so that updateHeight() still runs and both
		// dimensions are refreshed, even though the || would otherwise short-circuit.
		boolean widthUpdated = updateWidth();
		if (updateHeight() || widthUpdated) {
			flag = true;
		}
		if (flag && parent != null) {
			parent.onChildEvent(this, 3);
		}
	}

	/**
	 * Returns true for every key handled here. Icon keys and textscrolldelay return at once
	 * without a size recompute; the other known keys recompute the size once at the end; unknown
	 * keys go to the superclass.
	 */
	public final boolean applyAttribute(String key, ScriptValue value) {
		boolean flag = false;
		
		if ("icon".equals(key)) {
			iconPath = value.toString();
			if (iconPath != null) {
				synchronized (iconLock) {
					// The image returned now is stored at once, and a later onMessage() with the
					// same path replaces it.
					icon = host.getStorage().getResource(iconPath, this, 1);
					if (parent == null || (widthSpecified && heightSpecified)) {
						if (parent != null) {
							parent.notifyParent(this, width, height);
						}
					} else {
						parent.onChildEvent(this, 3);
					}
				}
			}
			return true;
		} else if ("selectedicon".equals(key)) {
			selectedIconPath = value.toString();
			if (selectedIconPath != null) {
				synchronized (selectedIconLock) {
					selectedIcon = host.getStorage().getResource(selectedIconPath, this, 1);
					if (parent == null || (widthSpecified && heightSpecified)) {
						if (parent != null) {
							parent.notifyParent(this, width, height);
						}
					} else {
						parent.onChildEvent(this, 3);
					}
				}
			}
			return true;
		} else if ("infoicon".equals(key)) {
			infoIconPath = value.toString();
			if (infoIconPath != null) {
				synchronized (infoIconLock) {
					infoIcon = host.getStorage().getResource(infoIconPath, this, 1);
					if (parent == null || (widthSpecified && heightSpecified)) {
						if (parent != null) {
							parent.notifyParent(this, width, height);
						}
					} else {
						parent.onChildEvent(this, 3);
					}
				}
			}
			return true;
		} else if ("selectedinfoicon".equals(key)) {
			selectedInfoIconPath = value.toString();
			if (selectedInfoIconPath != null) {
				synchronized (selectedInfoIconLock) {
					selectedInfoIcon = host.getStorage().getResource(selectedInfoIconPath, this, 1);
					if (parent == null || (widthSpecified && heightSpecified)) {
						if (parent != null) {
							parent.notifyParent(this, width, height);
						}
					} else {
						parent.onChildEvent(this, 3);
					}
				}
			}
			return true;
		} else if ("subtitleicon".equals(key)) {
			subtitleIconPath = value.toString();
			if (subtitleIconPath != null) {
				synchronized (subtitleIconLock) {
					subtitleIcon = host.getStorage().getResource(subtitleIconPath, this, 1);
					if (parent == null || (widthSpecified && heightSpecified)) {
						if (parent != null) {
							parent.notifyParent(this, width, height);
						}
					} else {
						parent.onChildEvent(this, 3);
					}
				}
			}
			return true;
		} else if ("selectedsubtitleicon".equals(key)) {
			selectedSubtitleIconPath = value.toString();
			if (selectedSubtitleIconPath != null) {
				synchronized (selectedSubtitleIconLock) {
					selectedSubtitleIcon = host.getStorage().getResource(selectedSubtitleIconPath, this, 1);
					if (parent == null || (widthSpecified && heightSpecified)) {
						if (parent != null) {
							parent.notifyParent(this, width, height);
						}
					} else {
						parent.onChildEvent(this, 3);
					}
				}
			}
			return true;
		} else if ("subtitle".equals(key)) {
			subtitle = value.toString();
			flag = true;
		} else if ("infotext".equals(key)) {
			infoText = value.toString();
			flag = true;
		} else if ("text".equals(key)) {
			caption = value.toString();
			flag = true;
		} else if ("lefticonmargin".equals(key)) {
			leftIconMargin = value.toInt();
			flag = true;
		} else if ("lefttextmargin".equals(key)) {
			leftTextMargin = value.toInt();
			flag = true;
		} else if ("toptextmargin".equals(key)) {
			topTextMargin = value.toInt();
			flag = true;
		} else if ("topiconmargin".equals(key)) {
			topIconMargin = value.toInt();
			flag = true;
		} else if ("bottomtextmargin".equals(key)) {
			bottomTextMargin = value.toInt();
			flag = true;
		} else if ("rightmargin".equals(key)) {
			rightMargin = value.toInt();
			flag = true;
		} else if ("labelclearance".equals(key)) {
			labelClearance = value.toInt();
			flag = true;
		} else if ("textscrolldelay".equals(key)) {
			// Read only by updateAnimation(), so no relayout is needed.
			textScrollDelay = value.toInt();
			return true;
		} else if ("selectedbordercolor".equals(key)) {
			// The parsed color is kept in bgImageId and turns the border on;
			// applySubclassAttribute() returns the same field.
			hasBorder = true;
			bgImageId = UiComponent.parseColorValue(value);
			return true;
		} else if ("selectedfont".equals(key)) {
			selectedFontName = value.toString();
			// The font is loaded at once; the name is kept for reading back.
			selectedFont = loadFont(selectedFontName);
			flag = true;
		} else if ("font".equals(key)) {
			fontName = value.toString();
			font = loadFont(fontName);
			flag = true;
		} else if ("selectedsubtitlefont".equals(key)) {
			selectedSubtitleFontName = value.toString();
			selectedSubtitleFont = loadFont(selectedSubtitleFontName);
			flag = true;
		} else if ("subtitlefont".equals(key)) {
			subtitleFontName = value.toString();
			subtitleFont = loadFont(subtitleFontName);
			flag = true;
		} else if ("selectedinfofont".equals(key)) {
			selectedInfoFontName = value.toString();
			selectedInfoFont = loadFont(selectedInfoFontName);
			flag = true;
		} else if ("infofont".equals(key)) {
			infoFontName = value.toString();
			infoFont = loadFont(infoFontName);
			flag = true;
		} else if ("selectedinfotextcolor".equals(key)) {
			selectedInfoTextColor = UiComponent.parseColorValue(value);
			flag = true;
		} else if ("infotextcolor".equals(key)) {
			infoTextColor = UiComponent.parseColorValue(value);
			flag = true;
		} else if ("selectedsubtitlecolor".equals(key)) {
			selectedSubtitleColor = UiComponent.parseColorValue(value);
			flag = true;
		} else if ("subtitlecolor".equals(key)) {
			subtitleColor = UiComponent.parseColorValue(value);
			flag = true;
		}
		
		if (flag) {
			onAttributesApplied();
			return true;
		} else {
			return super.applyAttribute(key, value);
		}
	}

	/**
	 * The read-back side of applyAttribute(): it writes the stored value for the key into value
	 * and returns true, or defers to the superclass.
	 */
	public final boolean applySubclassAttribute(String key, ScriptValue value) {
		if ("icon".equals(key)) {
			value.setString(iconPath);
			return true;
		} else if ("selectedicon".equals(key)) {
			value.setString(selectedIconPath);
			return true;
		} else if ("selectedbordercolor".equals(key)) {
			value.setInt(bgImageId);
			return true;
		} else if ("selectedfont".equals(key)) {
			value.setString(selectedFontName);
			return true;
		} else if ("font".equals(key)) {
			value.setString(fontName);
			return true;
		} else if ("infoicon".equals(key)) {
			value.setString(infoIconPath);
			return true;
		} else if ("selectedinfoicon".equals(key)) {
			value.setString(selectedInfoIconPath);
			return true;
		} else if ("subtitleicon".equals(key)) {
			value.setString(subtitleIconPath);
			return true;
		} else if ("selectedsubtitleicon".equals(key)) {
			value.setString(selectedSubtitleIconPath);
			return true;
		} else if ("subtitle".equals(key)) {
			value.setString(subtitle);
			return true;
		} else if ("infotext".equals(key)) {
			value.setString(infoText);
			return true;
		} else if ("text".equals(key)) {
			value.setString(caption);
			return true;
		} else if ("lefticonmargin".equals(key)) {
			value.setInt(leftIconMargin);
			return true;
		} else if ("lefttextmargin".equals(key)) {
			value.setInt(leftTextMargin);
			return true;
		} else if ("toptextmargin".equals(key)) {
			value.setInt(topTextMargin);
			return true;
		} else if ("topiconmargin".equals(key)) {
			value.setInt(topIconMargin);
			return true;
		} else if ("bottomtextmargin".equals(key)) {
			value.setInt(bottomTextMargin);
			return true;
		} else if ("rightmargin".equals(key)) {
			value.setInt(rightMargin);
			return true;
		} else if ("labelclearance".equals(key)) {
			value.setInt(labelClearance);
			return true;
		} else if ("textscrolldelay".equals(key)) {
			value.setInt(textScrollDelay);
			return true;
		} else if ("selectedsubtitlefont".equals(key)) {
			value.setString(selectedSubtitleFontName);
			return true;
		} else if ("subtitlefont".equals(key)) {
			value.setString(subtitleFontName);
			return true;
		} else if ("selectedinfofont".equals(key)) {
			value.setString(selectedInfoFontName);
			return true;
		} else if ("infofont".equals(key)) {
			value.setString(infoFontName);
			return true;
		} else if ("selectedinfotextcolor".equals(key)) {
			value.setInt(selectedInfoTextColor);
			return true;
		} else if ("infotextcolor".equals(key)) {
			value.setInt(infoTextColor);
			return true;
		} else if ("selectedsubtitlecolor".equals(key)) {
			value.setInt(selectedSubtitleColor);
			return true;
		} else if ("subtitlecolor".equals(key)) {
			value.setInt(subtitleColor);
			return true;
		}
		return super.applySubclassAttribute(key, value);
	}

	private TextFont loadFont(String name) {
		// A null name gives the default font used by the constructor.
		return TextFont.create(name, 's', new char[]{'p'}, host, host.getDialogFactory());
	}

	private ImageHolder getBgImage() {
		return bgImage;
	}

	private boolean updateWidth() {
		boolean flag = false;
		
		// When the width is not fixed it becomes the background image's width, or 0 without one;
		// the result is true only if it changed, for example from 0 to 120.
		if (!hasFixedWidth) {
			int oldWidth = width;
			width = 0;
			
			ImageHolder image = getBgImage();
			if (image != null && width < image.getWidth()) {
				width = image.getWidth();
			}
			if (oldWidth != width) {
				flag = true;
			}
		}
		
		return flag;
	}

	private boolean updateHeight() {
		boolean flag = false;
		
		if (!hasFixedHeight) {
			int oldHeight = height;
			height = 0;
			
			ImageHolder image = getBgImage();
			if (image != null && height < image.getHeight()) {
				height = image.getHeight();
			}
			if (oldHeight != height) {
				flag = true;
			}
		}
		
		return flag;
	}

	public final String getName() {
		return "StoreFrontButton";
	}

	/**
	 * Clearing the flag before onAttributesApplied() matters, since that method returns early
	 * while layout is suspended.
	 */
	public final void resumeLayout() {
		if (layoutSuspended) {
			layoutSuspended = false;
			onAttributesApplied();
			notifyDependents();
		}
	}

	public final boolean setFocus(boolean focus) {
		boolean oldFocus = focused;
		boolean result = super.setFocus(focus);
		
		// Only a real gain of focus resets the timer and sets a step of 1 pixel per tick, so the
		// scroll restarts after the delay.
		if (oldFocus != focused && focus) {
			lastChangeTime = System.currentTimeMillis();
			scrollStep = 1;
		}
		
		return result;
	}

	public final boolean updateAnimation(long currentTime) {
		// The offset grows only while focused and after textScrollDelay ms; at any other time it
		// resets to 0, so the caption is shown from its start again.
		if (focused && textScrollDelay > -1 && System.currentTimeMillis() > lastChangeTime + textScrollDelay) {
			scrollOffset += scrollStep;
			if (scrollEnabled && scrollStep != 0 && parent != null) {
				parent.notifyParent(this, width, height);
			}
		} else {
			scrollOffset = 0;
		}
		return super.updateAnimation(currentTime);
	}
}
