/*
 * Arranges the children of a LayoutContainer in one row (when horizontal scrolling is on) or one
 * column, centred on a configurable origin, and lets the sequence wrap around endlessly.
 * arrangeItems shifts all children so the selected one is centred on the origin, places them on
 * the cross axis by align, and fixes the window rangeStart..rangeEnd. updateScrollPosition points
 * the target scroll at the selected child. pushItems relocates children that leave the window to
 * the opposite end, next to their neighbour. Selection changes, key moves, drags and content
 * measurement each combine these steps. The origins come from the xorigin and yorigin attributes,
 * in pixels or as a percentage of the layout's size.
 */
package unnamed;

public final class ScrollLayout extends LayoutContainer {
   /**
    * rangeStart and rangeEnd are set by arrangeItems to half the total extent of the children on
    * either side of the main-axis origin, and pushItems uses them as the wrap bounds.
    */
   private int rangeEnd = 0;
   private int rangeStart = 0;
   /**
    * Read as a percentage while xOriginIsPercent is set, so the default 50 is the horizontal
    * centre.
    */
   private int xOrigin = 50;
   private int yOrigin = 50;
   private boolean xOriginIsPercent = true;
   private boolean yOriginIsPercent = true;
   /**
    * 0 puts children's top or left edge on the cross-axis origin, 1 centres them on it, and 2 puts
    * their bottom or right edge on it.
    */
   private byte alignMode = 1;
   /**
    * Set after the first dragTo of a drag has done its single wrap, and cleared in endDrag.
    */
   private boolean adjusted;

   public ScrollLayout(AppController controller) {
      super(controller);
      this.wrap = true;
      this.clampScroll = false;
      this.adjusted = false;
   }

   /**
    * Wraps against the full window with no margin, unlike moveFocus.
    */
   private void shiftItems(int direction) {
      this.pushItems(direction, this.rangeStart, this.rangeEnd);
   }

   // Moves items that fall outside [low, high] to the other end of the row, so the list wraps around.
   private void pushItems(int direction, int low, int high) {
      if(this.children.size() != 0) {
         // Starts from the selected child, or from child 0 when nothing is selected.
         int index = 0;
         if((index = this.selectedIndex) == -1) {
            index = 0;
         }

         UiComponent previous = (UiComponent)this.children.elementAt(index);
         UiComponent current;
         // Each loop visits every child once, walking away from the start index with wrap-around.
         // -4 and -2 walk forwards and move any child that lies before low (relative to the target
         // scroll) to just after its predecessor. -3 and -1 walk backwards and move any child past
         // high to just before its successor.
         switch(direction) {
         case -4:
            for(int i = 0; i < this.children.size(); ++i) {
               ++index;
               if(index >= this.children.size()) {
                  index = 0;
               }

               if((current = (UiComponent)this.children.elementAt(index)).x - this.targetScrollLeft < low) {
                  // For example, a predecessor at x = 100 with width 40 and scrollStep 10 puts
                  // this child at x = 150.
                  current.x = previous.x + previous.width + this.scrollStep;
               }

               previous = current;
            }
            break;
         case -3:
            for(int i = 0; i < this.children.size(); ++i) {
               --index;
               if(index < 0) {
                  index = this.children.size() - 1;
               }

               if((current = (UiComponent)this.children.elementAt(index)).x + current.width - this.targetScrollLeft > high) {
                  current.x = previous.x - this.scrollStep - current.width;
               }

               previous = current;
            }
            break;
         case -2:
            for(int i = 0; i < this.children.size(); ++i) {
               ++index;
               if(index >= this.children.size()) {
                  index = 0;
               }

               if((current = (UiComponent)this.children.elementAt(index)).y - this.targetScrollTop < low) {
                  current.y = previous.y + previous.height + this.scrollStep;
               }

               previous = current;
            }
            break;
         case -1:
            for(int i = 0; i < this.children.size(); ++i) {
               --index;
               if(index < 0) {
                  index = this.children.size() - 1;
               }

               if((current = (UiComponent)this.children.elementAt(index)).y + current.height - this.targetScrollTop > high) {
                  current.y = previous.y - this.scrollStep - current.height;
               }

               previous = current;
            }
         }

      }
   }

