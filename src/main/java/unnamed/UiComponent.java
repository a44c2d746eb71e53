/*
 * Provides the abstract base for script-driven UI components: it holds position, size, colors,
 * visibility and anchoring state, paints itself clipped to its own bounds, and lets scripts read
 * and write named attributes. Writes arrive through setProperty, storeAttribute or execute and are
 * handled by applyAttribute, while getProperty answers reads and falls back to
 * applySubclassAttribute and then findObject. Position and size may be plain numbers, percentages
 * or a lone "*", and the relative forms are resolved later by updateLayout against the parent's
 * size. Components anchored to the parent or a sibling register as dependents and are moved by
 * layoutAgainst when notifyDependents runs. Transitions queued by the animate statement advance on
 * each updateAnimation call.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Subclasses must supply paintContent and applySubclassAttribute. Positions x and y are relative
 * to the parent, while absX, absY, absRight and absBottom hold screen coordinates from the last
 * paint.
 */
public abstract class UiComponent implements Widget, AttributeHolder {
    /**
     * True when width holds a non-negative number, whether set directly or resolved from a
     * percentage or "*"; false while a relative width is pending or the number is negative.
     */
    public boolean hasFixedWidth;
    public boolean hasFixedHeight;
    /**
     * Drawn only when hasBorder is on; applying the bordercolor attribute turns hasBorder on.
     */
    public int borderColor;

    static final int COLOR_WHITE = 0xFFFFFF;
    static final int COLOR_BLACK = 0;
    /**
     * Sentinel meaning no fill or outline. parseHexColor also returns -1 when it fails, so an
     * unparsable hex color ends up transparent.
     */
    static final int COLOR_TRANSPARENT = -1;
    /**
     * Horizontal and vertical sides share numbers with different meanings: 1 is SIDE_RIGHT
     * horizontally but SIDE_MIDDLE vertically, and 2 is SIDE_CENTER horizontally but SIDE_BOTTOM
     * vertically. computeAnchorPosition is written against these values.
     */
    static final int SIDE_LEFT = 0;
    static final int SIDE_RIGHT = 1;
    static final int SIDE_CENTER = 2;
    static final int SIDE_TOP = 0;
    static final int SIDE_BOTTOM = 2;
    static final int SIDE_MIDDLE = 1;
    /**
     * Anchor modes. MODE_NORMAL does no anchoring, MODE_PARENTREL places the component inside the
     * parent's box taken at 0,0, and the two offset modes place it against a sibling's own
     * position.
     */
    static final int MODE_NORMAL = 1;
    static final int MODE_PARENTREL = 2;
    static final int MODE_RIGHTOFFSET = 3;
    static final int MODE_BELOWOFFSET = 4;
    /**
     * Codes passed to parent.onChildEvent. Attribute changes send code 3.
     */
    static final byte EVENT_FOCUSED = 1;
    static final byte EVENT_UNFOCUSED = 2;
    /**
     * Width and height start at -1, meaning not yet set.
     */
    public int height;
    public int width;
    public int x;
    public int y;
    /**
     * Shared counter that supplies the number in each default displayName; resetIds starts it
     * again at 1.
     */
    public static int nextId = 1;
    /**
     * Copies of the specified or percent-resolved x and y. applyAnchorOffset adds them to the
     * anchor point, so after anchoring, x and y act as offsets from that point.
     */
    public int anchorOffsetX;
    public int anchorOffsetY;
    public int animationInterval;
    public ScrollContainer parent;
    public String displayName;
    public int textColor;
    public int bgColor;
    public long lastAnimationTime;
    public String caption;
    /**
     * Screen bounds cached by the most recent paintClipped call.
     */
    public int absX;
    public int absY;
    public int absRight;
    public int absBottom;
    /**
     * Percentages for x and y, used only while xIsPercent or yIsPercent is set.
     */
    public int percentX;
    public int percentY;
    public boolean xIsPercent;
    public boolean yIsPercent;
    /**
     * -1 means an absolute size, -2 means a lone "*" that fills the parent from x or y onward, and
     * any value from 0 up is a percentage.
     */
    public int widthPercent;
    public int heightPercent;
    /**
     * Parent size captured by updateParentSize. It comes from the screen when there is no parent.
     */
    public int parentHeight;
    public int parentWidth;
    public boolean focusable;
    public boolean visible;
    public AppController host;
    public boolean hasBorder;
    public boolean animated;

    /**
     * Set once a w or h attribute is applied. From then on setSize no longer changes that
     * dimension.
     */
    public boolean widthSpecified;
    public boolean heightSpecified;
    /**
     * anchorHAlign and anchorVAlign start at -1 (unset) and use the SIDE_ constants once applied.
     */
    private int anchorMode;
    private int anchorHAlign;
    private int anchorVAlign;
    /**
     * Name of the element that key id 0 is forwarded to. The empty string turns delegation off.
     */
    private String keyDelegate;
    /**
     * Starts true, so updateLayout sends no change notice and onAttributesApplied stays idle until
     * the layout attribute or resumeLayout turns layout on.
     */
    public boolean layoutSuspended;
    /**
     * Names that applyAttribute accepted, in the order they were first set, without duplicates.
     * Read by getPropertyNames and getId.
     */
    private Vector attributeNames;
    /**
     * Position of the getId walk. It is null between walks.
     */
    private Enumeration attributeCursor;
    /**
     * dependents are repositioned through onDependencyChanged when this component notifies them.
     * layoutDependents have their relative sizes and positions recomputed through updateLayout.
     */
    private Vector dependents;
    private Vector layoutDependents;
    /**
     * Created on first use by addAnimation.
     */
    private Vector animations;
    /**
     * Returned by getName. It is the type named in error reports and the source of nodeName.
     */
    public String tag;

