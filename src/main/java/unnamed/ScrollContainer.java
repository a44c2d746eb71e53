/*
 * Holds an ordered list of child components, lays them out and paints them shifted by a scroll
 * offset, and draws optional scrollbars. The focused child is tracked by index, and insertion,
 * removal and moving keep that index pointing at the same child. Each scroll axis has a current
 * and a target offset. Focus moves, scrollToReveal and attributes set only the target, and
 * stepScroll, run each frame from updateAnimation, walks the current offset toward it;
 * applyScroll, drags and scrollbar hits set both at once. Key presses go from handleKey to
 * moveFocus and findNeighbor, which either focus a child, scroll it into view first, or scroll by
 * scrollStep. The bar positions used by hitTestScrollbars are written by drawScrollbars, so
 * pointer hits on the bars depend on an earlier paint.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class ScrollContainer extends InteractiveElement implements NodeList {

	/**
	 * Child order is both paint order and navigation order; childAt walks it from the end so the
	 * child painted last wins a hit.
	 */
	public Vector children;
	/**
	 * Set by measureContent to the largest child y + height, so it is 0 for an empty container and
	 * padding is not included.
	 */
	public int contentHeight; //The height of items contained in the form (scrollable area)
	public int contentWidth;	//The width of items contained in the form (scrollable area)
	/**
	 * Index into children of the focused child, or -1 for none; insertChildAt, removeChild and
	 * moveNode shift it so it keeps naming the same child.
	 */
	public int selectedIndex;
	/**
	 * Index remembered when focus leaves, so setFocus(true) and requestFocus can give focus back
	 * to the same child; removeChild resets it to -1 when that child goes.
	 */
	public int lastSelectedIndex;
	public ChangeListener dragCompleteAction;
	/**
	 * When true, applyScroll keeps each offset within 0 to content size minus visible size.
	 */
	public boolean clampScroll;
	/**
	 * Current offsets are what painting and hit tests use; the target offsets are where stepScroll
	 * is heading.
	 */
	public int scrollTop;
	public int scrollLeft;
	public int targetScrollTop;
	public int targetScrollLeft;
	public boolean horizontalScrollEnabled;
	public boolean scrollable;
	/**
	 * With autoScroll, focus moves scroll exactly far enough to reveal the child; without it, a
	 * scrollable container nudges by scrollStep instead.
	 */
	public boolean autoScroll;
	public boolean draggable;
	/**
	 * Defaults to 2% of the canvas height with integer division, e.g. a 320 pixel canvas gives 640
	 * / 100 = 6.
	 */
	public int scrollStep;
	/**
	 * Divisor used by stepScroll; 1 covers the whole distance in one step, and applyAttribute
	 * keeps it at least 1 so the division cannot be by zero.
	 */
	private int scrollSmoothing;

	/**
	 * Thumb fill colour; setting it through applyAttribute also derives the light and dark thumb
	 * edges.
	 */
	public int scrollbarColor;
	// lighter edge colour of the scrollbar thumb
	private int thumbLightColor;
	// darker edge colour of the scrollbar thumb
	private int thumbDarkColor;
	private int scrollbarBgColor;
	/**
	 * -1 means the drag highlight colour is derived from scrollbarColor instead.
	 */
	private int selectedScrollbarColor;
	/**
	 * Thickness in pixels of each bar; layoutScrollbars adds it to rightReserve or bottomReserve
	 * for each bar it shows.
	 */
	public int scrollbarSize;

	/**
	 * Bar and thumb positions are written by drawScrollbars in translated screen coordinates and
	 * read by hitTestScrollbars.
	 */
	private int verticalBarX ;
	private int verticalThumbY ;
	private int verticalBarWidth ;
	private int verticalThumbLength ;
	/**
	 * Last pointer y of a drag, or -1 when not dragging; while above -1 the thumb is drawn in the
	 * highlight colour and fling scrolling is held off.
	 */
	public int verticalDragPos;

	private int horizontalThumbX;
	private int horizontalBarY;
	private int horizontalThumbLength ;
	private int horizontalBarHeight ;
	public int horizontalDragPos;

	/**
	 * Last per-event drag deltas; once the drag ends, updateAnimation keeps scrolling by them,
	 * shrinking them each frame.
	 */
	public int horizontalVelocity;
	public int verticalVelocity;

	private boolean hasVerticalBar;
	private boolean hasHorizontalBar;
	/**
	 * Pixels at the right and bottom edges kept from the children: padding plus the bar thickness
	 * when that bar is shown.
	 */
	public int rightReserve, bottomReserve;
	public int padding;
	/**
	 * When set, findNeighbor continues from the other end of the list after the last focusable
	 * child.
	 */
	public boolean wrap;
	public boolean showScrollbars;
	public ChangeListener scrollCompleteAction;
	/**
	 * Child chosen by moveFocus that was not yet focused because it was off screen; stepScroll
	 * focuses it once scrolling makes it partly visible.
	 */
	private UiComponent pendingFocus;

	/**
	 * Forwards to each child; the catch ends the loop quietly if the list shrinks while the
	 * children run.
	 */
	public final void onInit() {
		try {
			for (int i = 0; i < children.size(); i++) {
				((UiComponent) children.elementAt(i)).onInit();
			}
		}
		catch (ArrayIndexOutOfBoundsException exc) {}
	}

	public final void onPrepare() {
		try {
			for (int i = 0; i < children.size(); i++) {
				((UiComponent) children.elementAt(i)).onPrepare();
			}
		}
		catch (ArrayIndexOutOfBoundsException exc) {}
	}

	/**
	 * Starts empty with no selection, scrollbars hidden, auto-scroll and dragging on, and a zero
	 * size that fitToContent later replaces unless width and height are both specified.
	 */
	public ScrollContainer(AppController controller) {
		super(controller);
		selectedIndex = lastSelectedIndex = -1;
		clampScroll = true;
		children = new Vector();
		horizontalScrollEnabled = true;
		scrollable = false;
		autoScroll = draggable = true;
		scrollStep = controller.getScreen().canvas.getHeight() * 2 / 100;
		scrollSmoothing = 1;
		scrollbarColor = 0xF0;
		thumbLightColor = thumbDarkColor = 0;
		scrollbarBgColor = 0xFFFF;
		selectedScrollbarColor = -1;
		scrollbarSize = 5;
		hasVerticalBar = hasHorizontalBar = false;
		rightReserve = bottomReserve = padding = 0;
		animated = true;
		verticalDragPos = horizontalDragPos = -1;
		verticalVelocity = horizontalVelocity = 0;
		wrap = false;
		showScrollbars = false;
		pendingFocus = null;
		scrollTop = scrollLeft = targetScrollTop = targetScrollLeft = 0;
		scrollCompleteAction = null;
		dragCompleteAction = null;
		visible = true;
		focusable = true;
		setSize(0, 0);
	}

	/**
	 * Appends at the end, passes the previous sibling to reattachTo, and reflows through
	 * onChildEvent with a null child.
	 */
	public final void appendChild(UiComponent node) {
		// A new child only leaves suspended layout when this container is not itself suspended.
		if (!layoutSuspended) {
			node.resumeLayout();
		}
		node.setParent(this);
		node.onDependencyChanged(this);
		children.addElement(node);
		UiComponent anchor;
		if (children.size() > 1 && (anchor = (UiComponent) children
				.elementAt(children.size() - 2)) != null) {
			node.reattachTo(anchor);
		}
		children.trimToSize();
		// A null child makes onChildEvent call refreshAt(-2), which re-measures without reapplying
		// attributes to any child.
		onChildEvent(null, 3);
	}

	/**
	 * An index at or past the end appends without reattaching; otherwise the child is inserted and
	 * anchored to the sibling before it.
	 */
	public final void insertChildAt(UiComponent node, int index) {
		if (!layoutSuspended) {
			node.resumeLayout();
		}
		node.setParent(this);
		if (index >= children.size()) {
			children.addElement(node);
		}
		else {
			children.insertElementAt(node, index);
			UiComponent anchor;
			if (index > 0 && (anchor = (UiComponent) children
					.elementAt(index - 1)) != null) {
				node.reattachTo(anchor);
			}
			// A child inserted at or before the focused one pushes it back, e.g. selection 2 with
			// insertion at 1 becomes 3.
			if (index <= selectedIndex) {
				++selectedIndex;
			}
		}
		node.onDependencyChanged(this);
		children.trimToSize();
		onChildEvent(null, 3);
	} 

	/**
	 * Follows the selection down through nested containers and returns the deepest selected child,
	 * or this container when nothing valid is selected.
	 */
	public final UiComponent getSelectedLeaf() {
		UiComponent anchor;
		if (selectedIndex == -1 || selectedIndex < 0 || selectedIndex >= children.size()) {
			return this;
		}
		if ((anchor = (UiComponent) children.elementAt(selectedIndex)) instanceof ScrollContainer) {
			return ((ScrollContainer) anchor).getSelectedLeaf();
		}
		return anchor; 
	}

	/**
	 * Depth-first search in list order that checks each child's displayName before searching
	 * inside it, so the first match found wins.
	 */
	public final UiComponent findDescendant(String name) {
		try {
			for (int i = 0; i < children.size(); ++i) {
				UiComponent child;
				if (name.equals((child = (UiComponent) children
						.elementAt(i)).displayName)) {
					return child;
				}
				UiComponent leaf;
				if (child instanceof ScrollContainer && 
						(leaf = ((ScrollContainer) child).findDescendant(name)) != null) {
					return leaf;
				}
			}
			return null;
		}
		catch (ArrayIndexOutOfBoundsException exc) {
			return null;
		}
	}

	/**
	 * Drops focus from the child if it has it, removes it, moves the selection index down past it,
	 * and reflows and reports upward.
	 */
	public final void removeChild(UiComponent node) {
		if (lastSelectedIndex != -1 && lastSelectedIndex < children.size()
				&& node == (UiComponent) children
				.elementAt(lastSelectedIndex)) {
						lastSelectedIndex = -1;
		}
		int idx = children.indexOf(node);
		// Must run before the removal because onChildEvent finds the focused child by reading
		// children at selectedIndex.
		if (selectedIndex == idx) {
			onChildEvent(node, 2);
		}
		children.removeElement(node);
		// Selections after the removed position move down one, e.g. removing index 1 with
		// selection 3 leaves selection 2.
		if (selectedIndex > idx) {
			--selectedIndex;
		}
		node.setParent((ScrollContainer) null);
		children.trimToSize();
		onChildEvent(this, 3);
		notifyParent(this, width, height);
	}

	public void clear() {
		removeAllChildren(true);
	}

	/**
	 * Empties nested containers first, then detaches every child and drops its dependency links
	 * before clearing the list; detach also decides whether the focused child is told it lost
	 * focus, and is passed down.
	 */
	public final void removeAllChildren(boolean detach) {
		lastSelectedIndex = -1;
		InteractiveElement current;
		if (detach && (current = getSelectedWidget()) != null) {
			current.setFocus(false);
		}
		selectedIndex = -1;
		int i = 0;
		try {
			while (i < children.size()) {
				UiComponent child;
				if ((child = (UiComponent) children
						.elementAt(i)) instanceof ScrollContainer) {
					((ScrollContainer) child)
					.removeAllChildren(detach);
				}
				child.setParent((ScrollContainer) null);
				removeDependent(child);
				removeLayoutDependent(child);
				++i;
			}
		}
		catch (ArrayIndexOutOfBoundsException e) {}
		children.removeAllElements();
		children.trimToSize();
		onChildEvent(this, 3);
		notifyParent(this, width, height);
	}

	/**
	 * Takes the largest right and bottom edges over all children; skipped while layout is
	 * suspended, so the old sizes stay in place.
	 */
	public void measureContent() {
		if (layoutSuspended) {
			return;
		}
		contentHeight = 0;
		contentWidth = 0;
		int i = 0;
		try {
			while (i < children.size()) {
				int edge;
				UiComponent child;
				if ((edge = (child = (UiComponent) children.elementAt(i)).y
						+ child.height) > contentHeight) {
					contentHeight = edge;
				}
				if ((edge = child.x + child.width) > contentWidth) {
					contentWidth = edge;
				}
				++i;
			}
		} catch (ArrayIndexOutOfBoundsException e) {}
		onSelectionChanged(-1); 
	}

	/**
	 * totalWidth and totalHeight are the content width and height. The order matters: the
	 * vertical bar is decided first because it shrinks the width available to the horizontal bar.
	 * Reserves always start from padding.
	 */
	public void layoutScrollbars(int totalWidth, int totalHeight) {
		if (layoutSuspended) {
			return;
		}
		hasVerticalBar = false;
		rightReserve = padding;
		// The vertical bar also appears when the content would fit alone but a horizontal bar
		// would take space, e.g. height 100, size 5, padding 0 and totalHeight 95 gives 95 > 93.
		if (showScrollbars
				&& (totalHeight > height || (totalWidth > width && totalHeight > height
						- scrollbarSize - 2 - padding * 2))) {
			hasVerticalBar = true;
			rightReserve += scrollbarSize;
		}
		hasHorizontalBar = false;
		bottomReserve = padding;
		// The horizontal bar also needs horizontalScrollEnabled, and can be forced by the width
		// the vertical bar just took.
		if (showScrollbars
				&& horizontalScrollEnabled
				&& (totalWidth > width || (hasVerticalBar && totalWidth > width
						- rightReserve - padding))) {
			hasHorizontalBar = true;
			bottomReserve += scrollbarSize;
		}
		if (hasVerticalBar) {
			int offset;
			if (hasHorizontalBar) {
				offset = scrollbarSize;
			}
			else {
				offset = 0;
			}
			// Thumb length follows the visible share, e.g. height 100, no padding or bottom bar
			// and totalHeight 380 gives 100 * 100 / 400 = 25.
			verticalThumbLength = (height - padding - bottomReserve)
					* (height - offset)
					/ (totalHeight + 20 + padding + bottomReserve);
			verticalBarWidth = scrollbarSize;
		}
		if (hasHorizontalBar) {
			int offset;
			if (hasVerticalBar) {
				offset = scrollbarSize;
			}
			else {
				offset = 0;
			}
			// e.g. width 100, a vertical bar of 5 and totalWidth 480 give 100 * 95 / 500 = 19.
			horizontalThumbLength = width * (width - offset)
					/ (totalWidth + 20);
			horizontalBarHeight = scrollbarSize;
		}
	}

	/**
	 * Passes the state to the deepest selected child when it is interactive; nothing happens
	 * without a selection.
	 */
	public final void onStateChange(int state) {
		if (selectedIndex != -1) {
			UiComponent child;
			if ((child = getSelectedLeaf()) != null
					&& child != this) {
				if (child instanceof InteractiveElement) {
					((InteractiveElement) child).onStateChange(state);
				}
			}
		}
	}

	/**
	 * The focused child gets the key first, then focus movement, then the base class, and the
	 * first to handle it stops the rest.
	 */
	public boolean handleKey(int keyId, int keyState) {
		InteractiveElement child;
		if ((child = getSelectedWidget()) != null) {
			if (child.handleKey(keyId, keyState)) { 
				return true;
			}
		}
		if (moveFocus(keyId)) {
			return true;
		}
		return super.handleKey(keyId, keyState);
	}

	/**
	 * The clip is read before children are drawn because drawChildren narrows it; drawScrollbars
	 * sets it back before painting the bars.
	 */
	public final void paintContent(GraphicsContext g, int x, int y) {
		paintBackground(g, x, y);
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		drawChildren(g, clipX, clipY, clipW, clipH, x, y);
		drawScrollbars(g, clipX, clipY, clipW, clipH, x, y);
	}

	/**
	 * Paints only children that meet the clip, testing in content coordinates by shifting the clip
	 * by the scroll offset and the container origin.
	 */
	public void drawChildren(GraphicsContext g, int clipX, int clipY, int clipW,
			int clipH, int x, int y) {
		try {
			for (int i = 0; i < children.size(); i++) {
				UiComponent child;
				if ((child = (UiComponent) children.elementAt(i))
						.intersects(clipX + scrollLeft - x, clipY + scrollTop
								- y, clipW, clipH)) {
					// Each child's clip is cut back so it never covers the reserved bar strips,
					// e.g. width 100, rightReserve 5, clipX 0 and clipW 100 give width 95.
					if (padding > 0) {
						int clipX2 = clipX;
						int clipY2 = clipY;
						int clipW2 = clipW;
						int clipH2 = clipH;
						if (clipX < padding) {
							clipX2 = padding;
						}
						if (clipY < padding) {
							clipY2 = padding;
						}
						if (clipW + clipX2 > width - rightReserve) {
							clipW2 = width - rightReserve - clipX2;
						}
						if (clipH + clipY2 > height - bottomReserve) {
							clipH2 = height - bottomReserve - clipY2;
						}
						g.setClip(clipX2, clipY2, clipW2, clipH2);
					}
					else {
						int clipW2 = clipW;
						int clipH2 = clipH;
						if (clipW + clipX > width - rightReserve) {
							clipW2 = width - rightReserve - clipX;
						}
						if (clipH + clipY > height - bottomReserve) {
							clipH2 = height - bottomReserve - clipY;
						}
						g.setClip(clipX, clipY, clipW2, clipH2);
					}
					// Children are drawn at the container origin moved back by the scroll offset
					// and in by padding.
					child.paintClipped(g, -scrollLeft + x + padding, -scrollTop
							+ y + padding);
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException e) {}
	}

	/**
	 * Paints each visible bar as a track and a bevelled thumb, recording where they landed for
	 * hitTestScrollbars.
	 */
	public final void drawScrollbars(GraphicsContext g, int clipX, int clipY,
			int clipW, int clipH, int x, int y) {
		int i = 0;
		if (hasVerticalBar) {
			int offset;
			if (hasHorizontalBar) {
				offset = scrollbarSize;
			}
			else {
				offset = 0;
			}
			int barX = x + width - scrollbarSize;
			int barY = y;
			g.setClip(clipX, clipY, clipW, clipH);
			g.translate(barX, barY);
			g.setColor(scrollbarBgColor);
			g.fillRect(0, 0, scrollbarSize, height - offset);
			g.setColor(scrollbarColor);
			int thumbY = verticalThumbOffset(height
					- offset, verticalThumbLength, contentHeight, height
					- padding - bottomReserve, scrollTop);
			// While dragging, the vertical thumb uses selectedScrollbarColor, or a value derived
			// from scrollbarColor when that is -1; the horizontal thumb below always uses the
			// derived value.
			if (verticalDragPos > -1) {
				if (selectedScrollbarColor == -1) {
					g.setColor((scrollbarColor + 16777215) >> 1);
				}
				else {
					g.setColor(selectedScrollbarColor);
				}
			}
			// Stored before the thumb is clamped, in translated screen coordinates.
			verticalBarX = g.getTranslateX();
			verticalThumbY = g.getTranslateY() + thumbY;
			if (thumbY < 0) {
				thumbY = 0;
			}
			else if (thumbY > height - verticalThumbLength) {
				thumbY = height - verticalThumbLength;
			}
			g.fillRect(0, thumbY, scrollbarSize, verticalThumbLength);
			// Dark edges go on the left and bottom of the thumb, light edges on the right and top.
			g.setColor(this.thumbDarkColor);
			g.drawLine(0, thumbY, 0, thumbY
					+ verticalThumbLength - 1);
			g.drawLine(0, thumbY + verticalThumbLength - 1,
					scrollbarSize - 1, thumbY + verticalThumbLength - 1);
			g.setColor(this.thumbLightColor);
			g.drawLine(scrollbarSize - 1, thumbY, scrollbarSize - 1,
					thumbY + verticalThumbLength - 1);
			g.drawLine(1, thumbY, scrollbarSize, thumbY);
			g.translate(-barX, -barY);
		}
		if (hasHorizontalBar) {
			if (hasVerticalBar) {
				i = scrollbarSize;
			}
			int barX = x;
			int barY = y + height - scrollbarSize;
			g.setClip(clipX, clipY, clipW, clipH);
			g.translate(barX, barY);
			g.setColor(scrollbarBgColor);
			g.fillRect(0, 0, width - i, scrollbarSize);
			g.setColor(scrollbarColor);
			int thumbX = horizontalThumbOffset(width
					- i, horizontalThumbLength, contentWidth, width
					- padding - rightReserve, scrollLeft);
			if (horizontalDragPos > -1) {
				g.setColor((scrollbarColor + 16777215) >> 1);
			}
			else {
				g.setColor(scrollbarColor);
			}
			horizontalThumbX = g.getTranslateX() + thumbX;
			horizontalBarY = g.getTranslateY();
			if (thumbX < 0) {
				thumbX = 0;
			}
			else if (thumbX > width - horizontalThumbLength) {
				thumbX = width - horizontalThumbLength;
			}
			g.fillRect(thumbX, 0, horizontalThumbLength, scrollbarSize);
			g.setColor(this.thumbDarkColor);
			g.drawLine(thumbX, 0, thumbX, scrollbarSize - 1);
			g.drawLine(thumbX, scrollbarSize - 1, thumbX
					+ horizontalThumbLength - 1, scrollbarSize - 1);
			g.setColor(this.thumbLightColor);
			g.drawLine(thumbX + 1, 0, thumbX + horizontalThumbLength - 1, 0);
			g.drawLine(thumbX + horizontalThumbLength - 1, 0, thumbX
					+ horizontalThumbLength - 1, scrollbarSize - 1);
			g.translate(-barX, -barY);
		}
	}

	/**
	 * Maps the scroll offset over the scroll range onto thumb travel, e.g. track 100, thumb 25,
	 * content 380, viewport 100 and offset 140 give 140 * 75 / 280 = 37.
	 */
	public int verticalThumbOffset(int trackHeight, int thumbHeight, 
			int contentSize, int viewportSize, int offset) {
		int ret = 0;
		try {
			ret = offset * (trackHeight - thumbHeight) / (contentSize - viewportSize);
		}
		catch (ArithmeticException e) {
			ret = offset * (trackHeight - thumbHeight);
		}
		return ret;
	}

	public int horizontalThumbOffset(int trackWidth, int thumbWidth, 
			int contentSize, int viewportSize, int offset) {
		int ret = 0;
		try {
			ret = offset * (trackWidth - thumbWidth) / (contentSize - viewportSize);
		}
		catch (ArithmeticException e) {
			ret = offset * (trackWidth - thumbWidth);
		} 
		return ret;
	}

	/**
	 * Advances own and child animations, runs fling scrolling after a drag, steps toward the
	 * target offsets, and reports a change upward when anything moved.
	 */
	public final boolean updateAnimation(long now) {
		boolean animated = super.updateAnimation(now);
		try {
			for (int i = 0; i < children.size(); ++i) {
				if (((UiComponent) children
						.elementAt(i)).updateAnimation(now)) {
					animated = true;
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException e) {}
		if (horizontalDragPos == -1 && 
				verticalDragPos == -1 &&
				(this.verticalVelocity != 0 || horizontalVelocity != 0)) {
					scrollBy(this.verticalVelocity, horizontalVelocity);
					animated = true;
					// Fling speed keeps 7/8 of itself each frame with truncation, e.g. 20, 17, 14,
					// 12, down to 0, since 7 * 1 / 8 is 0.
					verticalVelocity *= 7;
					horizontalVelocity *= 7;
					verticalVelocity /= 8;
					horizontalVelocity /= 8;
		}
		// stepScroll comes first in the condition so it runs every frame, even when something else
		// already animated.
		if (stepScroll() || animated) {
			notifyParent(this, width, height);
			return true;
		}
		return false;
	}

	/**
	 * Moves each axis by diff / scrollSmoothing but at least one pixel, e.g. smoothing 4 and diff
	 * 10 moves 2, then 2, then 1 per call; returns true when either axis moved.
	 */
	public boolean stepScroll() {
		int diff = 0;
		boolean reachedTarget = false;
		boolean movedHoriz = false;
		boolean movedVert = false;
		if ((diff = targetScrollTop
				- scrollTop) != 0) {
			movedVert = true;
			int adjust = diff / scrollSmoothing;
			if (adjust == 0) {
				if (diff < 0) {
					adjust = -1;
				}
				else {
					adjust = 1;
				}
			}
			// Landing on the target on either axis in this step fires scrollCompleteAction below.
			if (targetScrollTop == scrollTop + adjust) {
				reachedTarget = true;
			}
			scrollTop += adjust;
		}
		if ((diff = targetScrollLeft
				- scrollLeft) != 0) {
			movedHoriz = true;
			int adjust = diff / scrollSmoothing;
			if (adjust == 0) {
				if (diff < 0) {
					adjust = -1;
				}
				else {
					adjust = 1;
				}
			}
			if (targetScrollLeft == scrollLeft+ adjust) {
				reachedTarget = true;
			}
			scrollLeft += adjust;
		}

		final InteractiveElement currentTarget = getSelectedWidget();
		// A pending child that scrolling has brought partly into view is now revealed fully and
		// focused; once focused it matches currentTarget and is not refocused.
		if (autoScroll && scrollable
				&& (pendingFocus != null)
				&& (pendingFocus != currentTarget)
				&& isPartlyVisible(pendingFocus)) {
					scrollIntoView(pendingFocus);
					focusChild(pendingFocus);
		}
		if (reachedTarget && this.scrollCompleteAction != null) {
			evaluateCondition(this.scrollCompleteAction);
		}
		return movedVert || movedHoriz;
	}

	/**
	 * Vertical delta comes first, matching applyScroll.
	 */
	public void scrollBy(int dy, int dx) {
		applyScroll(dy, dx, contentWidth, contentHeight);
	}

	/**
	 * Scrolls by dy rows and dx columns at once, clamped (when clampScroll is set) so the viewport
	 * stays within [0, content - visible]. The current and target offsets are set together, so no
	 * animation follows.
	 */
	public final void applyScroll(int dy, int dx, int totalWidth, int totalHeight) {
		if (dy != 0) {
			if (clampScroll
					&& (dy < -scrollTop)) {
					dy = -scrollTop;
			}
			// e.g. totalHeight 400, height 100, no padding or reserve, scrollTop 250 and dy 100 is
			// cut to 50, ending at 300.
			if (clampScroll
					&& (dy > totalHeight - (scrollTop + height
							- padding - bottomReserve))) {
					dy = totalHeight
							- (scrollTop + height
									- padding - bottomReserve);
			}
			targetScrollTop = scrollTop += dy;
		}
		if (dx != 0) {
			if (clampScroll
					&& (dx < -scrollLeft)) {
					dx = -scrollLeft;
			}
			if (clampScroll
					&& (dx > totalWidth - (scrollLeft + width
							- padding - rightReserve))) {
					dx = totalWidth
							- (scrollLeft + width
									- padding - rightReserve);
			}
			targetScrollLeft = scrollLeft += dx;
		}
	}

	/**
	 * Scans from the end but overwrites its candidate each time, so the child kept is the
	 * qualifying one with the smallest index; only an InteractiveElement is focused, otherwise
	 * false is returned.
	 */
	static final private boolean selectLastFocusable(ScrollContainer parent) {
		UiComponent child = null;
		for (int i = parent.children.size() - 1; i >= 0; --i) {
			UiComponent item;
			if ((item = (UiComponent) parent.children
					.elementAt(i)).canFocus()) {
						// A child qualifies when fully visible, in any auto-scroll container that
						// is not scrollable, or when partly visible in an auto-scroll scrollable
						// one.
						if (((parent.isFullyVisibleX(item) && parent
								.isFullyVisibleY(item)) || (parent.autoScroll && !parent.scrollable))
								|| 
								(parent.autoScroll && parent.scrollable && parent
										.isPartlyVisible(item))) {
											child = item;
						}
			}
		}
		if (child != null && child instanceof InteractiveElement) {
			parent.selectedIndex = parent.children.indexOf(child);
			((InteractiveElement) child).setFocus(true);
			parent.keepVisible(child);
			return true;
		}
		return false;
	}

	/**
	 * Only auto-scroll containers that are not scrollable scroll eagerly; scrollable ones reveal
	 * children through moveFocus and stepScroll.
	 */
	public void keepVisible(UiComponent node) {
		if (autoScroll && !scrollable) {
			scrollIntoView(node);
		}
	}

	/**
	 * Content coordinates: the node must be no wider than the container and lie between scrollLeft
	 * and scrollLeft + width - rightReserve - padding.
	 */
	public boolean isFullyVisibleX(UiComponent node) {
		if (width >= node.width
				&& width + scrollLeft - rightReserve
				- padding >= node.x + node.width
				&& node.x >= scrollLeft) {
					return true;
		}
		return false;
	}

	public final boolean isFullyVisibleY(UiComponent node) {
		if (height >= node.height
				&& height + scrollTop - bottomReserve
				- padding >= node.y + node.height
				&& node.y >= scrollTop) {
					return true;
		}
		return false;
	}

	/**
	 * Overlap test on both axes; a node whose bottom edge equals scrollTop still counts.
	 */
	public final boolean isPartlyVisible(UiComponent node) {
		if ((height + scrollTop - bottomReserve - padding > node.y
				&& node.y + node.height >= scrollTop) && (width
				+ scrollLeft - rightReserve - padding >= node.x && node.x
				+ node.width >= scrollLeft)) {
					return true;
		}
		return false;
	}

	/**
	 * Axis 0 is horizontal, 1 vertical; only target offsets change, and stepScroll animates the
	 * move.
	 */
	public final void scrollToReveal(byte axis, UiComponent node) {
		if (axis == 0) {
			if (autoScroll) {
				// With autoScroll a node past the far edge is aligned to that edge when it fits,
				// else its near edge is shown, e.g. height 100, node y 150 and height 30 give
				// target 80.
				if (node.x + node.width > width
						+ this.scrollLeft - rightReserve - padding) {
					if (node.width <= width
							- rightReserve - padding) {
						targetScrollLeft = node.x
								+ node.width - width + rightReserve
								+ padding;
					}
					else {
						targetScrollLeft = node.x;
					}
					return;
				}
				else if (node.x < scrollLeft) {
					targetScrollLeft = node.x;
					return;
				}
			}
			else if (this.scrollable) {
				if (node.x < scrollLeft) {
					targetScrollLeft -= scrollStep;
					clampScrollOffsets();
					return;
				}
				if (width + scrollLeft - rightReserve - padding < node.x
						+ node.width) {
					targetScrollLeft += scrollStep;
					clampScrollOffsets();
					return;
				}
			}
		}
		else if (axis == 1) {
			if (autoScroll) {
				if (node.y < scrollTop) {
					targetScrollTop = node.y;
					return;
				}
				else if (height + scrollTop - bottomReserve - padding < node.y
						+ node.height) {
					if (node.height <= height
							- bottomReserve - padding) {
						targetScrollTop = node.y
								+ node.height - height + bottomReserve
								+ padding;
					}
					else {
						targetScrollTop = node.y;
					}
					return;
				}
			}
			else if (scrollable) {
				if (node.y < scrollTop) {
					targetScrollTop -= scrollStep;
					clampScrollOffsets();
					return;
				}
				else if (height + scrollTop - bottomReserve - padding < node.y
						+ node.height) {
					targetScrollTop += scrollStep;
					clampScrollOffsets();
					return;
				}
			}
		}
	}

	/**
	 * Directions -2 and -4 search forward, -1 and -3 backward; null means nothing to move to, or
	 * that the focused child handles that direction itself.
	 */
	public UiComponent findNeighbor(int direction) {
		InteractiveElement child;
		if ((child = getSelectedWidget()) != null) {
			if (child.hasNavTarget(direction)) return null;
		}
		if (child != null) {
			int idx = children.indexOf(child);
			if ((direction == -2 || direction == -4)
					&& idx < children.size()) {
				try {
					for (int i = idx + 1; i < children.size(); i++) {
						UiComponent c;
						if ((c = (UiComponent) children
								.elementAt(i)).canFocus()) {
									return c;
						}
					}
				}
				catch (ArrayIndexOutOfBoundsException exc) {}
				if (wrap) {
					try {
						for (int i = 0; i < children.size(); i++) {
							UiComponent c;
							if ((c = (UiComponent) children
									.elementAt(i)).canFocus()) {
										return c;
							}
						}
					}
					catch (ArrayIndexOutOfBoundsException exc) {}
				}
			}
			else if ((direction == -1 || direction == -3)
					&& idx >= 0) {
				for (int i = idx - 1; i > -1; i--) {
					UiComponent c;
					if ((c = (UiComponent) children
							.elementAt(i)).canFocus()) {
								return c;
					}
				}
				if (wrap) {
					try {
						for (int i = children.size() - 1; i >= 0; i--) {
							UiComponent c;
							if ((c = (UiComponent) children
									.elementAt(i)).canFocus()) {
										return c;
							}
						}
					}
					catch (ArrayIndexOutOfBoundsException exc) {}
				}
			}
		}
		else if (children.size() > 0
				&& (direction == -1 || direction == -3)) {
			for (int i = children.size() - 1; i >= 0; i--) {
				UiComponent c;
				if ((c = (UiComponent) children.elementAt(i))
						.canFocus()) {
							return c;
				}
			}
		}
		else if (children.size() > 0
				&& (direction == -2 || direction == -4)) {
			for (int i = 0; i < children.size(); i++) {
				UiComponent c;
				if ((c = (UiComponent) children.elementAt(i))
						.canFocus()) {
							return c;
				}
			}
		}
		return null;
	}

	/**
	 * Focuses the neighbour at once when fully visible, scrolls and focuses it when it can be
	 * revealed, and otherwise keeps it pending and scrolls by scrollStep.
	 */
	public boolean moveFocus(int direction) {
		UiComponent c = findNeighbor(direction);
		pendingFocus = c;
		if (pendingFocus != null) {
			boolean found = false;
			if (isFullyVisibleY(pendingFocus)
					&& isFullyVisibleX(pendingFocus)) {
				found = true;
				pendingFocus = null;
			}
			else if (autoScroll
					&& (!scrollable || isPartlyVisible(pendingFocus))) {
				scrollIntoView(pendingFocus);
				found = true;
			}
			// With no current selection the choice falls to selectLastFocusable instead of the
			// found neighbour.
			if (found && selectedIndex == -1) {
				selectLastFocusable(this);
				return true;
			}
			if (found) {
				focusChild(c);
				return true;
			}
		}
		// Direction -5 never step-scrolls; -1 and -2 move up and down, -3 and -4 left and right.
		if (scrollable && !(direction == -5)) {
			final int lastX = targetScrollLeft;
			final int lastY = targetScrollTop;
			if (direction == -1) {
				targetScrollTop -= scrollStep;
			}
			else if (direction == -2) {
				targetScrollTop += scrollStep;
			}
			else if (direction == -3) {
				targetScrollLeft -= scrollStep;
			}
			else if (direction == -4) {
				targetScrollLeft += scrollStep;
			}
			clampScrollOffsets();
			// Returns false when clamping left both targets unchanged, e.g. pressing up at the
			// top, so handleKey passes the key to the base class.
			return !(lastX == targetScrollLeft && lastY == targetScrollTop);
		}
		return false;
	}

	/**
	 * Vertical is handled before horizontal, each only when that axis is not already fully
	 * visible.
	 */
	public final void scrollIntoView(UiComponent node) {
		if (!isFullyVisibleY(node)) {
			scrollToReveal((byte) 1, node);
		}
		if (!isFullyVisibleX(node)) {
			scrollToReveal((byte) 0, node);
		}
	}

	/**
	 * Takes focus from the current child and remembers its index; a child not in this list leaves
	 * nothing selected.
	 */
	public final void focusChild(UiComponent child) {
		if (child == null) return;
		final InteractiveElement currentTarget = getSelectedWidget();
		if (child != currentTarget && child instanceof InteractiveElement) {
			if (currentTarget != null) {
				lastSelectedIndex = selectedIndex;
				selectedIndex = -1;
				currentTarget.setFocus(false);
			}
			if (children.contains(child)) {
				((InteractiveElement) child).setFocus(true);
				selectedIndex = children.indexOf(child);
			}
		}
	} 

	/**
	 * Keeps each target between 0 and content size - size + reserve + padding, e.g. contentHeight
	 * 400, height 100, bottomReserve 5 gives at most 305; content that fits forces 0.
	 */
	private boolean clampScrollOffsets() {
		boolean retval = false;
		if (targetScrollLeft < 0
				|| (contentWidth
						- width + rightReserve + padding < 0 && targetScrollLeft != 0)) {
			targetScrollLeft = 0;
			retval = true;
		}
		else if ((contentWidth
				- width + rightReserve + padding >= 0)
				&& (targetScrollLeft > contentWidth
						- width + rightReserve + padding)) {
					targetScrollLeft = contentWidth
							- width + rightReserve + padding;
					retval = true;
		}
		if (targetScrollTop < 0
				|| (contentHeight - height
						+ bottomReserve + padding < 0 && targetScrollTop != 0)) {
			targetScrollTop = 0;
			retval = true;
		}
		else if ((contentHeight - height
				+ bottomReserve + padding >= 0)
				&& (targetScrollTop > contentHeight - height
						+ bottomReserve + padding)) {
					targetScrollTop = contentHeight - height
							+ bottomReserve + padding;
					retval = true;
		}
		return retval;
	}

	/**
	 * Returns null when nothing is selected or the selected child is not interactive.
	 */
	public final InteractiveElement getSelectedWidget() {
		UiComponent e;
		if (selectedIndex == -1
				|| selectedIndex >= children.size()
				|| (e = childAtIndex(selectedIndex)) == null) {
					return null;
		}
		if (e instanceof InteractiveElement) {
			return (InteractiveElement) e;
		}
		return null;
	}

	/**
	 * Unlike getSelectedLeaf, returns this container when the selected child is not interactive.
	 */
	public final UiComponent getFocusedLeaf() {
		InteractiveElement current;
		if (selectedIndex == -1) {
			return this;
		}
		if ((current = getSelectedWidget()) != null) {
			if (current instanceof ScrollContainer) {
				return ((ScrollContainer) current).getFocusedLeaf();
			}
			return current;
		}
		return this;
	}

	public final UiComponent childAtIndex(int index) {
		UiComponent c;
		if (index < 0 || index >= children.size()) {
			c = null;
		}
		else {
			c = (UiComponent) children.elementAt(index);
		}
		return c;
	}

	public final int firstFocusableIndex() {
		try {
			for (int i = 0; i < children.size(); i++) {
				UiComponent child;
				if ((child = (UiComponent) children
						.elementAt(i)).canFocus()) {
							return i;
				}
			}
			return -1;
		}
		catch (ArrayIndexOutOfBoundsException exc) {
			return -1;
		}
	}

	/**
	 * Items that are not UiComponent instances are ignored; the parent is told about the new size
	 * afterwards.
	 */
	public void addNode(Widget node) {
		if (node != null && node instanceof UiComponent) {
			try {
				appendChild((UiComponent) node);
			} catch (ClassCastException e) {}
			notifyParent(this, width, height);
		}
	}

	public void insertNode(int index, Widget node) {
		if (node != null && node instanceof UiComponent) {
			try {
				insertChildAt((UiComponent) node, index);
			} catch (ClassCastException e) {}
			notifyParent(this, width, height);
		}
	}

	/**
	 * Out-of-range indexes, negative ones included, give null through the caught exception.
	 */
	public final Widget itemAt(int index) { 
		try {
			return (Widget) children.elementAt(index);
		}
		catch (ArrayIndexOutOfBoundsException exc) {
			return null;
		}
	}

	public final Widget itemByName(String name) {
		return findDescendant(name);
	}

	public Widget removeAt(int index) {
		UiComponent c = null;
		if (index >= 0 && index < children.size()) {
			c = (UiComponent) children.elementAt(index);
		}
		if (c != null) {
			removeChild(c);
		}
		return c;
	}

	/**
	 * Searches nested containers too and returns the removed node, or null.
	 */
	public Widget removeByName(String name) {
		UiComponent c;
		if ((c = findDescendant(name)) != null) {
			// A node found in a nested container is removed from that container.
			c.parent.removeChild(c);
		}
		return c;
	}

	public final int size() {
		return children.size();
	}

	/**
	 * Appends each item of the other list in order; items that fail the cast are skipped.
	 */
	public final void addContents(NodeList list) {
		if (list != null) {
			final int id = list.size();
			for (int i = 0; i < id; i++) {
				try {
					appendChild((UiComponent) list.itemAt(i));
				} catch (ClassCastException e) {}
			}
			notifyParent(this, width, height);
		}
	}

	public String getName() {
		return "Container";
	}

	/**
	 * Sums x up the parent chain; ancestors' scroll offsets are not subtracted.
	 */
	public final int getOffsetX() {
		return (parent != null) ? (x + parent.getOffsetX())
				: x;
	}

	public final int getOffsetY() {
		return (parent != null) ? (y + parent.getOffsetY())
				: y;
	}

	/**
	 * Does nothing unless suspended; otherwise resumes every child, then runs a full refresh that
	 * reapplies attributes to all children.
	 */
	public void resumeLayout() {
		if (layoutSuspended) {
			layoutSuspended = false;
			super.updateLayoutDependents();
			for (int i = 0; i < children.size(); i++) {
				((UiComponent) children.elementAt(i)).resumeLayout();
			}
			refresh();
		}
	}

	public boolean onPointerDown(int x, int y) {
		return hitTestScrollbars(x, y, contentWidth, contentHeight);
	}

	public boolean isHorizontallyScrollable() { 
		if (this.contentWidth > width) {
			return true;
		}
		return false;
	}

	public boolean isVerticallyScrollable() {
		if ( this.contentHeight > height) {
			return true;
		}
		return false;
	}

	/**
	 * Starts a content drag only when draggable and content overflows on some axis, and stops any
	 * fling in progress.
	 */
	public final boolean beginDrag(int x, int y) {
		if (draggable
				&& (this.isHorizontallyScrollable() || 
						this.isVerticallyScrollable())) {
			verticalDragPos = y;
			horizontalDragPos = x;
			this.horizontalVelocity = 0;
			this.verticalVelocity = 0;
			return true;
		}
		return false;
	}

	/**
	 * Scrolls opposite to pointer motion, e.g. moving the pointer up 10 gives dy 10 and scrolls
	 * down; the delta is kept as fling velocity.
	 */
	public void dragTo(int x, int y) {
		int dx = 0;
		int dy = 0;
		if (isHorizontallyScrollable()) {
			dx = horizontalDragPos - x;
		}
		if (isVerticallyScrollable()) {
			dy = verticalDragPos - y;
		}
		if (dx != 0 || dy != 0) {
			horizontalVelocity = dx;
			verticalVelocity = dy;
			scrollBy(dy, dx);
			notifyParent(this, width, height);
			verticalDragPos = y;
			horizontalDragPos = x;
		}
	}

	public void endDrag() {
		runDragComplete();
		verticalDragPos = -1;
		horizontalDragPos = -1;
		// Releases slower than 5 pixels per event in either direction are zeroed so they do not
		// fling.
		if ((horizontalVelocity > 0 && horizontalVelocity < 5)
				|| (horizontalVelocity < 0 && horizontalVelocity > -5)) {
					horizontalVelocity = 0;
		}
		if ((verticalVelocity > 0 && verticalVelocity < 5)
				|| (verticalVelocity < 0 && verticalVelocity > -5)) {
					verticalVelocity = 0;
		}
	}

	public void continueDrag(int x, int y) {
		applyDrag(x, y, contentWidth, contentHeight);
	}

	/**
	 * Drags a scrollbar thumb, scaling pointer motion by content over visible size, e.g.
	 * contentHeight 400 and 100 visible turns 10 pixels into 40; vertical wins when both are
	 * active.
	 */
	public final void applyDrag(int x, int y, int contentWidth, int contentHeight) {
		if (isHorizontallyScrollable()) {
			horizontalVelocity =
				horizontalDragPos - x;
		}
		if (isVerticallyScrollable()) {
			verticalVelocity =
				verticalDragPos	- y;
		}
		if (verticalDragPos > -1) {
			scrollBy((y - verticalDragPos)
					* contentHeight
					/ (height - padding - bottomReserve), 0);
			verticalDragPos = y;
			notifyParent(this, width, height);
			return;
		}
		else if (horizontalDragPos > -1) {
			scrollBy(0, (x - horizontalDragPos)
					* contentWidth
					/ (width - padding - rightReserve));
			horizontalDragPos = x;
			notifyParent(this, width, height);
			return;
		}
	}

	/**
	 * Clears only one axis, vertical first.
	 */
	public final void clearDrag() {
		if (verticalDragPos > -1) {
			verticalDragPos = -1;
			notifyParent(this, width, height);
			return;
		}
		else if (horizontalDragPos > -1) {
			horizontalDragPos = -1;
			notifyParent(this, width, height);
			return;
		}
	}

	/**
	 * Looks into children only when the point is inside the base hit area and outside the reserved
	 * bar strips, testing children last to first.
	 */
	public UiComponent childAt(int x, int y) {
		UiComponent ret;
		if ((ret = super.childAt(x, y)) != null
				&& x < absRight - rightReserve
				&& y < absBottom - bottomReserve) {
					try {
						for (int i = children.size() - 1; i >= 0; --i) {
							UiComponent c = (UiComponent) (children
									.elementAt(i));
							if (isPartlyVisible(c)) {
								UiComponent child;
								if ((child = c.childAt(x, y)) != null) return child;
							}
						}
						return ret;
					}
					catch (ArrayIndexOutOfBoundsException exc) {
						return ret;
					}
		}
		return ret;
	}

	public final int indexOf(Widget node) {
		return children.indexOf(node);
	}

	/**
	 * Moves a child from index from to index to, clamping both to the list bounds. selectedIndex is
	 * shifted so it still points at the same child. obj is read after clamping, so it is the child
	 * that is removed.
	 */
	public final Widget moveNode(int from, int to) {
		Widget obj;
		boolean changed = false;
		if (from < 0) {
			from = 0;
		}
		if (to < 0) {
			to = 0;
		}
		if (from >= children.size()) {
			from = children.size() - 1;
		}
		if (to >= children.size()) {
			to = children.size() - 1;
		}
		obj = this.itemAt(from);
		children.removeElementAt(from);
		children.insertElementAt(obj, to);
		if (from == selectedIndex) {
			selectedIndex = to;
			changed = true; 
		}
		else if (from > to && selectedIndex < from
				&& selectedIndex >= to) {
			++selectedIndex;
		}
		else if (from < to && selectedIndex > from
				&& selectedIndex <= to) {
			--selectedIndex;
		}
		// With both sizes fixed only the onSelectionChanged hook runs; otherwise attributes are
		// reapplied to all children and content is re-measured.
		if (this.widthSpecified && this.heightSpecified) {
			onSelectionChanged(to);
		}
		else {
			onAttributesApplied();
		}
		if (changed) {
			keepVisible((UiComponent) (children
					.elementAt(selectedIndex)));
		}
		notifyParent(this, width, height);
		return obj;
	}

	/**
	 * Collects matches depth-first into an array; with searching false nothing is added, so the
	 * array is empty.
	 */
	public final Widget[] findAll(String constraint, boolean searching) {
		final Vector callBuffer = new Vector();
		collectMatches(constraint, callBuffer, searching);
		final int len = callBuffer.size();
		Widget[] ret = new Widget[len];
		for (int i = 0; i < len; ++i) {
			ret[i] = (Widget) (callBuffer.elementAt(i));
		}
		callBuffer.removeAllElements();
		return ret;
	}

	/**
	 * A widget matches when any property's string value contains constraint; the break keeps it
	 * from being added once per matching property.
	 */
	private void collectMatches(String constraint, Vector callBuffer,
			boolean searching) {
		ScriptValue out = new ScriptValue();
		Widget w;
		String s;
		Enumeration e = children.elements();
		while (e.hasMoreElements()) {
			w = (Widget) (e.nextElement());
			if (searching) {
				Enumeration names = w.getPropertyNames();
				while (names.hasMoreElements()) {
					w.getProperty((String) (names
							.nextElement()), out);
					s = out.toString();
					if (s != null && s.indexOf(constraint) > -1) {
						callBuffer.addElement(w);
						break;
					}
				}
			}
			if (w instanceof ScrollContainer) {
				((ScrollContainer) w).collectMatches(
						constraint, callBuffer, searching);
			}
		}
		out.release();
	}

	/**
	 * Ignores its arguments and sends this container's own size up, so the report climbs the
	 * parent chain.
	 */
	public void notifyParent(UiComponent source,
			int width, int height) {
		if (parent != null) {
			parent.notifyParent(this, this.width, this.height);
		}
	}

	/**
	 * Type 2 means the child lost focus, 3 a layout change, and 1 a child asking for focus.
	 */
	public final void onChildEvent(UiComponent child, int type) {
		InteractiveElement current = getSelectedWidget();
		switch (type) {
		case 2:
			if (child == null || child != current) {
				return;
			}
			lastSelectedIndex = selectedIndex;
			current.setFocus(false);
			selectedIndex = -1;
			return;
		case 3:
			int oldWidth = width;
			int oldHeight = height;
			refreshAt(child == null ? -2
					: children.indexOf(child));
			// Only a change in this container's size is passed on to the parent.
			if ((oldWidth != width || oldHeight != height) && parent != null) {
				// A top-level container has no parent to tell.
				parent.onChildEvent(this, 3);
			}
			return;
		case 1:
			if (child == null) {
				return;
			}
			// An unfocused container first asks its own parent for focus, so the request climbs
			// the chain.
			if (!focused && parent != null) {
				parent.onChildEvent(this, 1);
			}
			if (child != current
					&& child instanceof InteractiveElement) {
				if (current != null) {
					current.setFocus(false);
				}
				((InteractiveElement) child).applyFocus(true);
				selectedIndex = indexOfChild(child);
				current = (InteractiveElement) child;
			}
			keepVisible(current);
			return;
		}
	}

	public final void refresh() {
		refreshAt(-1);
	}

	/**
	 * Applies attributes to the given child (-1 all, -2 none), then measures, sizes and lays out
	 * bars in that order so thumb lengths use the final size.
	 */
	public final void refreshAt(int index) {
		if (layoutSuspended) {
			return;
		}
		selectIndex(index);
		updateLayoutDependents();
		notifyDependents();
		measureContent();
		fitToContent();
		layoutScrollbars(contentWidth, contentHeight);
		notifyParent(this, width, height);
	}

	public final void updateLayoutDependents() {
		super.updateLayoutDependents();
		for (int i = 0; i < children.size(); i++) {
				((UiComponent) children
						.elementAt(i)).updateLayoutDependents();
		}
	}

	public final void notifyDependents() {
		super.notifyDependents();
		for (int i = 0; i < children.size(); i++) {
				((UiComponent) children.elementAt(i))
				.notifyDependents();
		}
	}

	public final int indexOfChild(UiComponent c) {
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				if (c == (UiComponent) children
						.elementAt(i)) {
							return i;
				}
			}
		}
		return -1;
	} 

	/**
	 * Losing focus takes it from the child and remembers its index; gaining focus restores that
	 * child or picks one with selectLastFocusable.
	 */
	public final boolean setFocus(boolean focused) {
		UiComponent anchor;
		final InteractiveElement current = getSelectedWidget();
		boolean ret;
		if (focused == false && current != null) {
			current.setFocus(focused);
			lastSelectedIndex = selectedIndex;
			selectedIndex = -1;
		}
		else if (focused) {
			ret = super.setFocus(focused);
			if ((anchor = childAtIndex(lastSelectedIndex)) == null
					|| !(anchor instanceof InteractiveElement)) {
						selectLastFocusable(this);
			}
			else {
				focusChild(anchor);
			}
			return ret;
		}
		ret = super.setFocus(focused);
		return ret;
	}

	/**
	 * Empty hook here, called after each measure and reapply.
	 */
	public void onSelectionChanged(int previous) {}

	/**
	 * Restores a child's focus only when the base request succeeds and nothing is selected yet.
	 */
	public final boolean requestFocus() {
		boolean ret;
		if ((ret = super.requestFocus()) && selectedIndex == -1) {
			UiComponent anchor;
			if ((anchor = childAtIndex(lastSelectedIndex)) == null
					|| !(anchor instanceof InteractiveElement)) {
						selectLastFocusable(this);
			}
			else {
				focusChild(anchor);
			}
		}
		return ret;
	}

	private void runDragComplete() {
		if (this.dragCompleteAction != null) {
			evaluateCondition(this.dragCompleteAction);
		}
	}

	public final void onAttributesApplied() {
		selectIndex(-1);
	}

	/**
	 * A valid index reapplies attributes to that child only, -2 to none, and any other
	 * out-of-range value to all.
	 */
	public final void selectIndex(int index) {
		if (layoutSuspended) {
			return;
		}
		UiComponent child;
		if (index < 0 || index >= children.size()) {
			if (index != -2) {
				for (int i = 0; i < children.size(); ++i) {
					(child = (UiComponent) (children
							.elementAt(i))).onAttributesApplied();
				}
			}
		}
		else {
			(child = (UiComponent) (children
					.elementAt(index))).onAttributesApplied();
		}
		onSelectionChanged(-1);
		measureContent();
		layoutScrollbars(contentWidth, contentHeight);
		fitToContent();
	}

	public final void selectChild(UiComponent child) {
		selectIndex((child == null) ? -2 : children
				.indexOf(child));
	}

	/**
	 * Unless both sizes are explicit, size follows the content. An empty container uses selectedBgImage
	 * while focused, else bgImage, else 0x0. setSize takes height first here.
	 */
	private void fitToContent() {
		if (widthSpecified && heightSpecified) {
			return;
		}
		int width = 0, height = 0;
		if (children.size() > 0) {
			height = contentHeight;
			width = contentWidth;
		}
		else if (selectedBgImage != null && focused) {
			height = selectedBgImage.getHeight();
			width = selectedBgImage.getWidth();
		}
		else if (bgImage != null) {
			height = bgImage.getHeight();
			width = bgImage.getWidth();
		}
		setSize(height, width);
		return;
	} 

	/**
	 * Builds a dotted path down the selection, e.g. container a holding b whose focused child is c
	 * gives "a.b.c".
	 */
	public String getFocusedItemName() {
		InteractiveElement child;
		if ((child = getSelectedWidget()) != null) {
			if (child instanceof ScrollContainer) {
				return displayName + "."
						+ ((ScrollContainer) child)
						.getFocusedItemName();
			}
			return displayName + "." + child.displayName;
		}
		return displayName;
	}

	/**
	 * Any exception from converting a value is swallowed, and the name then falls through to the
	 * base class.
	 */
	public boolean applyAttribute(String name, ScriptValue value) {
		try {
			if ("h".equals(name)) {
				heightSpecified = true;
				setHeightAttribute(value);
				setSize(height, width);
				return true;
			}
			if ("w".equals(name)) {
				widthSpecified = true;
				setWidthAttribute(value);
				setSize(height, width);
				return true;
			}
			if (name.equals("scrollstep")) {
				scrollStep = value.toInt();
				return true;
			}
			if ("ondragcomplete".equals(name)) {
				dragCompleteAction = host.createAction(this.displayName,
						-1, 0, value, this);
				return true;
			}
			if (name.equals("padding")) {
				// Reserves shift by the change in padding, e.g. padding 2 to 4 with rightReserve 7
				// gives 9.
				rightReserve -= padding;
				bottomReserve -= padding;
				padding = value.toInt();

				rightReserve += padding;
				bottomReserve += padding;
				notifyParent(this, width, height);
				return true;
			}
			if (name.equals("scrollbarsize")) {
				scrollbarSize = value.toInt();

				// Reserves are rebuilt from padding plus the new size plus 2 for each bar shown,
				// until layoutScrollbars next runs.
				if (this.hasVerticalBar) {
					rightReserve = padding + scrollbarSize
							+ 2;
				}
				if (this.hasHorizontalBar) {
					bottomReserve = padding + scrollbarSize
							+ 2;
				}
				notifyParent(this, width, height);
				return true;
			}
			if (name.equals("scrollsmooth")) {
				scrollSmoothing = value.toInt();
				if (scrollSmoothing < 1)
					scrollSmoothing = 1;
				return true;
			}
			if (name.equals("xscrollpos")) {
				// Sets only the target, unclamped; stepScroll moves the view there.
				targetScrollLeft = value.toInt();
				return true;
			}
			if (name.equals("yscrollpos")) {
				targetScrollTop = value.toInt();
				return true;
			}
			if (name.equals("scrollbarcolor")) {
				scrollbarColor = parseColorValue(value);
				// Light edge scales each channel by 1.5 capped at 255 and dark edge by 2/3, e.g.
				// 0x808080 gives 0xC0C0C0 and 0x555555.
				int c1 = (((scrollbarColor & 16711680) * 3) >> 17);
				if (c1 > 0xff)
					c1 = 0xff;
				int c2 = (((scrollbarColor & 65280) * 3)
						>> 9);
				if (c2 > 0xff)
					c2 = 0xff;
				int c3 = ((scrollbarColor & 255) * 3) >> 1;
				if (c3 > 0xff)
					c3 = 0xff;

				int d1 = (((scrollbarColor & 16711680) >> 15)) / 3;
				int d2 = (((scrollbarColor & 65280) >> 7)) / 3;
				int d3 = (((scrollbarColor & 255) << 1)) / 3;

				thumbLightColor = c3 + ((c2) << 8) + ((c1) << 16);
				this.thumbDarkColor = d3 + ((d2) << 8) + ((d1) << 16);
				notifyParent(this, width, height);
				return true;
			}
			if (name.equals("scrollbarbgcolor")) {
				scrollbarBgColor = parseColorValue(value);
				notifyParent(this, width, height);
				return true;
			}
			if (name.equals("selectedscrollbarcolor")) {
				selectedScrollbarColor = parseColorValue(value);
				notifyParent(this, width, height);
				return true;
			}

			if (name.equals("draggable")) {
				this.draggable = value.toBoolean();
				return true;
			}
			if (name.equals("autoscroll")) {
				if (value.toBoolean()) {
					autoScroll = true;
					return true;
				}
				autoScroll = false;
				return true;
			}
			if (name.equals("drawscrollbar")) {
				if (value.toBoolean()) {
					this.showScrollbars = true;
					// Content is measured before bars are decided so the choice uses current child
					// sizes.
					measureContent();
				}
				else this.showScrollbars = false;
				layoutScrollbars(contentWidth, contentHeight);
				notifyParent(this, width, height);
				return true;
			}
			if (name.equals("scrollable")) {
				scrollable = value.toBoolean();
				return true;
			}
			if (name.equals("wrap")) {
				if (value.toBoolean()) {
					wrap = true;
					return true;
				}
				else {
					wrap = false;
					return true;
				}
			}
			if (name.equals("onscrollcomplete")) {
				// A null value clears the action.
				if (value != null) {
					scrollCompleteAction = host.createAction(
							"onscrollcomplete", -1, 0, value, this);
				}
				else {
					scrollCompleteAction = null;
				}
				return true;
			}

		} catch (Exception e) {
		}
		return super.applyAttribute(name, value);
	}

	/**
	 * Reports values back; xscrollpos and yscrollpos give the targets, the current names give the
	 * offsets actually shown.
	 */
	public boolean applySubclassAttribute(String name, ScriptValue value) {
		if (name.equals("scrollstep")) {
			value.setInt(scrollStep);
			return true;
		}
		if ("xscrollpos".equals(name)) {
			value.setInt(targetScrollLeft);
			return true;
		}
		if ("yscrollpos".equals(name)) {
			value.setInt(targetScrollTop);
			return true;
		}
		if ("xcurrentscrollpos".equals(name)) {
			value.setInt(scrollLeft);
			return true;
		}
		if ("ycurrentscrollpos".equals(name)) {
			value.setInt(scrollTop);
			return true;
		}
		if (name.equals("scrollsmooth")) {
			value.setInt(scrollSmoothing);
			return true;
		}
		if ("ondragcomplete".equals(name)) {
			if (dragCompleteAction != null) {
				value.assign(dragCompleteAction.getValueHolder());
			}
			else {
				value.setString("");
			}
			return true;
		}
		if (name.equals("padding")) {
			value.setInt(padding);
			return true;
		}
		if (name.equals("scrollbarsize")) {
			value.setInt(scrollbarSize);
			return true;
		}
		if (name.equals("contentheight")) {
			value.setInt(contentHeight);
			return true;
		}
		if (name.equals("contentwidth")) {
			value.setInt(contentWidth);
			return true;
		}
		if (name.equals("scrollbarcolor")) {
			value.setInt(scrollbarColor);
			return true;
		}
		if (name.equals("scrollbarbgcolor")) {
			value.setInt(scrollbarBgColor);
			return true;
		}
		if (name.equals("selectedscrollbarcolor")) {
			value.setInt(selectedScrollbarColor);
			return true;
		}
		if (name.equals("wrap")) {
			value.setBoolean(wrap);
			return true;
		}
		if (name.equals("draggable")) {
			value.setBoolean(draggable);
			return true;
		}
		if (name.equals("autoscroll")) {
			value.setBoolean(autoScroll);
			return true;
		}
		if (name.equals("scrollable")) {
			value.setBoolean(scrollable);
			return true;
		}
		if (name.equals("drawscrollbar")) {
			value.setBoolean(showScrollbars);
			return true;
		}
		return super.applySubclassAttribute(name, value);
	}

	public final Widget findObject(String name) {
		return itemByName(name);
	}

	/**
	 * A hit on the thumb starts a drag; a hit on the track jumps so the thumb centre sits at the
	 * pointer, e.g. absY 0, height 100, thumb 25, content 400, y 60 gives 192.
	 */
	public final boolean hitTestScrollbars(int x, int y, int contentWidth, int contentHeight) {
		verticalDragPos = -1;
		if (x > this.verticalBarX
				&& x < verticalBarX + verticalBarWidth
				&& y > absY && y < absY + height
				- bottomReserve - 2) {
					if (y > verticalThumbY && y < verticalThumbY
							+ verticalThumbLength) {
								verticalDragPos = y;
					}
					else {
						int newY = (y - absY - (verticalThumbLength >> 1))
								* contentHeight / height;

						if (newY < 0)
							newY = 0;
						// The jump is clamped to content - height + padding + reserve, e.g. 300 in
						// that case.
						if (newY > contentHeight - height
								+ padding + bottomReserve)
									newY = contentHeight - height
									+ padding + bottomReserve;
						scrollTop = targetScrollTop = newY;
						verticalDragPos = y;
					}
					notifyParent(this, width, height);
					return true;
		}
		else if (y > horizontalBarY
				&& y < horizontalBarY + horizontalBarHeight
				&& x > absX && x < absX + width
				- rightReserve - 2) {
					if (x > horizontalThumbX && x < horizontalThumbX
							+ horizontalThumbLength) {
								horizontalDragPos = x;
					}
					else {
						int newX = (x - absX - (horizontalThumbLength >> 1))
								* contentWidth / width;

						if (newX < 0)
							newX = 0;
						if (newX > contentWidth - width
								+ padding + rightReserve)
									newX = contentWidth - width
									+ padding + rightReserve;

						scrollLeft = targetScrollLeft = newX;
						horizontalDragPos = x;
					}
					notifyParent(this, width, height);
					return true;
		}
		return false;
	}

	/**
	 * Direct children only, unlike findDescendant.
	 */
	public final UiComponent findChild(String name) {
		for (int i = 0; i < children.size(); i++) {
			UiComponent child = (UiComponent) children.elementAt(i);
			if (name.equals(child.displayName)) {
				return child;
			}
		}
		return null;
	}
}
