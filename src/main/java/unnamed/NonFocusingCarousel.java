/*
 * Shows CarouselImage children as an endless, non-focusable strip scrolling along one axis.
 * selectItem is the central step: it moves the highlight, sets targetScrollLeft/targetScrollTop so
 * the selected child's anchor sits at the origin, and jumps the current scroll by one period
 * (content size plus scrollStep) when the target lies behind the direction in scrollDelta. The
 * "move" statement, taps in childAt, the selectedindex attribute and child insertion or removal
 * all select through it. drawChildren paints each child again one period before and after, so the
 * strip appears to wrap.
 */
package unnamed;

public final class NonFocusingCarousel extends LayoutContainer
{
    /**
     * Point where the selected child's anchor is placed; a percentage of the carousel's size while
     * the matching IsPercent flag is set, otherwise pixels. The defaults put it at 50% of width
     * and height.
     */
    private int xOrigin = 50;
    private int yOrigin = 50;
    /**
     * Signed step of the last move or tap; selectItem compares its sign with the scroll direction
     * to decide on a period jump.
     */
    private int scrollDelta = 0;
    private boolean xOriginIsPercent = true;
    private boolean yOriginIsPercent = true;
    /**
     * Cross-axis alignment: 0 for top/left, 1 for centre, 2 for bottom/right.
     */
    private byte alignment = 1;
    /**
     * Index of the highlighted child, or -1 when there is none.
     */
    private int selectedIndex;
    
    public NonFocusingCarousel(final AppController context)
    {
        super(context);
        focusable = false;
        enabled = false;
        selectedIndex = -1;
        // Clamping is turned off; selectItem can leave scrollLeft or scrollTop a full period
        // outside the content.
        clampScroll = false;
        scrollDelta = 0;
    }
    
    public final void execute(final Statement statement)
    {
        if ("move".equals(statement.type))
        {
            // Without children there is nothing to move to.
            if (statement.params.length > 0 && size() > 0)
            {
                // The param is added to the selection and wrapped once by the child count: with 5
                // children, index 4 plus 1 gives 5, which becomes 0, and index 0 minus 1 gives -1,
                // which becomes 4. scrollDelta keeps the param for selectItem.
                scrollDelta = statement.params[0].toInt();
                int newIndex = selectedIndex + scrollDelta;
                final int count = size();
                if (newIndex >= count)
                    newIndex -= count;
                if (newIndex < 0)
                    newIndex += count;
                selectItem(newIndex);
            }
            return;
        }
        super.execute(statement);
    }
    
    public final void drawChildren(final GraphicsContext g, final int clipX,
            final int clipY, final int clipW, final int clipH, final int paintClipOffX,
            final int paintClipOffY)
    {
        int i = 0;
        // An ArrayIndexOutOfBoundsException from elementAt ends the pass quietly; children already
        // drawn stay painted.
        try
        {
            // Period of one full pass along the scrolling axis; it is 0 on the other axis.
            final int scrollXItem = horizontalScrollEnabled ? contentWidth + scrollStep : 0;
            final int scrollYItem = !horizontalScrollEnabled ? contentHeight + scrollStep
                    : 0;
            while (i < children.size())
            {
                final UiComponent child = (UiComponent) children
                        .elementAt(i);
                final int xg = -scrollLeft + padding;
                final int yg = -scrollTop + padding;
                // also draw the shifted copies so the carousel appears to wrap around
                if (horizontalScrollEnabled)
                {
                    // The copy one period back is drawn only while its far edge is still inside
                    // the start of the view, and the copy one period ahead only while its near
                    // edge is before the end. Vertical carousels test top and bottom the same way.
                    if (xg + child.x + child.width - scrollXItem > 0)
                        child.paintClipped(g, xg - scrollXItem + paintClipOffX,
                                yg + paintClipOffY);
                    if (xg + child.x + scrollXItem < width)
                        child.paintClipped(g, xg + scrollXItem + paintClipOffX,
                                yg + paintClipOffY);
                }
                else
                {
                    if (yg + child.y + child.height - scrollYItem > 0)
                        child.paintClipped(g, xg + paintClipOffX, yg
                                - scrollYItem + paintClipOffY);
                    if (yg + child.y + scrollYItem < height)
                        child.paintClipped(g, xg + paintClipOffX, yg
                                + scrollYItem + paintClipOffY);
                }
                // The base copy gets the same clip offsets as the wrapped copies.
                child.paintClipped(g, xg + paintClipOffX, yg + paintClipOffY);
                ++i;
            }
        }
        catch (final ArrayIndexOutOfBoundsException ex)
        {
        }
    }
    