    /**
     * Every new instance takes the next id, so successive components are named "skcomponent1",
     * "skcomponent2" and so on until resetIds runs. Layout starts suspended and every
     * relative-size marker starts at -1 (absolute).
     */
    public UiComponent(AppController controller) {
        hasFixedWidth = false;
        hasFixedHeight = false;
        height = -1;
        width = -1;
        parent = null;
        borderColor = COLOR_WHITE;
        textColor = COLOR_BLACK;
        bgColor = COLOR_TRANSPARENT;
        caption = null;
        absX = 0;
        absY = 0;
        absRight = 0;
        absBottom = 0;
        percentX = -1;
        percentY = -1;
        xIsPercent = false;
        yIsPercent = false;
        widthPercent = -1;
        heightPercent = -1;
        parentHeight = 0;
        parentWidth = 0;
        visible = true;
        widthSpecified = false;
        heightSpecified = false;
        anchorMode = MODE_NORMAL;
        anchorHAlign = -1;
        anchorVAlign = -1;
        keyDelegate = "";
        layoutSuspended = true;
        attributeCursor = null;
        dependents = null;
        layoutDependents = null;
        animations = null;
        displayName = (new StringBuffer()).append("skcomponent").append(allocateId()).toString();
        focusable = false;
        attributeNames = new Vector();
        host = controller;
    }

    public String getName() {
        return tag;
    }

    public void onPrepare() {
    }

    public void onInit() {
    }

    /**
     * Draws nothing for an invisible component. The context is translated to this component's x
     * and y plus the caller's translation. offsetX and offsetY are passed on to the paint methods,
     * which add them themselves, as paintBorder does.
     */
    public final void paintClipped(GraphicsContext g, int offsetX, int offsetY) {
        if (!visible) return;
        // The caller's translation and clip are read first so they can be restored at the end.
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        int clipX = g.getClipX() + translateX;
        int clipY = g.getClipY() + translateY;
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        absX = x + translateX + offsetX;
        absY = y + translateY + offsetY;
        absRight = absX + width;
        absBottom = absY + height;
        // Everything below is in absolute screen coordinates: the clip origin is shifted by the
        // current translation, and offsetX, offsetY are extra offsets added on top of x and y. The
        // absolute bounds are cached in absX, absY, absRight and absBottom even when painting is
        // then skipped as fully outside the clip.
        if (absX > clipX + clipW || absY > clipY + clipH || absBottom < clipY || absRight < clipX) return;
        // intersect own bounds with the current clip
        int visibleX = absX;
        // The visible rectangle starts as the full absolute bounds and is then trimmed to the
        // clip.
        int visibleY = absY;
        int visibleW = width;
        int visibleH = height;
        // Vertical trimming: cut off the part above the clip top, or the part below the clip
        // bottom, or, when the component is taller than the clip, start at the clip top and keep
        // at most the clip height. For example, absY 10, height 50 and clip 20..60 gives visibleY 20
        // and visibleH 40.
        if (visibleY < clipY && visibleH <= clipH) {
            visibleH -= clipY - visibleY;
            visibleY = clipY;
        } else if (visibleY + height > clipY + clipH && absY > clipY) {
            visibleH -= (visibleY + height) - (clipY + clipH);
        } else if (height > clipH) {
            visibleY = clipY;
            visibleH = clipH;
            if (clipY + clipH > absY + height)
                visibleH -= (clipY + clipH) - (absY + height);
        }
        // The same three cases are applied horizontally with x, width and the clip's left and
        // width.
        if (visibleX < clipX && visibleW <= clipW) {
            visibleW -= clipX - visibleX;
            visibleX = clipX;
        } else if (visibleX + width > clipX + clipW && absX > clipX) {
            visibleW -= (visibleX + width) - (clipX + clipW);
        } else if (width > clipW) {
            visibleX = clipX;
            visibleW = clipW;
            if (clipX + clipW > absX + width)
                visibleW -= (clipX + clipW) - (absX + width);
        }
        // The translation is cleared so the absolute visible rectangle can be set as the clip, and
        // the origin is then moved to this component's x and y.
        g.translate(-translateX, -translateY);
        g.setClip(visibleX, visibleY, visibleW, visibleH);
        g.translate(x + translateX, y + translateY);
        // Content is painted first so the border is drawn over it.
        paintContent(g, offsetX, offsetY);
        paintBorder(g, offsetX, offsetY);
        // The translation is reset to zero before the caller's clip is restored, because clipX and
        // clipY are absolute values. The caller's translation is then reapplied, so the context is
        // left as it was found.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(clipX, clipY, clipW, clipH);
        g.translate(translateX, translateY);
    }

    /**
     * x and y are the extra offsets from paintClipped. The context origin is already at this
     * component's x and y.
     */
    public abstract void paintContent(GraphicsContext g, int x, int y);

    /**
     * Draws nothing unless hasBorder is on and the color is not COLOR_TRANSPARENT. The outline
     * starts at the passed offsets from the translated origin and spans width-1 by height-1.
     */
    public void paintBorder(GraphicsContext g, int x, int y) {
        if (!hasBorder) return;
        if (borderColor == COLOR_TRANSPARENT) {
            return;
        } else {
            g.setColor(borderColor);
            g.drawRect(0 + x, 0 + y, width - 1, height - 1);
            return;
        }
    }

    /**
     * Not called by paintClipped itself. A transparent bgColor, which is the default, skips the
     * fill.
     */
    public void paintBackground(GraphicsContext g, int x, int y) {
        if (bgColor == COLOR_TRANSPARENT) {
            return;
        } else {
            g.setColor(bgColor);
            g.fillRect(x, y, width, height);
            return;
        }
    }

    /**
     * Queued transitions advance on every call, even when animated is off. lastAnimationTime is
     * refreshed only when more than animationInterval has passed since it was last set. Example:
     * interval 100, last 1000 and now 1150 store 1150, while now 1050 leaves 1000. This base
     * version returns false on every path.
     */
    public boolean updateAnimation(long now) {
        updateAnimations();
        if (!animated)
            return false;
        if (animationInterval == 0)
            return false;
        if (now - lastAnimationTime > animationInterval)
            lastAnimationTime = now;
        return false;
    }

