package unnamed;

/**
 * Keeps its children in a ring. When an end child has fully left the view, it moves to the other
 * end, and startPos shifts by that child's extent plus spacing so the layout stays continuous.
 */
public final class WrappingList extends LayoutContainer {
  private ChangeListener wrapLeftCommand = null;
  
  private ChangeListener wrapRightCommand = null;
  
  private ChangeListener wrapUpCommand = null;
  
  private ChangeListener wrapDownCommand = null;
  
  private UiComponent wrappedItem = null;
  
  /**
   * Stands in for the real content size on the scrolling axis for the viewport, span and scroll
   * limits.
   */
  private int fullContentSize = 0;
  
  private int startPos = 0;
  
  private boolean scrolling;
  
  public WrappingList(AppController pageEngine) {
    super(pageEngine);
  }
  
  public final boolean getProperty(String name, ScriptValue outValue) {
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
      // Pending wraps are finished first, so the value returned matches what is shown.
      alignScroll();
      outValue.setInt(startPos);
      return true;
    }

    if ("focusindex".equals(name)) {
      alignScroll();
      outValue.setInt(focusIndex);
      return true;
    }
    return super.getProperty(name, outValue);
  }
  
  // wraps items until the scroll position catches up with the current position
  private void alignScroll() {
    if (horizontal) {
      if (posX != scrollX) {
        // Stops once an end child still intersects the view or its wrap condition rejects the
        // move.
        while (wrapItem(posX - scrollX)) {
        }
      }
    } else if (posY != scrollY) {
      while (wrapItem(posY - scrollY)) {
      }
    }
  }
  
  public final String getTypeName() {
    return "WrappingList";
  }
  
  public final boolean setProperty(String name, ScriptValue val) {
    if ("wrapleft".equals(name)) {
      // Type 0 clears the condition. With no condition, wrapping in that direction is always
      // allowed.
      if (val.getType() == 0) {
        wrapLeftCommand = null;
      } else
        wrapLeftCommand = host
            .createResource("wrapLeft", -1, 0, val, this);
      return true; }
    if ("wrapright".equals(name)) {
      if (val.getType() == 0) {
        wrapRightCommand = null;
      } else
        wrapRightCommand = host
            .createResource("wrapRight", -1, 0, val, this);
      return true; }
    if ("wrapup".equals(name)) {
      if (val.getType() == 0) {
        wrapUpCommand = null;
      } else
        wrapUpCommand = host
            .createResource("wrapUp", -1, 0, val, this);
      return true; }
    if ("wrapdown".equals(name)) {
      if (val.getType() == 0) {
        wrapDownCommand = null;
      } else
        wrapDownCommand = host
            .createResource("wrapDown", -1, 0, val, this);
      return true; }
    if ("fullcontentsize".equals(name)) {
      fullContentSize = val.toInt();
      // Re-applies the viewport so the new size takes effect on the scrolling axis.
      setViewport(viewportWidth, viewportHeight);
      return true; }
    if ("startpos".equals(name)) {
      startPos = val.toInt();
      // Direction -1 with no anchor correction, so the layout starts exactly at the given
      // startPos.
      scrollAndAdjust(-1, false);
      if (parent != null) {
        relayout(this, width, height);
      }
      return true; }
    if ("xscrollpos".equals(name)) {
      scrollX = val.toInt();
    } else if ("yscrollpos".equals(name)) {
      scrollY = val.toInt();
    } else if ("focusindex".equals(name)) {
      // The index must lie within children, or elementAt throws.
      focusChild((UiComponent) children.elementAt(val.toInt()));
      if (parent != null) {
        relayout(this, width, height);
      }
      return true;
    }
    return super.setProperty(name, val);
  }
  
  /**
   * A positive amount moves the first child to the end. Zero or negative moves the last child to
   * the front. Returns true only when a child was moved.
   */
  private synchronized boolean wrapItem(int amount) {
    // wait for a running scroll adjustment to finish
    int loop = 0;
    // Waits at most 100 × 100 ms = 10 s, then continues even if the flag is still set.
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
        // A child that is still visible is never wrapped. This false result ends the callers'
        // loops.
        if (item.intersects(posX, posY, width, height)) {
          return false;
        }
        // Set before the condition runs, so a script can read it through "wrapobject".
        wrappedItem = item;
        
        if (((cond = horizontal ? wrapRightCommand : wrapDownCommand) == null)
            || (evaluateCondition(cond))) {
          InteractiveElement focused = getFocusedElement();
          children.removeElementAt(0);
          children.addElement(item);
          // Moving a child shifts every index by one, so the focused child's index is looked up
          // again.
          focusIndex = children.indexOf(focused);
          if (horizontal) {
            // For example, a width of 40 and spacing of 4 add 44, so the remaining children keep
            // their place on screen.
            startPos += item.width + spacing;
          } else
            startPos += item.height + spacing;
          // The direction here is never -1, so no anchor correction applies.
          scrollTo(children.size() - 1);
          moved = true;
        }
      }
    } else if ((item = 
        (UiComponent) children.elementAt(children.size() - 1)) != null) {
      if (item.intersects(posX, posY, width, height)) {
        return false;
      }
      wrappedItem = item;
      
      if (((cond = horizontal ? wrapLeftCommand : wrapUpCommand) == null)
          || (evaluateCondition(cond))) {
        InteractiveElement focused = getFocusedElement();
        children.removeElementAt(children.size() - 1);
        children.insertElementAt(item, 0);
        focusIndex = children.indexOf(focused);
        if (horizontal) {
          startPos -= item.width + spacing;
        } else
          startPos -= item.height + spacing;
        scrollTo(0);
        moved = true;
      }
    }
    return moved;
  }
  
  public final boolean handleKey(int key) {
    int yAmt = posY - scrollY;
    int xAmt = posX - scrollX;
    int threshold = 0;
    if (horizontal) {
      threshold = width / 4;
    } else
      threshold = height / 4;
    
    // keys are ignored while a scroll of a quarter view or more is pending
    if ((yAmt >= threshold) || (yAmt <= -threshold) || (xAmt >= threshold)
        || (xAmt <= -threshold)) {
      return true;
    }
    // The wrap result is ignored, and the key still goes to the superclass.
    handleWrapKey(key);
    return super.handleKey(key);
  }
  
  private boolean handleWrapKey(int key) {
    if (horizontal) {
      // Horizontally, -3 wraps backward and -4 forward. Vertically, -1 wraps backward and -2
      // forward.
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
  
  public final void scrollTo(int direction) {
    scrollAndAdjust(direction, true);
  }
  
  /**
   * The scrolling flag covers the whole call and is cleared in finally, even if applyScroll
   * throws.
   */
  private synchronized void scrollAndAdjust(int direction, boolean correctAnchor) {
    try {
      scrolling = true;
      
      // remember the position of a middle item to keep it in place after scrolling
      UiComponent anchorComp = null;
      int anchorPos = 0;
      if ((correctAnchor) && (direction == -1)) {
        // The anchor is the middle child, for example index 2 of 5, or the focused child when
        // there are 2 or fewer.
        int anchorIndex = children.size() / 2;
        if (children.size() <= 2) {
          anchorIndex = focusIndex;
        }
        if ((!layoutSuspended) && (anchorIndex >= 0)
            && (anchorIndex < children.size())) {
          anchorComp = (UiComponent) children.elementAt(anchorIndex);
        }
        if (anchorComp != null) {
          anchorPos = horizontal ? anchorComp.x : anchorComp.y;
        }
      }
      applyScroll(direction, startPos);
      
      if ((correctAnchor) && (anchorComp != null)) {
        if (horizontal) {
          int anchorDiff;
          // If scrolling moved the anchor, startPos is shifted back by the difference and applied
          // again, so the anchor keeps its coordinate.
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
      scrolling = false;
    }
  }
  
  public final void pointerPressed(int deltaX, int deltaY) {
    int px = 0;
    int py = 0;
    if (canScrollX()) {
      px = lastPointerX - deltaX;
    }
    if (canScrollY()) {
      py = lastPointerY - deltaY;
    }
    setScrollPos(py, px);
    wrapItem(horizontal ? px : py);
    relayout(this, width, height);
    // Stored so the next event computes its delta from this point.
    lastPointerY = deltaY;
    lastPointerX = deltaX;
  }
  
  public final void pointerDragged(int deltaX, int deltaY) {
    if (horizontal) {
      int px = 0;
      if (canScrollX()) {
        px = deltaX - lastPointerX;
      }
      constrainPointer(deltaX, deltaY, fullContentSize, viewportHeight);
      // Keeps wrapping until no end child can move.
      for (;;) {
        if (!wrapItem(px)) {
          break;
        }
      }
    } else {
      int py = 0;
      if (canScrollY()) {
        py = deltaY - lastPointerY;
      }
      constrainPointer(deltaX, deltaY, viewportWidth, fullContentSize);
      for (;;) {
        if (!wrapItem(py)) {
          break;
        }
      }
    }
    relayout(this, width, height);
  }
  
  public final void setScrollPos(int px, int py) {
    if (horizontal) {
      scrollToPos(px, py, fullContentSize, viewportHeight);
    } else
      scrollToPos(px, py, viewportWidth, fullContentSize);
  }
  
  public final void setViewport(int viewportX, int viewportY) {
    if (horizontal) {
      super.setViewport(fullContentSize, viewportY);
    } else
      super.setViewport(viewportX, fullContentSize);
  }
  
  public final int computeOffset(int axis, int availableX, int availableY, int scrollAxis, int needed) {
    if (!horizontal) {
      // A vertical list measures offsets against fullContentSize instead of the available height.
      return super.computeOffset(axis, availableX, fullContentSize,
          scrollAxis, needed);
    }
    return super.computeOffset(axis, availableX, availableY, scrollAxis,
        needed);
  }
  
  public final int computeSpan(int axis, int availableX, int availableY, int scrollAxis, int needed) {
    if (horizontal) {
      // A horizontal list measures spans against fullContentSize instead of the available height.
      return super.computeSpan(axis, availableX, fullContentSize,
          scrollAxis, needed);
    }
    return super.computeSpan(axis, availableX, availableY, scrollAxis,
        needed);
  }
  
  public final boolean scrollRelative(int deltaX, int deltaY) {
    boolean refresh = false;
    // The position before the drag, so the wrap amount equals this drag's own movement.
    int checkPos = 0;
    
    if (horizontal) {
      checkPos = posX;
      refresh = dragScroll(deltaX, deltaY, fullContentSize, viewportHeight);
      for (;;) { if (!wrapItem(posX - checkPos)) {
          break;
        }
      }
    } else {
      checkPos = posY;
      refresh = dragScroll(deltaX, deltaY, viewportWidth, fullContentSize);
      for (;;) { if (!wrapItem(posY - checkPos)) {
          break;
        }
      }
    }
    return refresh;
  }
  
  public final boolean canScrollX() {
    if (horizontal) {
      // A horizontal list scrolls on X only when fullContentSize exceeds its width.
      if (fullContentSize > width) {
        return true;
      }
      return false;
    }
    return super.canScrollX();
  }
  
  public final boolean canScrollY() {
    if (horizontal) {
      return super.canScrollY();
    }
    if (fullContentSize > height) {
      return true;
    }
    return false;
  }
}
