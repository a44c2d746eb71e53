/*
 * A scrolling container that reorders its children so scrolling can continue past either end.
 * wrapItem does the wrapping and is reached from key presses, drags, pointer presses and reads of
 * startpos or focusindex. A script command set through the wrap attributes may veto each wrap, and
 * every wrap ends by re-applying the scroll through scrollAndAdjust. Along the scroll axis, the
 * script-set fullContentSize replaces the measured content for scrollbars, dragging and
 * scrollability. wrapItem and scrollAndAdjust are synchronized and share the scrolling flag.
 */
package unnamed;

/**
 * Keeps its children in a ring. When an end child has fully left the view, it moves to the other
 * end, and startPos shifts by that child's extent plus scrollStep so the layout stays continuous.
 */
public final class WrappingList extends LayoutContainer {
  /**
   * Condition for moving the last child to the front in a horizontal list; wrapItem moves it only
   * when this is null or evaluateCondition returns true. wrapUpCommand plays the same role
   * vertically, while the right and down commands guard moving the first child to the end.
   */
  private ChangeListener wrapLeftCommand = null;
  
  private ChangeListener wrapRightCommand = null;
  
  private ChangeListener wrapUpCommand = null;
  
  private ChangeListener wrapDownCommand = null;
  
  /**
   * Last child considered for wrapping; it is set before its condition is evaluated and kept even
   * if the move is refused, and is read as wrapobject.
   */
  private UiComponent wrappedItem = null;
  
  private int fullContentSize = 0;
  
  private int startPos = 0;
  
  private boolean scrolling;
  
  public WrappingList(AppController pageEngine) {
    super(pageEngine);
  }
  
  /**
   * startpos and focusindex first run alignScroll so the reported values reflect any pending
   * wraps; other unknown names go to the base class.
   */
  public final boolean applySubclassAttribute(String name, ScriptValue outValue) {
    if ("wrapleft".equals(name)) {
      if (wrapLeftCommand != null) {
        outValue.assign(wrapLeftCommand.getValueHolder());
      } else
        outValue.setNull();
      return true; }
    if ("wrapright".equals(name)) {
      if (wrapRightCommand != null) {
        outValue.assign(wrapRightCommand.getValueHolder());
      } else
        outValue.setNull();
      return true; }
    if ("wrapup".equals(name)) {
      if (wrapUpCommand != null) {
        outValue.assign(wrapUpCommand.getValueHolder());
      } else
        outValue.setNull();
      return true; }
    if ("wrapdown".equals(name)) {
      if (wrapDownCommand != null) {
        outValue.assign(wrapDownCommand.getValueHolder());
      } else
        outValue.setNull();
      return true; }
    if ("wrapobject".equals(name)) {
      if (wrappedItem != null) {
        outValue.setObject(wrappedItem);
      } else {
        outValue.setNull();
      }
      return true; }
    if ("fullcontentsize".equals(name)) {
      outValue.setInt(fullContentSize);
      return true;
    }
    
    if ("startpos".equals(name)) {
      alignScroll();
      outValue.setInt(startPos);
      return true;
    }

    if ("focusindex".equals(name)) {
      alignScroll();
      outValue.setInt(selectedIndex);
      return true;
    }
    return super.applySubclassAttribute(name, outValue);
  }
  
  // wraps items until the scroll position catches up with the current position
  private void alignScroll() {
    if (horizontalScrollEnabled) {
      if (scrollLeft != targetScrollLeft) {
        // A positive difference (current position ahead of target) wraps the first child to the
        // end; the loop stops once wrapItem refuses, for example when the end child is visible.
        while (wrapItem(scrollLeft - targetScrollLeft)) {
        }
      }
    } else if (scrollTop != targetScrollTop) {
      while (wrapItem(scrollTop - targetScrollTop)) {
      }
    }
  }
  
  public final String getName() {
    return "WrappingList";
  }
  