    /**
     * Height comes first in the parameters. A dimension fixed by a w or h attribute is left alone,
     * and onSizeChanged runs only when at least one field actually changed.
     */
    public final void setSize(int newHeight, int newWidth) {
        if (widthSpecified && heightSpecified)
            return;
        // This early exit compares newHeight with height and newWidth with width. That matches the
        // parameter order above, so the call returns only when neither dimension would change.
        if (newHeight == height && newWidth == width)
            return;
        boolean changed = false;
        // The field writes are locked together. onSizeChanged runs after the lock is released.
        synchronized (this) {
            if (!heightSpecified && newHeight != height) {
                height = newHeight;
                changed = true;
            }
            if (!widthSpecified && newWidth != width) {
                width = newWidth;
                changed = true;
            }
        }
        if (changed)
            onSizeChanged(newWidth, newHeight);
    }

    /**
     * Empty hook for subclasses.
     */
    public void onStateChange(int state) {
    }

    public String toString() {
        return displayName;
    }

    /**
     * The base component has no children, so a lookup by name finds nothing.
     */
    public UiComponent findChild(String name) {
        return null;
    }

    /**
     * Writes go through storeAttribute, so unknown names are reported and accepted ones are
     * recorded.
     */
    public final void setProperty(String name, ScriptValue value) {
        storeAttribute(name, value);
    }

    /**
     * Empty in the base class apart from the suspended check. resumeLayout calls it when layout is
     * turned on.
     */
    public void onAttributesApplied() {
        if (layoutSuspended)
            return;
    }

    /**
     * element is the parent in MODE_PARENTREL and a sibling in the offset modes. Only x and y are
     * recomputed; width and height stay as they are. In MODE_PARENTREL the reference box is taken
     * at 0,0 because this component's coordinates are already relative to that parent.
     */
    public void layoutAgainst(UiComponent element) {
        if (element == null) return;
        int box[];
        int reference[];
        switch (anchorMode) {
            case MODE_NORMAL: // '\001'
                return;

            case MODE_PARENTREL: // '\002'
                box = (new int[] {
                        x, y, width, height
                });
                reference = (new int[] {
                        0, 0, element.width, element.height
                });
                box = applyAnchorOffset(box, anchorHAlign, anchorVAlign, reference);
                break;

            // "onsibling": the component is aligned inside the sibling's box at the sibling's own
            // position.
            case MODE_RIGHTOFFSET: // '\003'
                box = (new int[] {
                        x, y, width, height
                });
                reference = (new int[] {
                        element.x, element.y, element.width, element.height
                });
                box = applyAnchorOffset(box, anchorHAlign, anchorVAlign, reference);
                break;

            // "offsibling": with a horizontal alignment set, the reference moves to the sibling's
            // bottom edge and the vertical alignment is forced to top. Otherwise the reference
            // moves to the sibling's right edge and the horizontal alignment is forced to left.
            // Example: sibling at 10,20 sized 50x30, center alignment, box width 20 gives x
            // 10+25-10=25 and y 50, before the offsets are added.
            case MODE_BELOWOFFSET: // '\004'
                box = (new int[] {
                        x, y, width, height
                });
                reference = (new int[] {
                        element.x, element.y, element.width, element.height
                });
                if (anchorHAlign != -1) {
                    reference[1] = element.y + element.height;
                    box = applyAnchorOffset(box, anchorHAlign, 0, reference);
                } else {
                    reference[0] = element.x + element.width;
                    box = applyAnchorOffset(box, 0, anchorVAlign, reference);
                }
                break;

            default:
                return;
        }
        // The new position is written back. Callers must notify dependents themselves;
        // onDependencyChanged does this.
        x = box[0];
        y = box[1];
    }

    /**
     * Example: with x set to 5, anchoring to the right of a 100-wide parent for a 40-wide box
     * yields 60+5=65.
     */
    public final int[] applyAnchorOffset(int box[], int hAlign, int vAlign, int reference[]) {
        int position[] = computeAnchorPosition(box, hAlign, vAlign, reference);
        position[0] += anchorOffsetX;
        position[1] += anchorOffsetY;
        return position;
    }

    /**
     * Both arrays are {x, y, width, height}, with box as the component and reference as the one
     * it is placed against. Only x and y are returned, as a new array. A component with zero width
     * and zero height is always placed at 0,0.
     */
    public static final int[] computeAnchorPosition(int box[], int hAlign, int vAlign, int reference[]) {
        int position[] = (new int[] {
                box[0], box[1]
        });
        if (box[2] == 0 && box[3] == 0) {
            position[0] = 0;
            position[1] = 0;
        } else {
            position[0] = reference[0];
            position[1] = reference[1];
            // The alignment pairs are matched one by one. Top-left, and any pair that matches no
            // branch, such as an unset -1 alignment, keeps the reference's top-left corner.
            if (vAlign == 0 && hAlign == 0)
                ;
            else
            if (vAlign == 0 && hAlign == SIDE_CENTER)
                position[0] += (reference[2] >> 1) - (box[2] >> 1);
            else
            if (vAlign == 0 && hAlign == SIDE_RIGHT)
                position[0] += reference[2] - box[2];
            else
            if (vAlign == SIDE_MIDDLE && hAlign == SIDE_LEFT)
                position[1] += reference[3] - box[3] >> 1;
            else
            if (vAlign == SIDE_MIDDLE && hAlign == SIDE_CENTER) {
                // Here >> binds looser than -, so the difference is halved. A 40-high reference
                // and a 10-high box give +15. The top-center branch above halves each side
                // separately, which can differ by one for odd sizes.
                position[0] += reference[2] - box[2] >> 1;
                position[1] += reference[3] - box[3] >> 1;
            } else
            if (vAlign == SIDE_MIDDLE && hAlign == SIDE_RIGHT) {
                position[0] += reference[2] - box[2];
                position[1] += reference[3] - box[3] >> 1;
            } else
            if (vAlign == SIDE_BOTTOM && hAlign == SIDE_LEFT)
                position[1] += reference[3] - box[3];
            else
            if (vAlign == SIDE_BOTTOM && hAlign == SIDE_CENTER) {
                position[0] += reference[2] - box[2] >> 1;
                position[1] += reference[3] - box[3];
            } else
            if (vAlign == SIDE_BOTTOM && hAlign == SIDE_RIGHT) {
                position[0] += reference[2] - box[2];
                position[1] += reference[3] - box[3];
            }
        }
        return position;
    }