   /**
    * Runs both directions so that, after recentring, stray children are restacked on both sides of
    * the selection.
    */
   private void shiftAll() {
      if(this.horizontalScrollEnabled) {
         this.shiftItems(-4);
         this.shiftItems(-3);
      } else {
         this.shiftItems(-1);
         this.shiftItems(-2);
      }
   }

   /**
    * Sets the target scroll from the current selection without moving the current scroll, then
    * rewraps the children.
    */
   public final void keepVisible(UiComponent child) {
      this.updateScrollPosition(false);
      this.shiftAll();
   }

   // Centres the selected item on the origin; with jump set the current scroll follows at once.
   private void updateScrollPosition(boolean jump) {
      int index = 0;
      // When nothing is selected, it falls back to the last selection and then to the first
      // focusable child. Only these fallback indices are bounds-checked.
      if((index = this.selectedIndex) == -1) {
         if(this.lastSelectedIndex != -1) {
            index = this.lastSelectedIndex;
         } else {
            index = this.firstFocusableIndex();
         }

         if(index == -1 || index >= this.children.size()) {
            return;
         }
      }

      UiComponent selected;
      if((selected = (UiComponent)this.children.elementAt(index)) == null) {
         return;
      }

      int left = selected.x;
      int top = selected.y;
      int itemWidth = selected.width;
      int itemHeight = selected.height;
      int originX = this.computeXOrigin();
      int originY = this.computeYOrigin();
      if(this.horizontalScrollEnabled) {
         // For example, a child at x = 200 with width 60 and originX 120 gives targetScrollLeft
         // 110, so the child's centre (230) appears at 120.
         this.targetScrollLeft = left + itemWidth / 2 - originX;
      } else {
         this.targetScrollTop = top + itemHeight / 2 - originY;
      }

      if(jump) {
         this.scrollLeft = this.targetScrollLeft;
         this.scrollTop = this.targetScrollTop;
      }

   }

   /**
    * Whatever flags are passed, the parent always receives -1. Then the children are realigned,
    * the scroll jumps to them, and they are wrapped.
    */
   public final void onSelectionChanged(int flags) {
      super.onSelectionChanged(-1);
      this.arrangeItems();
      this.updateScrollPosition(true);
      this.shiftAll();
   }

   private void arrangeItems() {
      int originX = this.computeXOrigin();
      int originY = this.computeYOrigin();
      int index = 0;
      // With no selection, it aligns on the first focusable child and does nothing if there is
      // none.
      if((index = this.selectedIndex) == -1 && ((index = this.firstFocusableIndex()) == -1 || index >= this.children.size())) {
         return;
      }

      UiComponent selected;
      if((selected = (UiComponent)this.children.elementAt(index)) == null) {
         return;
      }

      int selectedLeft = selected.x;
      int selectedTop = selected.y;
      int selectedWidth = selected.width;
      int selectedHeight = selected.height;
      int extent;
      if(this.horizontalScrollEnabled) {
         // The total length is the widths plus one scrollStep per gap. Three children of width 40
         // with step 10 give 140, half 70, so with originX 120 the window is 50..190.
         extent = this.scrollStep * (this.children.size() - 1);

         for(int i = 0; i < this.children.size(); ++i) {
            extent += ((UiComponent)this.children.elementAt(i)).width;
         }

         extent /= 2;
         this.rangeStart = originX - extent;
         this.rangeEnd = originX + extent;
         // extent now becomes the offset added to every child's x. A selected child at x = 200
         // with width 40 gives 120 - 200 - 20 = -100, putting its centre on the origin.
         extent = originX - selectedLeft - selectedWidth / 2;

         for(int i = 0; i < this.children.size(); ++i) {
            UiComponent child = (UiComponent)this.children.elementAt(i);
            // alignMode 0 keeps position = originY, so the child's top edge sits on the origin.
            int position = originY;
            switch(this.alignMode) {
            case 1:
               position = originY - child.height / 2;
               break;
            case 2:
               position = originY - child.height;
            }

            child.y = position;
            child.x += extent;
         }

      } else {
         extent = this.scrollStep * (this.children.size() - 1);

         int half;
         for(half = 0; half < this.children.size(); ++half) {
            extent += ((UiComponent)this.children.elementAt(half)).height;
         }

         // half first serves as the loop counter and is then reused for half the total height.
         half = extent / 2;
         this.rangeStart = originY - half;
         this.rangeEnd = originY + half;
         extent = originY - selectedTop - selectedHeight / 2;

         for(int i = 0; i < this.children.size(); ++i) {
            UiComponent child = (UiComponent)this.children.elementAt(i);
            int position = originX;
            switch(this.alignMode) {
            case 1:
               position = originX - child.width / 2;
               break;
            case 2:
               position = originX - child.width;
            }

            child.x = position;
            child.y += extent;
         }

      }
   }

