package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public abstract class UiComponent implements Widget, AttributeHolder {
    public boolean hasFixedWidth;
    public boolean hasFixedHeight;
    public int borderColor;

    static final int COLOR_WHITE = 0xFFFFFF;
    static final int COLOR_BLACK = 0;
    static final int COLOR_TRANSPARENT = -1;
    static final int SIDE_LEFT = 0;
    static final int SIDE_RIGHT = 1;
    static final int SIDE_CENTER = 2;
    static final int SIDE_TOP = 0;
    static final int SIDE_BOTTOM = 2;
    static final int SIDE_MIDDLE = 1;
    static final int MODE_NORMAL = 1;
    static final int MODE_PARENTREL = 2;
    static final int MODE_RIGHTOFFSET = 3;
    static final int MODE_BELOWOFFSET = 4;
    static final byte EVENT_FOCUSED = 1;
    static final byte EVENT_UNFOCUSED = 2;
    public int height;
    public int width;
    public int x;
    public int y;
    public static int nextId = 1;
    public int anchorOffsetX;
    public int anchorOffsetY;
    public int animationInterval;
    public ScrollContainer parent;
    public String displayName;
    public int textColor;
    public int bgColor;
    public long lastAnimationTime;
    public String caption;
    public int absX;
    public int absY;
    public int absRight;
    public int absBottom;
    public int percentX;
    public int percentY;
    public boolean xIsPercent;
    public boolean yIsPercent;
    public int widthPercent;
    public int heightPercent;
    public int parentHeight;
    public int parentWidth;
    public boolean focusable;
    public boolean visible;
    public AppController host;
    public boolean hasBorder;
    public boolean animated;

    public boolean widthSpecified;
    public boolean heightSpecified;
    private int anchorMode;
    private int anchorHAlign;
    private int anchorVAlign;
    private String keyDelegate;
    public boolean layoutSuspended;
    private Vector attributeNames;
    private Enumeration attributeCursor;
    private Vector dependents;
    private Vector layoutDependents;
    private Vector animations;
    public String tag;

    static {
        new Boolean(true);
        new Boolean(false);
    }

    public UiComponent(AppController jmeVar) {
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
        host = jmeVar;
    }

    public String getName() {
        return tag;
    }

    public void onPrepare() {
    }

    public void onInit() {
    }

    public final void paintClipped(GraphicsContext graphicscontext, int i, int j) {
        if (!visible) return;
        int k = graphicscontext.getTranslateX();
        int l = graphicscontext.getTranslateY();
        int i1 = graphicscontext.getClipX() + k;
        int j1 = graphicscontext.getClipY() + l;
        int k1 = graphicscontext.getClipWidth();
        int l1 = graphicscontext.getClipHeight();
        absX = x + k + i;
        absY = y + l + j;
        absRight = absX + width;
        absBottom = absY + height;
        // Everything below is in absolute screen coordinates: the clip origin is shifted by the
        // current translation, and i, j are extra offsets added on top of x and y. The absolute
        // bounds are cached in absX, absY, absRight and absBottom even when painting is then
        // skipped as fully outside the clip.
        if (absX > i1 + k1 || absY > j1 + l1 || absBottom < j1 || absRight < i1) return;
        // intersect own bounds with the current clip
        int i2 = absX;
        int j2 = absY;
        int k2 = width;
        int l2 = height;
        // Vertical trimming: cut off the part above the clip top, or the part below the clip
        // bottom, or, when the component is taller than the clip, start at the clip top and keep
        // at most the clip height. For example, absY 10, height 50 and clip 20..60 gives j2 20 and
        // l2 40.
        if (j2 < j1 && l2 <= l1) {
            l2 -= j1 - j2;
            j2 = j1;
        } else if (j2 + height > j1 + l1 && absY > j1) {
            l2 -= (j2 + height) - (j1 + l1);
        } else if (height > l1) {
            j2 = j1;
            l2 = l1;
            if (j1 + l1 > absY + height)
                l2 -= (j1 + l1) - (absY + height);
        }
        // Horizontal trimming follows the same three cases as the vertical one, using width
        // against the clip's x range.
        if (i2 < i1 && k2 <= k1) {
            k2 -= i1 - i2;
            i2 = i1;
        } else if (i2 + width > i1 + k1 && absX > i1) {
            k2 -= (i2 + width) - (i1 + k1);
        } else if (width > k1) {
            i2 = i1;
            k2 = k1;
            if (i1 + k1 > absX + width)
                k2 -= (i1 + k1) - (absX + width);
        }
        // The clip is set in absolute coordinates, so the translation is removed first. Then it is
        // moved to the component origin, so paintContent and paintBorder draw relative to x and y.
        graphicscontext.translate(-k, -l);
        graphicscontext.setClip(i2, j2, k2, l2);
        graphicscontext.translate(x + k, y + l);
        paintContent(graphicscontext, i, j);
        paintBorder(graphicscontext, i, j);
        // The translation is reset to zero before the caller's clip is restored, because i1 and j1
        // are absolute values. The caller's translation is then reapplied, so the context is left
        // as it was found.
        graphicscontext.translate(-graphicscontext.getTranslateX(), -graphicscontext.getTranslateY());
        graphicscontext.setClip(i1, j1, k1, l1);
        graphicscontext.translate(k, l);
    }

    public abstract void paintContent(GraphicsContext graphicscontext, int i, int j);

    public void paintBorder(GraphicsContext graphicscontext, int i, int j) {
        if (!hasBorder) return;
        if (borderColor == COLOR_TRANSPARENT) {
            return;
        } else {
            graphicscontext.setColor(borderColor);
            graphicscontext.drawRect(0 + i, 0 + j, width - 1, height - 1);
            return;
        }
    }

    public void paintBackground(GraphicsContext graphicscontext, int i, int j) {
        if (bgColor == COLOR_TRANSPARENT) {
            return;
        } else {
            graphicscontext.setColor(bgColor);
            graphicscontext.fillRect(i, j, width, height);
            return;
        }
    }

    public boolean updateAnimation(long l) {
        updateAnimations();
        if (!animated)
            return false;
        if (animationInterval == 0)
            return false;
        if (l - lastAnimationTime > animationInterval)
            lastAnimationTime = l;
        return false;
    }

    /**
     * The first argument is the height and the second is the width, while onSizeChanged receives
     * width first. A dimension set through a "w" or "h" attribute is never changed here.
     */
    public final void setSize(int i, int j) {
        if (widthSpecified && heightSpecified)
            return;
        // This early exit compares i with height and j with width. That matches the parameter
        // order above, so the call returns only when neither dimension would change.
        if (i == height && j == width)
            return;
        boolean flag = false;
        // Only the field assignments are synchronized. The callback runs outside the lock, and
        // only if at least one dimension actually changed.
        synchronized (this) {
            if (!heightSpecified && i != height) {
                height = i;
                flag = true;
            }
            if (!widthSpecified && j != width) {
                width = j;
                flag = true;
            }
        }
        if (flag)
            onSizeChanged(j, i);
    }

    public void onStateChange(int i) {
    }

    public String toString() {
        return displayName;
    }

    public UiComponent findChild(String s) {
        return null;
    }

    public final void setProperty(String s, ScriptValue eval) {
        storeAttribute(s, eval);
    }

    public void onAttributesApplied() {
        if (layoutSuspended)
            return;
    }

    /**
     * Anchoring moves only x and y, never the size. Normal mode and any unknown mode leave the
     * position as it is.
     */
    public void layoutAgainst(UiComponent element) {
        if (element == null) return;
        int ai[];
        int ai1[];
        switch (anchorMode) {
            case MODE_NORMAL: // '\001'
                return;

            // In parent mode the reference box starts at 0,0, because the position is relative to
            // the parent itself rather than to the parent's own x and y.
            case MODE_PARENTREL: // '\002'
                ai = (new int[] {
                        x, y, width, height
                });
                ai1 = (new int[] {
                        0, 0, element.width, element.height
                });
                ai = applyAnchorOffset(ai, anchorHAlign, anchorVAlign, ai1);
                break;

            case MODE_RIGHTOFFSET: // '\003'
                ai = (new int[] {
                        x, y, width, height
                });
                ai1 = (new int[] {
                        element.x, element.y, element.width, element.height
                });
                ai = applyAnchorOffset(ai, anchorHAlign, anchorVAlign, ai1);
                break;

            case MODE_BELOWOFFSET: // '\004'
                ai = (new int[] {
                        x, y, width, height
                });
                ai1 = (new int[] {
                        element.x, element.y, element.width, element.height
                });
                // In below-offset mode only one axis is aligned. If a horizontal alignment is set,
                // the reference top becomes the sibling's bottom edge, otherwise the reference
                // left becomes the sibling's right edge, and the other alignment is forced to 0.
                if (anchorHAlign != -1) {
                    ai1[1] = element.y + element.height;
                    ai = applyAnchorOffset(ai, anchorHAlign, 0, ai1);
                } else {
                    ai1[0] = element.x + element.width;
                    ai = applyAnchorOffset(ai, 0, anchorVAlign, ai1);
                }
                break;

            default:
                return;
        }
        x = ai[0];
        y = ai[1];
    }

    /**
     * anchorOffsetX and anchorOffsetY hold the last plain x and y attribute, so a declared
     * position becomes an offset from the anchor point.
     */
    public final int[] applyAnchorOffset(int ai[], int i, int j, int ai1[]) {
        int ai2[] = computeAnchorPosition(ai, i, j, ai1);
        ai2[0] += anchorOffsetX;
        ai2[1] += anchorOffsetY;
        return ai2;
    }

    /**
     * Both arrays are {x, y, width, height}, with ai as the component and ai1 as the reference.
     * Only x and y are returned, as a new array. A component with zero width and zero height is
     * always placed at 0,0.
     */
    public static final int[] computeAnchorPosition(int ai[], int i, int j, int ai1[]) {
        int ai2[] = (new int[] {
                ai[0], ai[1]
        });
        if (ai[2] == 0 && ai[3] == 0) {
            ai2[0] = 0;
            ai2[1] = 0;
        } else {
            ai2[0] = ai1[0];
            ai2[1] = ai1[1];
            // Both alignments at 0 (left and top) keep the reference origin. Any other pair that
            // matches no case below also keeps the origin, including an unset -1.
            if (j == 0 && i == 0)
                ;
            else
            if (j == 0 && i == SIDE_CENTER)
                ai2[0] += (ai1[2] >> 1) - (ai[2] >> 1);
            else
            if (j == 0 && i == SIDE_RIGHT)
                ai2[0] += ai1[2] - ai[2];
            else
            if (j == SIDE_MIDDLE && i == SIDE_LEFT)
                ai2[1] += ai1[3] - ai[3] >> 1;
            else
            if (j == SIDE_MIDDLE && i == SIDE_CENTER) {
                ai2[0] += ai1[2] - ai[2] >> 1;
                ai2[1] += ai1[3] - ai[3] >> 1;
            } else
            if (j == SIDE_MIDDLE && i == SIDE_RIGHT) {
                ai2[0] += ai1[2] - ai[2];
                ai2[1] += ai1[3] - ai[3] >> 1;
            } else
            if (j == SIDE_BOTTOM && i == SIDE_LEFT)
                ai2[1] += ai1[3] - ai[3];
            else
            if (j == SIDE_BOTTOM && i == SIDE_CENTER) {
                ai2[0] += ai1[2] - ai[2] >> 1;
                ai2[1] += ai1[3] - ai[3];
            } else
            if (j == SIDE_BOTTOM && i == SIDE_RIGHT) {
                ai2[0] += ai1[2] - ai[2];
                ai2[1] += ai1[3] - ai[3];
            }
        }
        return ai2;
    }

    public final void storeAttribute(String s, ScriptValue eval) {
        // Names are recorded only once they are accepted, so getPropertyNames lists each known
        // attribute once, in the order it was first set.
        if (!applyAttribute(s, eval)) {
            reportUndeclaredAttribute(s);
            return;
        }
        if (!attributeNames.contains(s))
            attributeNames.addElement(s);
    }

    public final void reportUndeclaredAttribute(String s) {
        System.out.println((new StringBuffer()).append("ATTRIBUTE: ").append(s).append(" IS NOT DECLARED FOR ").append(displayName).toString());
        host.handleError(new ErrorInfo(s, getName(), 2));
    }

    public final void setXAttribute(ScriptValue eval) {
        // A string value containing "%" is read as a percentage of the parent size, with the last
        // character dropped. For example, "25%" gives 25. Any other text before the "%" makes
        // Integer.parseInt throw.
        if (eval.getType() == 2 && eval.toString().indexOf("%") > -1) {
            percentX = Integer.parseInt(eval.toString().substring(0, eval.toString().length() - 1));
            xIsPercent = true;
            if (parent != null)
                parent.addLayoutDependent(this);
        } else {
            xIsPercent = false;
            x = eval.toInt();
        }
        if (parent != null)
            parent.onChildEvent(this, (byte)3);
        // The plain value is kept as the anchor offset so that layoutAgainst can add it to the
        // anchored position. When the value is a percentage, the previous x is copied instead.
        anchorOffsetX = x;
    }

    public final void setYAttribute(ScriptValue eval) {
        if (eval.getType() == 2 && eval.toString().indexOf("%") > -1) {
            percentY = Integer.parseInt(eval.toString().substring(0, eval.toString().length() - 1));
            yIsPercent = true;
            if (parent != null)
                parent.addLayoutDependent(this);
        } else {
            yIsPercent = false;
            y = eval.toInt();
        }
        if (parent != null)
            parent.onChildEvent(this, (byte)3);
        anchorOffsetY = y;
    }

    public void setWidthAttribute(ScriptValue eval) {
        if (eval.getType() == 2 && eval.toString().indexOf("%") > -1) {
            widthPercent = Integer.parseInt(eval.toString().substring(0, eval.toString().length() - 1));
            hasFixedWidth = false;
            if (parent != null)
                parent.addLayoutDependent(this);
        } else if (eval.getType() == 2 && eval.toString().indexOf("*") > -1 && eval.toString().length() == 1) {
            widthPercent = -2;
            hasFixedWidth = false;
            if (parent != null)
                parent.addLayoutDependent(this);
        } else {
            widthPercent = -1;
            width = eval.toInt();
            // A negative absolute width is accepted but does not count as fixed.
            if (width < 0)
                hasFixedWidth = false;
            else
                hasFixedWidth = true;
        }
        // Setting this blocks later setSize changes to the width. Layout dependents are then
        // recomputed before anchored dependents are told and the parent is notified.
        widthSpecified = true;
        updateLayoutDependents();
        notifyDependents();
        if (parent != null)
            parent.onChildEvent(this, (byte)3);
    }

    public void setHeightAttribute(ScriptValue eval) {
        if (eval.getType() == 2 && eval.toString().indexOf("%") > -1) {
            heightPercent = Integer.parseInt(eval.toString().substring(0, eval.toString().length() - 1));
            hasFixedHeight = false;
            if (parent != null)
                parent.addLayoutDependent(this);
        } else if (eval.getType() == 2 && eval.toString().indexOf("*") > -1 && eval.toString().length() == 1) {
            heightPercent = -2;
            hasFixedHeight = false;
            if (parent != null)
                parent.addLayoutDependent(this);
        } else {
            heightPercent = -1;
            height = eval.toInt();
            if (height < 0)
                hasFixedHeight = false;
            else
                hasFixedHeight = true;
        }
        heightSpecified = true;
        updateLayoutDependents();
        notifyDependents();
        if (parent != null)
            parent.onChildEvent(this, (byte)3);
    }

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
        // The "specified" values give back what was declared, not the computed result. A
        // percentage comes back as text, and an anchored position comes back as its offset.
        if ("specifiedx".equals(s)) {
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
        // If no built-in name matches, the subclass hook is tried first, then a named child
        // object. Only if both fail is an undeclared-attribute error reported.
        Widget uri;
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
     * A leading "##" or "#" is dropped and the rest is read as hex, so "#FF0000" gives 0xFF0000.
     * Null, empty or unparsable input gives -1, which is the same value as COLOR_TRANSPARENT.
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
     * Matching ignores case for "true", "yes", "y" and "t", and "1" is also accepted. Any other
     * string is false, and null throws.
     */
    public static final boolean parseBoolean(String s) {
        return s.toLowerCase().equals("true") || s.toLowerCase().equals("yes") || s.toLowerCase().equals("y") || s.equals("1") || s.toLowerCase().equals("t");
    }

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
        // The first constructor argument, if present and not of type 0, replaces the generated
        // name. The second argument is applied as a set of attributes.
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
                // The expected parameters are the property name, the target value, the duration
                // and, optionally, an easing name and a completion script. If the completion
                // script cannot be turned into a listener, it is dropped and the animation still
                // runs.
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
     * Only an object value (type 8) is applied. Layout is suspended while the attributes are
     * copied and resumed once at the end, but only if it was active before, so an already
     * suspended component stays suspended.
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
                // The same ScriptValue is reused as the buffer for each property. It is
                // overwritten with the property's value and then stored under that name.
                uri.getProperty(s, target);
                storeAttribute(s, target);
            }
            if (flag)
                resumeLayout();
        }
    }

    public boolean requestFocus() {

        if (!focusable || parent == null || !canFocus())
            return false;

        UiComponent ret = this.parent;
        boolean ok = true;
        // Every ancestor must also accept focus. If any one refuses, no focus event is sent.
        while (ret != null && ok) {
            ok = ret.canFocus();
            ret = ret.parent;
        }
        if (ok) {
            parent.onChildEvent(this, UiComponent.EVENT_FOCUSED);
        }
        return ok;
    }

    private synchronized void addAnimation(Transition transition) {
        if (transition == null)
            return;
        if (animations == null)
            animations = new Vector(1);
        animations.addElement(transition);
    }

    /**
     * When a transition finishes it is removed and its completion listener is invoked. The removal
     * happens during iteration over the Vector's Enumeration, which can cause the next element to
     * be skipped until the next tick.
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

    public final boolean intersects(int i, int j, int k, int l) {
        if (x < i + k && x + width > i && y < j + l && y + height > j)
            return true;
        return false;
    }

    public static void drawTiledImage(GraphicsContext graphicscontext, ImageHolder image, int i, int j, int k, int l, AppController jmeVar) {
        if (image == jmeVar.getStorage().getDefaultResource()) {
            graphicscontext.drawImage(image, i, j);
            return;
        }
        int k1 = image.getWidth();
        int l1 = image.getHeight();
        int i1 = 0;
        // i1 is the approximate number of tiles needed. Above 25 nothing is drawn, so a tiny image
        // never floods the screen with draw calls. For example, a 100x100 area with a 10x10 image
        // would need 100 tiles and is skipped.
        if (k > 0 && l > 0)
            i1 = (k * l) / (k1 * l1);
        if (i1 > 25) {
            System.out.println("WARNING: tiled background image too small!");
            return;
        }
        for (int j1 = 0; j1 < k; j1 += k1) {
            graphicscontext.drawImage(image, i + j1, j);
            for (int i2 = 0; i2 < l; i2 += l1)
                graphicscontext.drawImage(image, i + j1, j + i2);

        }

    }

    /**
     * This uses integer division, rounding toward zero. For example, percentOf(175, 50) gives 87.
     */
    public static int percentOf(int i, int j) {
        return (i * j) / 100;
    }

    public void updateLayout() {

        // A Page is laid out against the display even without a parent. The percentage branches
        // below still read parent.widthSpecified, so they need a parent.
        if (parent == null && !(this instanceof Page))
            return;
        int i = x;
        int j = y;
        int k = width;
        int l = height;
        updateParentSize();

        // A percentage position falls back to 0 when the parent has no declared size. It also
        // becomes the anchor offset, just as a plain value would.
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
            // A "*" width fills from x to the parent's right edge, so x must be computed before
            // it, as it is here.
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
        // The parent is notified only when layout is active and the geometry actually changed.
        if (!layoutSuspended && parent != null)
            if (x != i || y != j || width != k || height != l)
                notifyParentChanged();

    }
    public void notifyParentChanged() {
        if (parent != null) {
            parent.selectChild(this);
        }
    }

    public final NodeList getDocument() {
        return parent;
    }

    public final void setDocument(NodeList document) {
        setParent((ScrollContainer) document);
    }

    /**
     * Registration depends on this component's current settings. Percentage sizing makes it a
     * layout dependent, and parent anchoring makes it an anchor dependent. Sibling anchoring is
     * not registered here.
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
        // Each appearance change goes through onSizeChanged with the current size, so the parent
        // is told to refresh.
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
        if ("bordercolor".equals(s)) {
            // Setting a border color also turns the border on.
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
        if ("anchorhalign".equals(s)) {
            if (eval.toString().equals("right"))
                anchorHAlign = SIDE_RIGHT;
            else if (eval.toString().equals("center"))
                anchorHAlign = SIDE_CENTER;
            else
                anchorHAlign = SIDE_LEFT;
            return true;
        }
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
        // Layout is resumed before the flag is written. resumeLayout clears the flag itself, and
        // then layoutSuspended is set from the value.
        if ("layout".equals(s)) {
            boolean flag;
            if ((flag = eval.toBoolean()) && layoutSuspended)
                resumeLayout();
            layoutSuspended = !flag;
            return true;
        }
        if ("nodeName".equals(s))
            return true;
        return false;
    }

    public abstract boolean applySubclassAttribute(String s, ScriptValue eval);

    /**
     * An empty string means transparent, a string starting with "#" is parsed as hex, and anything
     * else is read as an integer.
     */
    public static final  int parseColorValue(ScriptValue eval) {
        if (eval.getType() == 2 && eval.toString().length() == 0)
            return COLOR_TRANSPARENT;
        if (eval.getType() == 2 && eval.toString().startsWith("#"))
            return  parseHexColor(eval.toString());
        else
            return eval.toInt();
    }

    public Widget getParent() {
        return this;
    }

    public final String getType() {
        return displayName;
    }

    public final Enumeration getPropertyNames() {
        return attributeNames.elements();
    }

    /**
     * The cursor is stateful: each call returns the next name, and after the last name it returns
     * null and starts again on the following call.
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
     * Only a key code of 0 is forwarded. If the delegate is not found, or throws, the result is
     * false.
     */
    public final boolean delegateKey(int i, int j) {
        if (i != 0 || keyDelegate == null || keyDelegate.equals(""))
            return false;
        UiComponent delegateElement;
        try {
            delegateElement = host.getScreen().findElement(keyDelegate);
            delegateElement.requestFocus();
            if (delegateElement instanceof InteractiveElement)
                return ((InteractiveElement)delegateElement).handleKey(i, j);
        } catch (Exception exception) {
            return false;
        }
        return false;
    }

    public void resumeLayout() {
        if (layoutSuspended) {
            layoutSuspended = false;
            onAttributesApplied();
            notifyDependents();
        }
    }

    public UiComponent childAt(int i, int j) {
        return null;
    }

    public void onDetach() {
    }

    private synchronized static int allocateId() {
        return nextId++;
    }

    public synchronized static void resetIds() {
        nextId = 1;
    }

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
     * The return value is true when the element was already present, and false when it was newly
     * added.
     */
    public final boolean addDependent(UiComponent element) {
        if (dependents == null)
            dependents = new Vector();
        if (dependents.contains(element))
            return true;
        dependents.addElement(element);
        return false;
    }

    public final boolean removeDependent(UiComponent element) {
        if (dependents == null || !dependents.contains(element))
            return false;
        dependents.removeElement(element);
        return true;
    }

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

    public void updateLayoutDependents() {
        if (layoutDependents == null)
            return;
        // Each layout dependent is recomputed first, and then its own layout dependents, working
        // down the tree.
        for (int i = 0; i < layoutDependents.size(); i++) {
            UiComponent element = (UiComponent)layoutDependents.elementAt(i);
            element.updateLayout();
            element.updateLayoutDependents();
        }

    }

    public final boolean evaluateCondition(ChangeListener condition) {
        ScriptValue eval;
        // The condition counts as met when there is no condition, no host, or no result. A result
        // that is not of type 4 also counts as met. Only a type 4 result that is false fails the
        // condition.
        return condition == null || host == null || (eval = (ScriptValue)host.getPageEngine().invoke(condition, condition.getTarget())) == null || eval.getType() != 4 || eval.toBoolean();
    }

    /**
     * Only sibling-anchored components are moved. This component leaves the dependents of its
     * siblings, keeping its own, and is then registered with the new sibling.
     */
    public final void reattachTo(UiComponent element) {
        if (anchorMode == MODE_BELOWOFFSET || anchorMode == MODE_RIGHTOFFSET) {
            for (int i = 0; parent != null && i < parent.size(); i++)
                parent.childAtIndex(i).removeDependent(this);
            element.addDependent(this);
        }
    }

    public void onMessage(byte byte0, String s, Object obj) {
    }

    public void onSizeChanged(int i, int j) {
        if (parent != null)
            parent.notifyParent(this, i, j);
    }

}