    /**
     * A name is recorded only when applyAttribute accepts it, and a repeated name keeps its first
     * place in attributeNames.
     */
    public final void storeAttribute(String name, ScriptValue value) {
        if (!applyAttribute(name, value)) {
            reportUndeclaredAttribute(name);
            return;
        }
        if (!attributeNames.contains(name))
            attributeNames.addElement(name);
    }

    /**
     * Prints the name to standard output and passes an ErrorInfo with code 2, naming the attribute
     * and getName's tag, to the host.
     */
    public final void reportUndeclaredAttribute(String name) {
        System.out.println((new StringBuffer()).append("ATTRIBUTE: ").append(name).append(" IS NOT DECLARED FOR ").append(displayName).toString());
        host.handleError(new ErrorInfo(name, getName(), 2));
    }

    /**
     * A string-typed value containing "%" is a percentage. The text before its last character must
     * parse as an integer, for example "25%" gives 25, or NumberFormatException propagates. In
     * that case x itself is not changed here; updateLayout resolves it. Any other value is read as
     * an integer.
     */
    public final void setXAttribute(ScriptValue value) {
        if (value.getType() == 2 && value.toString().indexOf("%") > -1) {
            percentX = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
            xIsPercent = true;
            if (parent != null)
                parent.addLayoutDependent(this);
        } else {
            xIsPercent = false;
            x = value.toInt();
        }
        // The parent gets event code 3 whether or not the value changed.
        if (parent != null)
            parent.onChildEvent(this, 3);
        // Records x as the anchor offset, so anchoring later treats this value as a shift from the
        // anchor point.
        anchorOffsetX = x;
    }

    /**
     * Mirrors setXAttribute for the vertical position.
     */
    public final void setYAttribute(ScriptValue value) {
        if (value.getType() == 2 && value.toString().indexOf("%") > -1) {
            percentY = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
            yIsPercent = true;
            if (parent != null)
                parent.addLayoutDependent(this);
        } else {
            yIsPercent = false;
            y = value.toInt();
        }
        if (parent != null)
            parent.onChildEvent(this, 3);
        anchorOffsetY = y;
    }

    /**
     * Accepts "NN%", a lone "*", or a number. Relative forms register with the parent for
     * updateLayout. widthSpecified is then set, which also blocks setSize. Layout and anchor
     * dependents are updated before the parent hears of the change.
     */
    public void setWidthAttribute(ScriptValue value) {
        if (value.getType() == 2 && value.toString().indexOf("%") > -1) {
            widthPercent = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
            hasFixedWidth = false;
            if (parent != null)
                parent.addLayoutDependent(this);
        } else if (value.getType() == 2 && value.toString().indexOf("*") > -1 && value.toString().length() == 1) {
            widthPercent = -2;
            hasFixedWidth = false;
            if (parent != null)
                parent.addLayoutDependent(this);
        } else {
            widthPercent = -1;
            width = value.toInt();
            if (width < 0)
                hasFixedWidth = false;
            else
                hasFixedWidth = true;
        }
        widthSpecified = true;
        updateLayoutDependents();
        notifyDependents();
        if (parent != null)
            parent.onChildEvent(this, 3);
    }

    /**
     * Mirrors setWidthAttribute for the height, heightPercent and hasFixedHeight.
     */
    public void setHeightAttribute(ScriptValue value) {
        if (value.getType() == 2 && value.toString().indexOf("%") > -1) {
            heightPercent = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
            hasFixedHeight = false;
            if (parent != null)
                parent.addLayoutDependent(this);
        } else if (value.getType() == 2 && value.toString().indexOf("*") > -1 && value.toString().length() == 1) {
            heightPercent = -2;
            hasFixedHeight = false;
            if (parent != null)
                parent.addLayoutDependent(this);
        } else {
            heightPercent = -1;
            height = value.toInt();
            if (height < 0)
                hasFixedHeight = false;
            else
                hasFixedHeight = true;
        }
        heightSpecified = true;
        updateLayoutDependents();
        notifyDependents();
        if (parent != null)
            parent.onChildEvent(this, 3);
    }