  /**
   * A value of type 0 removes a wrap command; any other value becomes a new action from
   * host.createAction with this list as target.
   */
  public final boolean applyAttribute(String name, ScriptValue val) {
    if ("wrapleft".equals(name)) {
      if (val.getType() == 0) {
        wrapLeftCommand = null;
      } else
        wrapLeftCommand = host
            .createAction("wrapLeft", -1, 0, val, this);
      return true; }
    if ("wrapright".equals(name)) {
      if (val.getType() == 0) {
        wrapRightCommand = null;
      } else
        wrapRightCommand = host
            .createAction("wrapRight", -1, 0, val, this);
      return true; }
    if ("wrapup".equals(name)) {
      if (val.getType() == 0) {
        wrapUpCommand = null;
      } else
        wrapUpCommand = host
            .createAction("wrapUp", -1, 0, val, this);
      return true; }
    if ("wrapdown".equals(name)) {
      if (val.getType() == 0) {
        wrapDownCommand = null;
      } else
        wrapDownCommand = host
            .createAction("wrapDown", -1, 0, val, this);
      return true; }
    if ("fullcontentsize".equals(name)) {
      fullContentSize = val.toInt();
      layoutScrollbars(contentWidth, contentHeight);
      return true; }
    // Re-applies the scroll with direction -1 and no anchor correction, so the children move
    // straight to the new offset.
    if ("startpos".equals(name)) {
      startPos = val.toInt();
      scrollAndAdjust(-1, false);
      if (parent != null) {
        notifyParent(this, width, height);
      }
      return true; }
    if ("xscrollpos".equals(name)) {
      // xscrollpos and yscrollpos only record the target here and then continue to the base class,
      // which also receives them.
      targetScrollLeft = val.toInt();
    } else if ("yscrollpos".equals(name)) {
      targetScrollTop = val.toInt();
    } else if ("focusindex".equals(name)) {
      focusChild((UiComponent) children.elementAt(val.toInt()));
      if (parent != null) {
        notifyParent(this, width, height);
      }
      return true;
    }
    return super.applyAttribute(name, val);
  }
  