   /**
    * Rejects moves across the scroll axis: -3 and -4 are used when scrolling horizontally, and -1
    * and -2 when scrolling vertically. Only an InteractiveElement neighbour is taken.
    */
   public final boolean moveFocus(int direction) {
      if(!this.horizontalScrollEnabled && (direction == -3 || direction == -4)) {
         return false;
      } else if(this.horizontalScrollEnabled && (direction == -1 || direction == -2)) {
         return false;
      } else {
         UiComponent target;
         if((target = this.findNeighbor(direction)) != null && target instanceof InteractiveElement) {
            if(this.horizontalScrollEnabled) {
               // Narrows the window by half the target's size at each end, so the target is
               // wrapped into place before it is focused and the scroll is retargeted.
               this.pushItems(direction, this.rangeStart + target.width / 2, this.rangeEnd - target.width / 2);
            } else {
               this.pushItems(direction, this.rangeStart + target.height / 2, this.rangeEnd - target.height / 2);
            }

            this.focusChild(target);
            this.updateScrollPosition(false);
            return true;
         } else {
            return false;
         }
      }
   }

   private int computeXOrigin() {
      return this.xOriginIsPercent?UiComponent.percentOf(this.width, this.xOrigin):this.xOrigin;
   }

   private int computeYOrigin() {
      return this.yOriginIsPercent?UiComponent.percentOf(this.height, this.yOrigin):this.yOrigin;
   }

   public final boolean applyAttribute(String name, ScriptValue value) {
      String text;
      // These scroll attributes are accepted and ignored (true is returned with no change), so
      // they cannot override the settings made in the constructor.
      if(!name.equals("autoscroll") && !name.equals("scrollable") && !name.equals("scrollstep") && !name.equals("drawscrollbar") && !name.equals("wrap") && !name.equals("scrollbarsize") && !name.equals("scrollbarcolor") && !name.equals("scrollbarbgcolor")) {
         if(name.equals("align")) {
            // "top" and "left" give mode 0, "bottom" and "right" give mode 2, and any other text
            // gives centring. The parent is then sent event 3.
            if(!(text = value.toString()).equals("top") && !text.equals("left")) {
               if(!text.equals("bottom") && !text.equals("right")) {
                  this.alignMode = 1;
               } else {
                  this.alignMode = 2;
               }
            } else {
               this.alignMode = 0;
            }

            if(super.parent != null) {
               super.parent.onChildEvent(this, 3);
            }

            return true;
         } else if(name.equals("xorigin")) {
            // A string value (type 2) containing "%" loses its final character and is parsed, so
            // "30%" stores 30 as a percentage. Anything else is taken as a pixel count.
            if(value.getType() == 2 && value.toString().indexOf("%") > -1) {
               this.xOrigin = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
               this.xOriginIsPercent = true;
            } else {
               this.xOrigin = value.toInt();
               this.xOriginIsPercent = false;
            }

            if(super.parent != null) {
               super.parent.onChildEvent(this, 3);
            }

            return true;
         } else if(name.equals("yorigin")) {
            if(value.getType() == 2 && value.toString().indexOf("%") > -1) {
               this.yOrigin = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
               this.yOriginIsPercent = true;
            } else {
               this.yOrigin = value.toInt();
               this.yOriginIsPercent = false;
            }

            if(super.parent != null) {
               super.parent.onChildEvent(this, 3);
            }

            return true;
         } else {
            return super.applyAttribute(name, value);
         }
      } else {
         return true;
      }
   }