    /**
     * Writes the value into eval and returns true. It returns false only after no built-in name,
     * subclass attribute or named object matched, and the name has been reported. "labelcolor" and
     * "textcolor" read the same field.
     */
    public final boolean getProperty(String s, ScriptValue eval) {
        if ("x".equals(s)) {
            eval.setInt(x);
            return true;
        }
        if ("y".equals(s)) {
            eval.setInt(y);
            return true;
        }
        if ("name".equals(s)) {
            eval.setString(displayName);
            return true;
        }
        if ("labelcolor".equals(s)) {
            eval.setInt(textColor);
            return true;
        }
        if ("bgcolor".equals(s)) {
            eval.setInt(bgColor);
            return true;
        }
        if ("h".equals(s)) {
            eval.setInt(height);
            return true;
        }
        if ("w".equals(s)) {
            eval.setInt(width);
            return true;
        }
        if ("specifiedx".equals(s)) {
            // When anchored, this reads x minus anchorOffsetX, which is the anchor point before
            // the offset was added. A percentage reads back as text such as "25%".
            if (xIsPercent)
                eval.setString((new StringBuffer()).append(percentX).append("%").toString());
            else
            if (anchorMode != MODE_NORMAL)
                eval.setInt(x - anchorOffsetX);
            else
                eval.setInt(x);
            return true;
        }
        if ("specifiedy".equals(s)) {
            if (yIsPercent)
                eval.setString((new StringBuffer()).append(percentY).append("%").toString());
            else
            if (anchorMode != MODE_NORMAL)
                eval.setInt(y - anchorOffsetY);
            else
                eval.setInt(y);
            return true;
        }
        if ("specifiedw".equals(s)) {
            if (widthPercent == -2)
                eval.setString("*");
            else if (widthPercent != -1)
                eval.setString((new StringBuffer()).append(widthPercent).append("%").toString());
            else
                eval.setInt(width);
            return true;
        }
        if ("specifiedh".equals(s)) {
            if (heightPercent == -2)
                eval.setString("*");
            else if (heightPercent != -1)
                eval.setString((new StringBuffer()).append(heightPercent).append("%").toString());
            else
                eval.setInt(height);
            return true;
        }
        if ("visible".equals(s)) {
            eval.setBoolean(visible);
            return true;
        }
        if ("anchorto".equals(s)) {
            // MODE_NORMAL reads back as the empty string.
            if (anchorMode == MODE_PARENTREL)
                eval.setString("parent");
            else if (anchorMode == MODE_RIGHTOFFSET)
                eval.setString("onsibling");
            else if (anchorMode == MODE_BELOWOFFSET)
                eval.setString("offsibling");
            else
                eval.setString("");
            return true;
        }
        if ("anchorhalign".equals(s)) {
            // An unset -1 alignment reads back as "left", and the vertical one below as "top".
            if (anchorHAlign == SIDE_RIGHT)
                eval.setString("right");
            else if (anchorHAlign == SIDE_CENTER)
                eval.setString("center");
            else
                eval.setString("left");
            return true;
        }
        if ("anchorvalign".equals(s)) {
            if (anchorVAlign == SIDE_BOTTOM)
                eval.setString("bottom");
            else if (anchorVAlign == SIDE_MIDDLE)
                eval.setString("middle");
            else
                eval.setString("top");
            return true;
        }
        if ("bordercolor".equals(s)) {
            eval.setInt(borderColor);
            return true;
        }
        if ("textcolor".equals(s)) {
            eval.setInt(textColor);
            return true;
        }
        if ("layout".equals(s)) {
            // Reports the inverse of layoutSuspended.
            eval.setBoolean(!layoutSuspended);
            return true;
        }
        if ("keydelegate".equals(s)) {
            eval.setString(keyDelegate);
            return true;
        }
        if ("nodeName".equals(s)) {
            eval.setString(getName().toLowerCase());
            return true;
        }
        Widget uri;
        // Fallback order: subclass attributes first, then a named object from findObject.
        if (applySubclassAttribute(s, eval))
            return true;
        if ((uri = findObject(s)) != null) {
            eval.setObject(uri);
            return true;
        } else {
            reportUndeclaredAttribute(s);
            return false;
        }
    }

    public Widget findObject(String s) {
        return null;
    }

    /**
     * One or two leading '#' are stripped and the rest is parsed as base 16, so "#FF0000" gives
     * 0xFF0000. null, an empty string or text that fails to parse gives -1, which equals
     * COLOR_TRANSPARENT, and a failed parse also prints a stack trace.
     */
    public static final int parseHexColor(String s) {
        int i = -1;
        String s1;
        if (s != null && s.length() > 0) {
            if (s.startsWith("##"))
                s1 = s.substring(2);
            else if (s.startsWith("#"))
                s1 = s.substring(1);
            else
                s1 = s;
            try {
                i = Integer.parseInt(s1, 16);
            } catch (NumberFormatException numberformatexception) {
                numberformatexception.printStackTrace();
            }
        }
        return i;
    }

    /**
     * Case-insensitive "true", "yes", "y" or "t", or exactly "1", give true; anything else gives
     * false. s must not be null.
     */
    public static final boolean parseBoolean(String s) {
        return s.toLowerCase().equals("true") || s.toLowerCase().equals("yes") || s.toLowerCase().equals("y") || s.equals("1") || s.toLowerCase().equals("t");
    }

    /**
     * Handles the statement types focus, blur, <<constructor>>, setattributes and animate. Any
     * other type is reported to the host as an undefined method with code 3.
     */
    public void execute(Statement statement) {
        ScriptValue target;
        if ("focus".equals(statement.type)) {
            requestFocus();
            return;
        }
        if ("blur".equals(statement.type)) {
            if (parent != null)
                parent.onChildEvent(this, UiComponent.EVENT_UNFOCUSED);
            return;
        }
        // The first parameter renames the component unless it is null or has type code 0. A second
        // parameter supplies attributes to copy. This branch never reaches the undefined-method
        // report.
        if ("<<constructor>>".equals(statement.type)) {
            if (statement.params.length > 0) {
                target = statement.params[0];
                if (target != null && target.getType() != 0)
                    displayName = target.toString();
            }
            if (statement.params.length > 1) {
                setAttributesFrom(statement.params[1]);
                return;
            }
        } else {
            if ("setattributes".equals(statement.type)) {
                if (statement.params.length > 0)
                    setAttributesFrom(statement.params[0]);
                return;
            }
            if ("animate".equals(statement.type)) {
                // Requires three to five arguments. The first three go to Transition.create, along
                // with the optional fourth as text and a completion action built from the optional
                // fifth.
                AppController.checkArgs(statement.params, 3, 5, statement);
                ScriptValue eval = statement.params[1];
                String s = statement.params[0].toString();
                int i = statement.params[2].toInt();
                String s1 = null;
                if (statement.params.length > 3)
                    s1 = statement.params[3].toString();
                ChangeListener onComplete = null;
                if (statement.params.length > 4) {
                    ScriptValue script = statement.params[4];
                    // If building the completion action throws, the animation is still queued,
                    // just without a callback.
                    try {
                        onComplete = host.createAction("animationOnComplete",-1, 1, script, this);
                    } catch (Exception _ex) {
                        onComplete = null;
                    }
                }
                addAnimation(Transition.create(this, i, s, eval, s1, onComplete));
                return;
            }
            host.handleError(new ErrorInfo(
                (new StringBuffer()).append("The method ")
                          .append(statement.type)
                          .append("() is undefined for the type ")
                          .append(getName())
                          .toString(),
                      (new StringBuffer()).append(displayName).append(".").append(statement.type).toString(),
                      3));
        }
    }