    public final boolean applyAttribute(final String attribute,
            final ScriptValue value)
    {
        // These scroll and focus attributes are accepted and dropped, so the superclass never
        // applies them.
        if (attribute.equals("autoscroll")
                || attribute.equals("scrollable")
                || attribute.equals("scrollstep")
                || attribute.equals("drawscrollbar")
                || attribute.equals("wrap")
                || attribute.equals("scrollbarsize")
                || attribute.equals("focusable")
                || attribute.equals("scrollbarcolor")
                || attribute.equals("scrollbarbgcolor"))
            return true;
        if (attribute.equals("align"))
        {
            final String sVal = value.toString();
            // Unrecognised align values fall back to 1, the centre.
            if (sVal.equals("top") || sVal.equals("left"))
                alignment = 0;
            else if (sVal.equals("bottom") || sVal.equals("right"))
                alignment = 2;
            else
                alignment = 1;
            if (parent != null)
                parent.onChildEvent(this, 3);
            return true;
        }
        if (attribute.equals("xorigin"))
        {
            // Text containing '%' is read as a percentage by dropping its last character, so "30%"
            // gives 30; the text must end with '%' and the rest must parse as an integer. Other
            // values are pixels, taken through toInt.
            if (value.getType() == 2
                    && value.toString().indexOf("%") > -1)
            {
                xOrigin = Integer.parseInt(value.toString().substring(0,
                        value.toString().length() - 1));
                xOriginIsPercent = true;
            }
            else
            {
                xOrigin = value.toInt();
                xOriginIsPercent = false;
            }
            if (parent != null)
                parent.onChildEvent(this, 3);
            return true;
        }
        if (attribute.equals("yorigin"))
        {
            if (value.getType() == 2
                    && value.toString().indexOf("%") > -1)
            {
                yOrigin = Integer.parseInt(value.toString().substring(0,
                        value.toString().length() - 1));
                yOriginIsPercent = true;
            }
            else
            {
                yOrigin = value.toInt();
                yOriginIsPercent = false;
            }
            if (parent != null)
                parent.onChildEvent(this, 3);
            return true;
        }
        if (attribute.equals("selectedindex"))
        {
            // Out-of-range indices are ignored but still reported as handled.
            final int index = value.toInt();
            if (index >= 0 && index < size())
                selectItem(index);
            return true;
        }
        return super.applyAttribute(attribute, value);
    }
    
    /**
     * Reads the carousel's own attributes back into value: percent origins return as text such as
     * "30%", pixel origins as integers.
     */
    public final boolean applySubclassAttribute(final String attribute,
            final ScriptValue value)
    {
        if (attribute.equals("align"))
        {
            // The names depend on orientation: a horizontalScrollEnabled carousel reports top or bottom, a
            // vertical one reports left or right.
            if (alignment == 0)
            {
                if (horizontalScrollEnabled)
                    value.setString("top");
                else
                    value.setString("left");
            }
            else if (alignment == 2)
            {
                if (horizontalScrollEnabled)
                    value.setString("bottom");
                else
                    value.setString("right");
            }
            else if (horizontalScrollEnabled)
                value.setString("middle");
            else
                value.setString("center");
            return true;
        }
        if (attribute.equals("xorigin"))
        {
            if (xOriginIsPercent)
                value.setString(xOrigin + "%");
            else
                value.setInt(xOrigin);
            return true;
        }
        if (attribute.equals("yorigin"))
        {
            if (yOriginIsPercent)
                value.setString(yOrigin + "%");
            else
                value.setInt(yOrigin);
            return true;
        }
        if (attribute.equals("selectedindex"))
        {
            value.setInt(selectedIndex);
            return true;
        }
        return super.applySubclassAttribute(attribute, value);
    }
    