   /**
    * Reports settings back in the axis's own vocabulary: top, middle and bottom for a row, and
    * left, center and right for a column. Percentage origins are returned as strings such as
    * "50%".
    */
   public final boolean applySubclassAttribute(String name, ScriptValue value) {
      if(name.equals("align")) {
         if(this.alignMode == 0) {
            if(this.horizontalScrollEnabled) {
               value.setString("top");
            } else {
               value.setString("left");
            }
         } else if(this.alignMode == 2) {
            if(this.horizontalScrollEnabled) {
               value.setString("bottom");
            } else {
               value.setString("right");
            }
         } else if(this.horizontalScrollEnabled) {
            value.setString("middle");
         } else {
            value.setString("center");
         }

         return true;
      } else {
         if(name.equals("xorigin")) {
            if(this.xOriginIsPercent) {
               value.setString((new StringBuffer()).append(this.xOrigin).append("%").toString());
            } else {
               value.setInt(this.xOrigin);
            }

            return true;
         } else if(name.equals("yorigin")) {
            if(this.yOriginIsPercent) {
               value.setString((new StringBuffer()).append(this.yOrigin).append("%").toString());
            } else {
               value.setInt(this.yOrigin);
            }

            return true;
         } else {
            return super.applySubclassAttribute(name, value);
         }
      }
   }

   /**
    * Only the first move of a drag wraps the children, toward where the content is heading. Moving
    * left of horizontalDragPos uses -4 and moving right uses -3; moving up uses -2 and moving down
    * uses -1.
    */
   public final void dragTo(int x, int y) {
      if(!this.adjusted) {
         byte direction = -3;
         if(this.horizontalScrollEnabled) {
            if(this.horizontalDragPos > x) {
               direction = -4;
            }
         } else if(this.verticalDragPos > y) {
            direction = -2;
         } else {
            direction = -1;
         }

         this.shiftItems(direction);
         this.adjusted = true;
      }

      super.dragTo(x, y);
   }

   /**
    * Focuses the child nearest the origin, clears the drag flag and retargets the scroll without
    * jumping, before the base class ends the drag.
    */
   public final void endDrag() {
      this.focusNearestChild();
      this.adjusted = false;
      this.updateScrollPosition(false);
      super.endDrag();
   }

   // Focuses the item whose centre lies closest to the origin.
   private void focusNearestChild() {
      int count = this.children.size();
      int originX = this.computeXOrigin();
      int originY = this.computeYOrigin();
      // The search starts from the content's main-axis size, so a child qualifies only if it is
      // nearer than that, and nothing is focused if none is.
      int bestDistance = this.contentHeight;
      if(this.horizontalScrollEnabled) {
         bestDistance = this.contentWidth;
      }

      UiComponent nearest = null;

      for(int i = 0; i < count; ++i) {
         UiComponent child = (UiComponent)this.children.elementAt(i);
         int left = child.x;
         int top = child.y;
         int itemWidth = child.width;
         int itemHeight = child.height;
         int distance;
         if(this.horizontalScrollEnabled) {
            // Measured against the current scroll, not the target: x = 300, width 40, originX 120
            // and scrollLeft 190 give a distance of 10.
            distance = left + itemWidth / 2 - originX - this.scrollLeft;
         } else {
            distance = top + itemHeight / 2 - originY - super.scrollTop;
         }

         if(distance < 0) {
            distance = -distance;
         }

         if(distance < bestDistance) {
            nearest = child;
            bestDistance = distance;
         }
      }

      if(nearest != null) {
         nearest.requestFocus();
      }

   }

   /**
    * Skipped while layout is suspended. The main axis sums each child's size plus one scrollStep,
    * so widths 40 and 60 with step 10 give 120. The cross axis takes the largest child. The
    * selection pass then realigns the children.
    */
   public final void measureContent() {
      if(!this.layoutSuspended) {
         this.contentHeight = 0;
         this.contentWidth = 0;

         try {
            for(int i = 0; i < this.children.size(); ++i) {
               UiComponent child = (UiComponent)this.children.elementAt(i);
               if(this.horizontalScrollEnabled) {
                  this.contentHeight = child.height > this.contentHeight?child.height:this.contentHeight;
                  this.contentWidth += child.width + this.scrollStep;
               } else {
                  this.contentHeight += child.height + this.scrollStep;
                  this.contentWidth = child.width > this.contentWidth?child.width:this.contentWidth;
               }
            }
         } catch (ArrayIndexOutOfBoundsException e) {
            ;
         }

         this.onSelectionChanged(-1);
      }
   }
}