    /**
     * Only a value with type code 8, holding a Widget, is copied. Layout is suspended during the
     * copy and resumed once at the end, and only if it was active before.
     */
    private void setAttributesFrom(ScriptValue target) {
        boolean flag = false;
        if (target.getType() == 8) {
            Widget uri = (Widget)target.objectValue;
            if (!layoutSuspended) {
                layoutSuspended = true;
                flag = true;
            }
            Enumeration enumeration = uri.getPropertyNames();
            while (enumeration.hasMoreElements()) {
                String s = (String) enumeration.nextElement();
                // target is reused as the buffer for each property. Its object was taken out
                // before the loop, so overwriting it does not lose the source.
                uri.getProperty(s, target);
                storeAttribute(s, target);
            }
            if (flag)
                resumeLayout();
        }
    }

    /**
     * Needs focusable, a parent, and canFocus to be true for this component and every ancestor;
     * only then does the parent get EVENT_FOCUSED. With the base canFocus returning false, only
     * subclasses that override it can take focus.
     */
    public boolean requestFocus() {

        if (!focusable || parent == null || !canFocus())
            return false;

        UiComponent ret = this.parent;
        boolean ok = true;
        // The walk stops at the first ancestor that refuses.
        while (ret != null && ok) {
            ok = ret.canFocus();
            ret = ret.parent;
        }
        if (ok) {
            parent.onChildEvent(this, UiComponent.EVENT_FOCUSED);
        }
        return ok;
    }

    /**
     * Synchronized with updateAnimations, so the queue is not changed while a pass is running. A
     * null transition is ignored.
     */
    private synchronized void addAnimation(Transition transition) {
        if (transition == null)
            return;
        if (animations == null)
            animations = new Vector(1);
        animations.addElement(transition);
    }

    /**
     * Each queued transition advances once per pass. When advance returns true, the transition is
     * dropped and its easingStage listener, if any, is run through the page engine with this
     * component.
     */
    private synchronized void updateAnimations() {
        if (animations == null || animations.size() <= 0)
            return;
        Enumeration enumeration = animations.elements();
        do {
            if (!enumeration.hasMoreElements())
                break;
            Transition transition = (Transition)enumeration.nextElement();
            if (transition.advance()) {
                animations.removeElement(transition);
                ChangeListener onComplete;
                if ((onComplete = transition.easingStage) != null)
                    host.getPageEngine().invoke(onComplete, this);
            }
        } while (true);
    }

    /**
     * Uses the parent-relative x and y with strict comparisons, so rectangles that only share an
     * edge do not intersect. For example, x 0 with width 10 against an area starting at x 10 gives
     * false.
     */
    public final boolean intersects(int areaX, int areaY, int areaWidth, int areaHeight) {
        if (x < areaX + areaWidth && x + width > areaX && y < areaY + areaHeight && y + height > areaY)
            return true;
        return false;
    }

    /**
     * The storage's default resource is drawn once at x,y without tiling. Otherwise tiles are
     * placed every tileWidth across and tileHeight down from x,y, and the last row and column may
     * extend past the area when its sizes are not exact multiples.
     */
    public static void drawTiledImage(GraphicsContext g, ImageHolder image, int x, int y, int width, int height, AppController controller) {
        if (image == controller.getStorage().getDefaultResource()) {
            g.drawImage(image, x, y);
            return;
        }
        int tileWidth = image.getWidth();
        int tileHeight = image.getHeight();
        int tiles = 0;
        // tiles is the approximate number of tiles needed. Above 25 nothing is drawn, so a tiny image
        // never floods the screen with draw calls. For example, a 100x100 area with a 10x10 image
        // would need 100 tiles and is skipped.
        if (width > 0 && height > 0)
            tiles = (width * height) / (tileWidth * tileHeight);
        if (tiles > 25) {
            System.out.println("WARNING: tiled background image too small!");
            return;
        }
        // Each column draws its top tile and then its full run of rows down the area.
        for (int dx = 0; dx < width; dx += tileWidth) {
            g.drawImage(image, x + dx, y);
            for (int dy = 0; dy < height; dy += tileHeight)
                g.drawImage(image, x + dx, y + dy);

        }

    }

    /**
     * Integer division truncates, so percentOf(250, 33) is 8250/100 = 82.
     */
    public static int percentOf(int total, int percent) {
        return (total * percent) / 100;
    }

    /**
     * Only a component with a parent, or a Page, is laid out; a Page takes its size from the
     * screen through updateParentSize. A percentage x or y resolves only when the parent has an
     * explicit size and is 0 otherwise. Example: parent width 200 and 25% give x 50, and a "*"
     * width then gives 200-50 = 150. A negative result leaves hasFixedWidth or hasFixedHeight
     * false.
     */
    public void updateLayout() {

        if (parent == null && !(this instanceof Page))
            return;
        // The old bounds are kept so the parent is told only about real changes, and only when
        // layout is active.
        int oldX = x;
        int oldY = y;
        int oldWidth = width;
        int oldHeight = height;
        updateParentSize();

        if (xIsPercent) {
            if (parent.widthSpecified)
                x = percentOf(parentWidth, percentX);
            else
                x = 0;
            anchorOffsetX = x;
        }
        if (yIsPercent) {
            if (parent.heightSpecified)
                y = percentOf(parentHeight, percentY);
            else
                y = 0;
            anchorOffsetY = y;
        }
        if (widthPercent > -1) {
            width = percentOf(parentWidth, widthPercent);
            if (width < 0)
               hasFixedWidth = false;
            else
               hasFixedWidth = true;
        } else if (widthPercent == -2) {
            width = parentWidth - x;
            if (width < 0)
                hasFixedWidth = false;
            else
                hasFixedWidth = true;
        }
        if (heightPercent > -1) {
            height = percentOf(parentHeight, heightPercent);
            if (height < 0)
              hasFixedHeight = false;
            else
              hasFixedHeight = true;
        } else if (heightPercent == -2) {
            height = parentHeight - y;
            if (height < 0)
                hasFixedHeight = false;
            else
                hasFixedHeight = true;
        }
        if (!layoutSuspended && parent != null)
            if (x != oldX || y != oldY || width != oldWidth || height != oldHeight)
                notifyParentChanged();

    }
    /**
     * Hands this component to parent.selectChild.
     */
    public void notifyParentChanged() {
        if (parent != null) {
            parent.selectChild(this);
        }
    }