    public final void addNode(final Widget child)
    {
        // Only CarouselImage children are accepted and anything else throws; the first child added
        // to an empty carousel becomes selected.
        if (child instanceof CarouselImage)
        {
            super.addNode(child);
            if (size() > 0 && selectedIndex == -1)
                selectItem(0);
            return;
        }
        throw new RuntimeException(
                "NonFocusingCarousel cannot have any child items other than NonFocusingCarouselImages");
    }
    
    public final void insertNode(final int index, final Widget child)
    {
        // Same type rule and first-child selection as addNode.
        if (child instanceof CarouselImage)
        {
            super.insertNode(index, child);
            if (size() > 0 && selectedIndex == -1)
                selectItem(0);
            return;
        }
        throw new RuntimeException(
                "NonFocusingCarousel cannot have any child items other than NonFocusingCarouselImages");
    }
    
    public final Widget removeAt(final int index)
    {
        final Widget w = super.removeAt(index);
        // If the selection now points past the end, the one before it is selected: with 3 children
        // and index 2 selected, any removal leaves size 2 and selects 1. Removing the only child
        // selects -1, which clears the selection.
        if (w != null && selectedIndex == size())
            selectItem(selectedIndex - 1);
        return w;
    }
    
    public final Widget removeByName(final String s)
    {
        final Widget w = super.removeByName(s);
        // Same adjustment as removeAt, for removals by name.
        if (w != null && selectedIndex == size())
            selectItem(selectedIndex - 1);
        return w;
    }
    
    public final void clear()
    {
        super.clear();
        selectedIndex = -1;
    }
    
    /**
     * Moves the highlight to index, where -1 clears it, and sets the scroll targets unless layout
     * is suspended.
     */
    private void selectItem(final int index)
    {
        // the previously selected child may already have been removed
        if (selectedIndex != -1 && selectedIndex < children.size())
        {
            final CarouselImage selectedChild = (CarouselImage) children
                    .elementAt(selectedIndex);
            selectedChild.setShowSelected(false);
        }
        selectedIndex = index;
        if (selectedIndex != -1)
        {
            final CarouselImage selectedChild = (CarouselImage) children
                    .elementAt(selectedIndex);
            final UiComponent child = selectedChild;
            selectedChild.setShowSelected(true);
            if (!layoutSuspended)
            {
                // Target is child position plus anchor offset minus origin: a 40-wide child at x =
                // 80 with a pixel origin of 60 in a horizontal carousel gives 80 + 20 - 60 = 40.
                targetScrollLeft = child.x + alignOffsetX(child.width)
                        - originX();
                targetScrollTop = child.y + alignOffsetY(child.height)
                        - originY();
                if (horizontalScrollEnabled)
                {
                    // When the target lies opposite to scrollDelta, the current scroll jumps one
                    // period the other way so the motion keeps the requested direction. Example:
                    // period 200, children 40 wide at x 0 to 160, origin 0; moving +1 from index 4
                    // (scrollLeft 180) to index 0 gives target 20, a difference of -160, so
                    // scrollLeft becomes -20 and the strip moves forward by 40.
                    if ((targetScrollLeft - scrollLeft) * scrollDelta < 0)
                        scrollLeft -= scrollDelta
                                * (contentWidth + scrollStep);
                }
                else if ((targetScrollTop - scrollTop) * scrollDelta < 0)
                    scrollTop -= scrollDelta
                            * (contentHeight + scrollStep);
            }
        }
    }
    