  /**
   * Moves at most one child. Only the sign of amount matters: positive moves the first child to
   * the end, and zero or negative moves the last child to the front. Returns false when there are
   * no children, the end child still overlaps the view, or its condition refuses.
   */
  private synchronized boolean wrapItem(int amount) {
    // Without children there is nothing to wrap.
    if (children.size() == 0) {
      return false;
    }
    // wait for a running scroll adjustment to finish
    int loop = 0;
    // Waits at most 100 sleeps of 100 ms, about 10 seconds, then continues.
    while ((scrolling) && (loop < 100)) {
      loop++;
      try {
        Thread.sleep(100L);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
    }
    boolean moved = false;
    ChangeListener cond;
    UiComponent item;
    if (amount > 0) {
      if ((item = (UiComponent) children.elementAt(0)) != null) {
        if (item.intersects(scrollLeft, scrollTop, width, height)) {
          return false;
        }
        wrappedItem = item;
        
        if (((cond = horizontalScrollEnabled ? wrapRightCommand : wrapDownCommand) == null)
            || (evaluateCondition(cond))) {
          // The focused widget is looked up again after the move so selectedIndex follows it: with
          // five children and focus at index 2, moving the first child to the end leaves focus at
          // index 1.
          InteractiveElement focused = getSelectedWidget();
          children.removeElementAt(0);
          children.addElement(item);
          selectedIndex = children.indexOf(focused);
          if (horizontalScrollEnabled) {
            // For example, a width of 40 and scrollStep of 4 add 44, so the remaining children keep
            // their place on screen.
            startPos += item.width + scrollStep;
          } else
            startPos += item.height + scrollStep;
          // The direction passed is never -1 here, so scrollAndAdjust re-applies startPos without
          // anchor correction.
          onSelectionChanged(children.size() - 1);
          moved = true;
        }
      }
    } else if ((item = 
        (UiComponent) children.elementAt(children.size() - 1)) != null) {
      if (item.intersects(scrollLeft, scrollTop, width, height)) {
        return false;
      }
      wrappedItem = item;
      
      if (((cond = horizontalScrollEnabled ? wrapLeftCommand : wrapUpCommand) == null)
          || (evaluateCondition(cond))) {
        InteractiveElement focused = getSelectedWidget();
        children.removeElementAt(children.size() - 1);
        children.insertElementAt(item, 0);
        selectedIndex = children.indexOf(focused);
        if (horizontalScrollEnabled) {
          startPos -= item.width + scrollStep;
        } else
          startPos -= item.height + scrollStep;
        onSelectionChanged(0);
        moved = true;
      }
    }
    return moved;
  }
  
  public final boolean moveFocus(int key) {
    int yAmt = scrollTop - targetScrollTop;
    int xAmt = scrollLeft - targetScrollLeft;
    // The threshold is a quarter of the view along the scroll axis and is compared with the
    // pending distance on both axes; for a height of 200 it is 50, so a pending scroll of 60
    // consumes the key.
    int threshold = 0;
    if (horizontalScrollEnabled) {
      threshold = width / 4;
    } else
      threshold = height / 4;
    
    // keys are ignored while a scroll of a quarter view or more is pending
    if ((yAmt >= threshold) || (yAmt <= -threshold) || (xAmt >= threshold)
        || (xAmt <= -threshold)) {
      return true;
    }
    handleWrapKey(key);
    return super.moveFocus(key);
  }
  
  /**
   * Horizontal lists react to -3 (backward) and -4 (forward), vertical lists to -1 and -2; other
   * keys wrap nothing.
   */
  private boolean handleWrapKey(int key) {
    if (horizontalScrollEnabled) {
      if (key == -3) {
        return wrapItem(-1);
      }
      if (key == -4) {
        return wrapItem(1);
      }
    } else {
      if (key == -1) {
        return wrapItem(-1);
      }
      if (key == -2) {
        return wrapItem(1);
      }
    }
    return false;
  }
  
  public final void onSelectionChanged(int direction) {
    scrollAndAdjust(direction, true);
  }
  
  /**
   * With correctAnchor set and direction -1, the middle child is the anchor, or the selected one
   * when there are at most two children. Its position is recorded before applyScroll; if the
   * scroll moves it, startPos is shifted back and the scroll re-applied. For example, an anchor at
   * x 100 that lands at 112 lowers startPos by 12.
   */
  private synchronized void scrollAndAdjust(int direction, boolean correctAnchor) {
    try {
      scrolling = true;
      
      // remember the position of a middle item to keep it in place after scrolling
      UiComponent anchorComp = null;
      int anchorPos = 0;
      if ((correctAnchor) && (direction == -1)) {
        int anchorIndex = children.size() / 2;
        if (children.size() <= 2) {
          anchorIndex = selectedIndex;
        }
        if ((!layoutSuspended) && (anchorIndex >= 0)
            && (anchorIndex < children.size())) {
          anchorComp = (UiComponent) children.elementAt(anchorIndex);
        }
        if (anchorComp != null) {
          anchorPos = horizontalScrollEnabled ? anchorComp.x : anchorComp.y;
        }
      }
      applyScroll(direction, startPos);
      
      if ((correctAnchor) && (anchorComp != null)) {
        if (horizontalScrollEnabled) {
          int anchorDiff;
          if ((anchorDiff = anchorComp.x - anchorPos) != 0) {
            startPos -= anchorDiff;
            applyScroll(direction, startPos);
          }
        } else {
          int anchorDiff;
          if ((anchorDiff = anchorComp.y - anchorPos) != 0) {
            startPos -= anchorDiff;
            applyScroll(direction, startPos);
          }
        }
      }
    } finally {
      // Cleared even if applyScroll throws, so wrapItem does not wait on a stale flag.
      scrolling = false;
    }
  }
  
  /**
   * The distance is the previous drag position minus the new one, and scrollBy takes dy before dx.
   * Only one wrap is tried per call, along the list's scroll axis, and the new coordinates become
   * the stored drag positions.
   */
  public final void dragTo(int deltaX, int deltaY) {
    int px = 0;
    int py = 0;
    if (isHorizontallyScrollable()) {
      px = horizontalDragPos - deltaX;
    }
    if (isVerticallyScrollable()) {
      py = verticalDragPos - deltaY;
    }
    scrollBy(py, px);
    wrapItem(horizontalScrollEnabled ? px : py);
    notifyParent(this, width, height);
    verticalDragPos = deltaY;
    horizontalDragPos = deltaX;
  }
  
  /**
   * Here the distance is new minus previous, the reverse sign of dragTo, and wraps repeat until
   * wrapItem refuses; applyDrag is given fullContentSize on the scroll axis.
   */
  public final void continueDrag(int deltaX, int deltaY) {
    if (horizontalScrollEnabled) {
      int px = 0;
      if (isHorizontallyScrollable()) {
        px = deltaX - horizontalDragPos;
      }
      applyDrag(deltaX, deltaY, fullContentSize, contentHeight);
      for (;;) {
        if (!wrapItem(px)) {
          break;
        }
      }
    } else {
      int py = 0;
      if (isVerticallyScrollable()) {
        py = deltaY - verticalDragPos;
      }
      applyDrag(deltaX, deltaY, contentWidth, fullContentSize);
      for (;;) {
        if (!wrapItem(py)) {
          break;
        }
      }
    }
    notifyParent(this, width, height);
  }
  
  public final void scrollBy(int dy, int dx) {
    if (horizontalScrollEnabled) {
      applyScroll(dy, dx, fullContentSize, contentHeight);
    } else
      applyScroll(dy, dx, contentWidth, fullContentSize);
  }
  
  public final void layoutScrollbars(int totalWidth, int totalHeight) {
    if (horizontalScrollEnabled) {
      super.layoutScrollbars(fullContentSize, totalHeight);
    } else
      super.layoutScrollbars(totalWidth, fullContentSize);
  }
  
  public final int verticalThumbOffset(int trackLength, int thumbLength, int contentSize, int viewportSize, int offset) {
    if (!horizontalScrollEnabled) {
      // A vertical list measures offsets against fullContentSize instead of contentSize.
      return super.verticalThumbOffset(trackLength, thumbLength, fullContentSize,
          viewportSize, offset);
    }
    return super.verticalThumbOffset(trackLength, thumbLength, contentSize, viewportSize,
        offset);
  }
  
  public final int horizontalThumbOffset(int trackLength, int thumbLength, int contentSize, int viewportSize, int offset) {
    if (horizontalScrollEnabled) {
      // A horizontal list measures offsets against fullContentSize instead of contentSize.
      return super.horizontalThumbOffset(trackLength, thumbLength, fullContentSize,
          viewportSize, offset);
    }
    return super.horizontalThumbOffset(trackLength, thumbLength, contentSize, viewportSize,
        offset);
  }
  
  /**
   * The scroll position is recorded before hitTestScrollbars, and wraps then repeat in the
   * direction of any change it made until refused; the hit test's result is returned.
   */
  public final boolean onPointerDown(int deltaX, int deltaY) {
    boolean refresh = false;
    int checkPos = 0;
    
    if (horizontalScrollEnabled) {
      checkPos = scrollLeft;
      refresh = hitTestScrollbars(deltaX, deltaY, fullContentSize, contentHeight);
      for (;;) { if (!wrapItem(scrollLeft - checkPos)) {
          break;
        }
      }
    } else {
      checkPos = scrollTop;
      refresh = hitTestScrollbars(deltaX, deltaY, contentWidth, fullContentSize);
      for (;;) { if (!wrapItem(scrollTop - checkPos)) {
          break;
        }
      }
    }
    return refresh;
  }
  
  public final boolean isHorizontallyScrollable() {
    if (horizontalScrollEnabled) {
      // A horizontalScrollEnabled list scrolls on X only when fullContentSize exceeds its width.
      if (fullContentSize > width) {
        return true;
      }
      return false;
    }
    return super.isHorizontallyScrollable();
  }
  
  public final boolean isVerticallyScrollable() {
    if (horizontalScrollEnabled) {
      return super.isVerticallyScrollable();
    }
    if (fullContentSize > height) {
      return true;
    }
    return false;
  }
}