    /**
     * The parent doubles as the document node.
     */
    public final NodeList getDocument() {
        return parent;
    }

    /**
     * The document must be a ScrollContainer, otherwise the cast throws ClassCastException.
     */
    public final void setDocument(NodeList document) {
        setParent((ScrollContainer) document);
    }

    /**
     * A component with any relative position or size registers for layout updates, and a
     * parent-anchored one also registers as an anchor dependent. Sibling anchors are registered
     * through reattachTo instead.
     */
    public void setParent(ScrollContainer container) {
        parent = (ScrollContainer)container;
        if (parent != null) {
            if (xIsPercent || yIsPercent || widthPercent != -1 || heightPercent != -1)
                parent.addLayoutDependent(this);
            if (anchorMode == MODE_PARENTREL)
                parent.addDependent(this);
        }
    }

    /**
     * With no parent, the screen canvas size is used.
     */
    public final void updateParentSize() {
        if (parent != null) {
            parentHeight = parent.height;
            parentWidth = parent.width;
        } else {
            Display2 display = host.getScreen().canvas;
            parentHeight = display.getHeight();
            parentWidth = display.getWidth();

        }
    }

    /**
     * Returns false for unknown names so storeAttribute reports them. Color and visibility changes
     * call onSizeChanged with the unchanged size, which forwards the change to the parent.
     */
    public boolean applyAttribute(String s, ScriptValue eval) {
        if ("x".equals(s)) {
            setXAttribute(eval);
            return true;
        }
        if ("y".equals(s)) {
            setYAttribute(eval);
            return true;
        }
        if ("h".equals(s)) {
            setHeightAttribute(eval);

            return true;
        }
        if ("w".equals(s)) {
            setWidthAttribute(eval);

            return true;

        }
        if ("name".equals(s)) {
            displayName = eval.toString();
            return true;
        }
        if ("labelcolor".equals(s) || "textcolor".equals(s)) {
            textColor =  parseColorValue(eval);
            onSizeChanged(width, height);
            return true;
        }
        if ("bgcolor".equals(s)) {
            bgColor = parseColorValue(eval);
            onSizeChanged(width, height);
            return true;
        }
        // Setting a border color also enables the border. An empty value gives COLOR_TRANSPARENT,
        // which paintBorder skips.
        if ("bordercolor".equals(s)) {
            hasBorder = true;
            borderColor =  parseColorValue(eval);
            onSizeChanged(width, height);
            return true;
        }
        if ("visible".equals(s)) {
            if (eval.toBoolean() == true)
            {
                visible = true;
            }
            else
            {
                visible = false;
            }
            onSizeChanged(width, height);
            return true;
        }
        // Any value that is not "parent", "onsibling" or "offsibling", including the empty string,
        // returns to MODE_NORMAL and leaves the parent's dependents.
        if ("anchorto".equals(s)) {
            if (eval.toString().equals("parent")) {
                anchorMode = MODE_PARENTREL;
                if (parent != null)
                    parent.addDependent(this);
            } else if (eval.toString().equals("onsibling")) {
                anchorMode = MODE_RIGHTOFFSET;
                if (parent != null)
                    parent.addDependent(this);
            } else if (eval.toString().equals("offsibling")) {
                anchorMode = MODE_BELOWOFFSET;
                if (parent != null)
                    parent.addDependent(this);
            } else {
                anchorMode = MODE_NORMAL;
                if (parent != null)
                    parent.removeDependent(this);
            }
            return true;
        }
        // Any value other than "right" or "center" means left, so once set the alignment is never
        // -1 again. From then on "offsibling" placement always goes below the sibling rather than
        // to its right.
        if ("anchorhalign".equals(s)) {
            if (eval.toString().equals("right"))
                anchorHAlign = SIDE_RIGHT;
            else if (eval.toString().equals("center"))
                anchorHAlign = SIDE_CENTER;
            else
                anchorHAlign = SIDE_LEFT;
            return true;
        }
        // Any value other than "bottom" or "middle" means top.
        if ("anchorvalign".equals(s)) {
            if (eval.toString().equals("bottom"))
                anchorVAlign = SIDE_BOTTOM;
            else if (eval.toString().equals("middle"))
                anchorVAlign = SIDE_MIDDLE;
            else
                anchorVAlign = SIDE_TOP;
            return true;
        }
        if ("keydelegate".equals(s)) {
            keyDelegate = eval.toString();
            return true;
        }
        if ("layout".equals(s)) {
            boolean flag;
            // Turning layout on while suspended resumes it, which notifies dependents, before the
            // flag is stored. A false value suspends layout.
            if ((flag = eval.toBoolean()) && layoutSuspended)
                resumeLayout();
            layoutSuspended = !flag;
            return true;
        }
        // Accepted so it is recorded without an error. The value is ignored, because nodeName is
        // read from the tag.
        if ("nodeName".equals(s))
            return true;
        return false;
    }

    public abstract boolean applySubclassAttribute(String name, ScriptValue value);

    /**
     * An empty string gives COLOR_TRANSPARENT and a string starting with '#' is parsed as hex, so
     * "#00FF00" gives 0x00FF00. Anything else is converted with toInt.
     */
    public static final  int parseColorValue(ScriptValue value) {
        if (value.getType() == 2 && value.toString().length() == 0)
            return COLOR_TRANSPARENT;
        if (value.getType() == 2 && value.toString().startsWith("#"))
            return  parseHexColor(value.toString());
        else
            return value.toInt();
    }