    public final void onSelectionChanged(int index)
    {
        super.onSelectionChanged(index);
        // Snaps scrollLeft and scrollTop straight to the targets for the carousel's own
        // selectedIndex, not the argument, without a period jump.
        if (selectedIndex != -1)
        {
            final CarouselImage selectedChild = (CarouselImage) children
                    .elementAt(selectedIndex);
            final UiComponent child2 = selectedChild;
            scrollLeft = (targetScrollLeft = child2.x + alignOffsetX(child2.width)
                    - originX());
            scrollTop = (targetScrollTop = child2.y + alignOffsetY(child2.height)
                    - originY());
        }
    }
    
    private int originX()
    {
        // Percent origins are recomputed from the current width or height by percentOf on every
        // call, so they follow size changes.
        if (xOriginIsPercent)
            return percentOf(width, xOrigin);
        return xOrigin;
    }
    
    private int originY()
    {
        if (yOriginIsPercent)
            return percentOf(height, yOrigin);
        return yOrigin;
    }
    
    private int alignOffsetX(final int w)
    {
        // On the scrolling axis the anchor is always the child's centre (w >> 1, so 41 gives 20);
        // on the cross axis alignment picks 0, half or the full size.
        if (horizontalScrollEnabled)
            return w >> 1;
        switch (alignment)
        {
            case 1:
            {
                return w >> 1;
            }
            case 2:
            {
                return w;
            }
            default:
            {
                return 0;
            }
        }
    }
    
    private int alignOffsetY(final int h)
    {
        // Mirror of alignOffsetX: vertical carousels always centre on y, horizontal ones use
        // alignment.
        if (!horizontalScrollEnabled)
            return h >> 1;
        switch (alignment)
        {
            case 1:
            {
                return h >> 1;
            }
            case 2:
            {
                return h;
            }
            default:
            {
                return 0;
            }
        }
    }
    
    public final UiComponent childAt(final int screenX,
            final int screenY)
    {
        // Taps on or outside the border, or on a hidden carousel, go to the superclass.
        if (!visible || screenX <= absX || screenX >= absRight
                || screenY <= absY || screenY >= absBottom)
            return super.childAt(screenX, screenY);
        System.out.println("Tapped component at " + screenX + ", "
                + screenY);
        // An inside tap is tested against each child at its own position and one period either
        // side, matching the three copies drawChildren paints.
        final int scrollXItem = horizontalScrollEnabled ? contentWidth + scrollStep : 0;
        final int scrollYItem = !horizontalScrollEnabled ? contentHeight + scrollStep : 0;
        final int scrX = screenX - absX;
        final int scrY = screenY - absY;
        final int x = scrX + scrollLeft;
        final int y = scrY + scrollTop;
        for (int i = 0; i < children.size(); ++i)
        {
            final UiComponent child2 = (UiComponent) children.elementAt(i);
            final boolean c0 = containsPoint(x, y, child2);
            final boolean cA = containsPoint(x + scrollXItem, y + scrollYItem,
                    child2);
            final boolean cB = containsPoint(x - scrollXItem, y - scrollYItem,
                    child2);
            if (c0 || cA || cB)
            {
                if (horizontalScrollEnabled)
                {
                    // A tap before the origin gives -1, at or after it gives 1.
                    if (scrX < originX())
                        scrollDelta = -1;
                    else
                        scrollDelta = 1;
                }
                else if (scrY < originY())
                    scrollDelta = -1;
                else
                    scrollDelta = 1;
                selectItem(i);
                break;
            }
        }
        // The carousel returns itself whether or not a child was hit, so inside taps never reach
        // the children.
        return this;
    }
    
    private static boolean containsPoint(final int x, final int y,
            final UiComponent child)
    {
        // Edges are excluded: a point exactly at child.x or child.x + width counts as outside.
        if (x > child.x && x < child.x + child.width && y > child.y
                && y < child.y + child.height)
            return true;
        return false;
    }
}