    public Widget getNode() {
        return this;
    }

    /**
     * Returns displayName, the same text as toString.
     */
    public final String getType() {
        return displayName;
    }

    /**
     * Each call starts a fresh enumeration, independent of the getId cursor.
     */
    public final Enumeration getPropertyNames() {
        return attributeNames.elements();
    }

    /**
     * Each call returns the next recorded name. After the last one it returns null, and the
     * following call starts again from the first name.
     */
    public final String getId() {
        if (attributeCursor == null)
            attributeCursor = attributeNames.elements();
        if (attributeCursor.hasMoreElements())
            return (String)attributeCursor.nextElement();
        attributeCursor = null;
        return null;
    }

    /**
     * Only key id 0 is forwarded, and only when a delegate name is set. The named element gets
     * focus and, if it is an InteractiveElement, handles the key and its result is returned. Any
     * exception along the way gives false.
     */
    public final boolean delegateKey(int keyId, int keyState) {
        if (keyId != 0 || keyDelegate == null || keyDelegate.equals(""))
            return false;
        UiComponent delegateElement;
        try {
            delegateElement = host.getScreen().findElement(keyDelegate);
            delegateElement.requestFocus();
            if (delegateElement instanceof InteractiveElement)
                return ((InteractiveElement)delegateElement).handleKey(keyId, keyState);
        } catch (Exception exception) {
            return false;
        }
        return false;
    }

    /**
     * Does nothing unless layout is suspended. It then clears the flag, runs onAttributesApplied
     * and notifies anchor dependents.
     */
    public void resumeLayout() {
        if (layoutSuspended) {
            layoutSuspended = false;
            onAttributesApplied();
            notifyDependents();
        }
    }

    /**
     * The base component has no children to hit-test.
     */
    public UiComponent childAt(int pointX, int pointY) {
        return null;
    }

    public void onDetach() {
    }

    /**
     * Static and synchronized, so components built on different threads still get distinct
     * numbers.
     */
    private synchronized static int allocateId() {
        return nextId++;
    }

    /**
     * After a reset, new components reuse names such as "skcomponent1".
     */
    public synchronized static void resetIds() {
        nextId = 1;
    }

    /**
     * Returns -1 when there is no parent.
     */
    public final int getIndex() {
        if (parent != null)
            return parent.indexOf(this);
        else
            return -1;
    }

    public boolean canFocus() {
        return false;
    }

    /**
     * Returns true when the element was already present and nothing was added, and false when it
     * was newly added; removeDependent uses the opposite meaning.
     */
    public final boolean addDependent(UiComponent element) {
        if (dependents == null)
            dependents = new Vector();
        if (dependents.contains(element))
            return true;
        dependents.addElement(element);
        return false;
    }

    /**
     * Returns true only when the element was present and has been removed.
     */
    public final boolean removeDependent(UiComponent element) {
        if (dependents == null || !dependents.contains(element))
            return false;
        dependents.removeElement(element);
        return true;
    }

    /**
     * Same return convention as addDependent: true means already registered.
     */
    public final boolean addLayoutDependent(UiComponent element) {
        if (layoutDependents == null)
            layoutDependents = new Vector();
        if (layoutDependents.contains(element)) {
            return true;
        } else {
            layoutDependents.addElement(element);
            return false;
        }
    }

    public final boolean removeLayoutDependent(UiComponent element) {
        if (layoutDependents == null || !layoutDependents.contains(element)) {
            return false;
        } else {
            layoutDependents.removeElement(element);
            return true;
        }
    }

    /**
     * Repositions against the component that changed, then passes the change on to this
     * component's own dependents.
     */
    public final void onDependencyChanged(UiComponent element) {
        layoutAgainst(element);
        notifyDependents();
    }

    public void notifyDependents() {
        if (dependents == null)
            return;
        for (int i = 0; i < dependents.size(); i++)
            ((UiComponent)dependents.elementAt(i)).onDependencyChanged(this);

    }

    /**
     * Depth first: each dependent recomputes its layout and then updates its own layout dependents
     * before the next one is handled.
     */
    public void updateLayoutDependents() {
        if (layoutDependents == null)
            return;
        for (int i = 0; i < layoutDependents.size(); i++) {
            UiComponent element = (UiComponent)layoutDependents.elementAt(i);
            element.updateLayout();
            element.updateLayoutDependents();
        }

    }

    /**
     * Gives true when there is no condition or host, when the call returns null, or when the
     * result is not type code 4. Only a type 4 result whose toBoolean is false gives false.
     */
    public final boolean evaluateCondition(ChangeListener condition) {
        ScriptValue eval;
        return condition == null || host == null || (eval = (ScriptValue)host.getPageEngine().invoke(condition, condition.getTarget())) == null || eval.getType() != 4 || eval.toBoolean();
    }

    /**
     * Only sibling-anchored components are moved. This component leaves the dependents of its
     * siblings, keeping its own, and is then registered with the new sibling.
     */
    public final void reattachTo(UiComponent element) {
        if (anchorMode == MODE_BELOWOFFSET || anchorMode == MODE_RIGHTOFFSET) {
            // The scan covers every child of the parent, including this one, and leaves the
            // parent's own dependents untouched. With no parent, the component is only added to
            // the new sibling.
            for (int i = 0; parent != null && i < parent.size(); i++)
                parent.childAtIndex(i).removeDependent(this);
            element.addDependent(this);
        }
    }

    /**
     * Empty hook for subclasses.
     */
    public void onMessage(byte type, String url, Object data) {
    }

    /**
     * Forwards the given size to parent.notifyParent. applyAttribute also calls it, with the
     * current size, after appearance changes.
     */
    public void onSizeChanged(int newWidth, int newHeight) {
        if (parent != null)
            parent.notifyParent(this, newWidth, newHeight);
    }

}
