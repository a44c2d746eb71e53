/*
 * Lays out and draws a focusable button made of an optional ImageElement icon and a TextLabel
 * caption, switching to a selected icon, font and label colour while focused. Attribute setters
 * and image-load messages store state, and most of them rerun onAttributesApplied. That method
 * picks the icon and font for the current focus, sizes the children, fits the button's own width
 * and height, and then positions the children with placeContent. Icon images come from storage
 * either at once or later through onMessage, and changes are reported to the parent through
 * onChildEvent or notifyParent. Layout is skipped while layoutSuspended is set and is redone in
 * resumeLayout.
 */
package unnamed;

/**
 * An interactive button component. This button can have
 * an image label, a text label, and a checkbox.
 *
 */
public final class ButtonElement extends InteractiveElement {
    
    /**
     * Child that draws the current icon; updateIcon creates it lazily and sets it back to null
     * when no icon applies to the current focus state.
     */
    public ImageElement image = null;
    /**
     * Caption child; its x and y are relative to the button's top-left corner and are set by
     * placeContent.
     */
    public TextLabel label = null;
    
    /**
     * Holder for the unfocused icon, loaded from iconSrc; iconLock guards its assignment together
     * with the parent notification.
     */
    private ImageHolder icon = null;
    private String iconSrc = null;
    private Object iconLock = new Object();
    
    /**
     * Icon shown while focused; when it is null, currentIcon falls back to icon.
     */
    private ImageHolder selectedIcon = null;
    private String selectedIconSrc = null;
    private Object selectedIconLock = new Object();
    
    /**
     * Font names; a null or empty name means the label keeps its own font and only its colour is
     * changed.
     */
    private String selectedFont = null;
    private String font = null;
    
    /**
     * Paddings are applied on both sides, so each adds twice its value to the sizes computed in
     * fitWidth, updateHeight and placeContent.
     */
    private int iconPadding = 0;
    private int labelPadding = 0;
    
    /**
     * Stored and reported back only; nothing in this class draws or toggles it.
     */
    private boolean checked = false;
    
    /**
     * Horizontal alignment is 0 left, 1 right, 2 center (icon stacked above label); vertical
     * alignment is 0 top, 1 middle, 2 bottom.
     */
    private byte align = 0;
    private byte valign = 0;
    
    /**
     * Create a new button component
     * @param context application context
     */
    public ButtonElement(AppController context) {
        super(context);
        
        this.label = new TextLabel(context);
        // Buttons take focus, and focus drives the switch to the selected icon and font in
        // onFocusChanged.
        this.focusable = true;
    }
    
    /**
     * Paint this component's content - image and text
     */
    public final void paintContent(GraphicsContext g, int left, int top) {
        //draw background image, if any
        this.paintBackground(g, left, top);
        
        //paint label and icon
        boolean transI = false;
        
        // Each child is drawn with the graphics translated by its own offset, and the translation
        // is undone afterwards because it accumulates and would otherwise also shift the label by
        // the image offset. A translation is only applied when an offset is positive.
        if (image != null) {
            //draw image
            transI = ((image.x > 0) || (image.y > 0));
            //update translation
            if (transI) {
                g.translate(image.x, image.y);
            }
            
            image.paintContent(g, left, top) ;
            
            if (transI) {
                g.translate(-image.x, -image.y);
            }
        }
        
        // Same translate, draw and untranslate steps as for the image, using the label's own
        // offsets.
        if (label != null) {
            //draw label
            transI = ((label.x > 0) || (label.y > 0));
            //update translation
            if (transI) {
                g.translate(label.x, label.y);
            }
            
            label.paintContent(g, left, top);
            
            if (transI) {
                g.translate(-label.x, -label.y);
            }
        }
    }
    

    
    /**
     * @see unnamed.InteractiveElement#onFocusChanged()
     */
    public final void onFocusChanged() {
        //possibly switch between selected image/text and unselected image/text
        int ow = this.width;
        // The old size is recorded so the parent can be told whether the relayout changed the
        // button's size.
        int oh = this.height;
        
        // Reruns layout; the current focus now selects the selected or normal icon, font and
        // colour.
        this.onAttributesApplied();
        
        if (this.parent != null) {
            // A size change is reported as event 3 with a null child; an unchanged size only calls
            // notifyParent with the current dimensions.
            if (ow != width || oh != height) {
                this.parent.onChildEvent(null, 3);
            }
            else {
                parent.notifyParent(this, width, height);
            }
        }
    }
    
    private void updateIcon() {
        

        // Chooses the icon for the current focus state; with no icon available the image child is
        // dropped, so layout and painting skip it.
        ImageHolder img = currentIcon();
        if (img == null) {
            image = null;
            return;
        }

        if (img != null && image == null) {
            // A new image child inherits the suspension flag, so it does not lay itself out while
            // the button is suspended.
            image = new ImageElement(host);
            image.layoutSuspended = this.layoutSuspended;
        }
        // setImage is only called when the holder object differs, since it reruns the image's own
        // layout.
        if (img != null && img != image.image) {
            image.setImage(img);
        }
        
        
    }
    
    /**
     * @see unnamed.StateListener#onMessage(byte, java.lang.String, Object)
     */
    public final void onMessage(byte type, String id, Object data) {
        ImageHolder i;
        
        // Type 3 carries an image holder for a resource id. A match on iconSrc or selectedIconSrc
        // stores the holder and tells the parent; the holder reaches the image child through
        // updateIcon on the next onAttributesApplied.
        switch(type) {
            case 3:
                i = (ImageHolder)data;
                
                if (id.equals(iconSrc)) {
                    synchronized(iconLock) {
                        icon = (i);
                    
                        //swap out the image with the new one
                        if (this.parent != null) {        
                            this.parent.onChildEvent(this, 3);
                        }
                    }
                
                    break;
                }
                if (id.equals(selectedIconSrc)) {
                    synchronized(selectedIconLock) {
                        selectedIcon = (i);
                    
                        //swap out the image with the new one
                        if (this.parent != null) {        
                            this.parent.onChildEvent(this, 3);
                        }
                    }
                    
                    break;
                }
                
            
            // Reached by messages of other types and, through fall-through, by type-3 messages
            // whose id matches neither icon source.
            default:
                super.onMessage(type, id, data);
        }
    }

    /**
     * @see unnamed.InteractiveElement#onAttributesApplied()
     */
    public final synchronized void onAttributesApplied() {
        // While suspended nothing is computed; resumeLayout clears the flag and calls this again.
        if (layoutSuspended) return;
    	
        // Order matters: icon and font are chosen first, then the label width limit is set and the
        // children lay themselves out, and only then are the button size and the child positions
        // derived from the children's sizes.
        this.updateIcon();
        this.updateLabelFont();
        
        //update label's fixed width (account for image with align=left,right)
        if (this.hasFixedWidth && this.label != null && this.label.wrap) {
            // Example: width 100, labelPadding 4, iconPadding 2 and a 20-wide image with left or
            // right alignment give 100 - 20 - 8 - 4 = 68. With center alignment the icon sits
            // above the label, so the limit stays 100 - 8 = 92.
            int maxWidth = this.width - this.labelPadding*2;
            
            if (this.image != null) {
                if (this.align == 0 || this.align == 1) {
                    maxWidth = this.width - this.image.width - this.labelPadding*2 - this.iconPadding*2;
                }
            }
            
            label.hasFixedWidth = true;
            
            // Only a real width change marks the label for relayout.
            if (label.width != maxWidth) {
                label.needsLayout = true;
            }
            label.width = maxWidth;
        }
        
        //allocate available space for button image/label,
        //taking into account alignment options and padding
        if (label != null) {
            label.onAttributesApplied();
        }
        if (image != null) {
            image.onAttributesApplied();
        }
        //get new bg images, adjust width if dynamic borders
        fitWidth();
        //resize, might need it
        updateHeight();
        //get new positions
        placeContent();        
    }

    /**
     * @see unnamed.InteractiveElement#applyAttribute(java.lang.String, unnamed.ScriptValue)
     */
    public final boolean applyAttribute(String name, ScriptValue value) {
        //button-specific attributes
        if ("icon".equals(name)) {
            // The holder returned by getResource is stored at once, and onMessage also accepts a
            // later type-3 message whose id equals iconSrc. No layout runs here; the parent is
            // only notified with event 3.
            iconSrc = value.toString();
            if (iconSrc != null) {
                synchronized(iconLock) {
                    icon = host.getStorage().getResource(iconSrc, this, 1);
                
                    //swap out the image with the new one
                    if (this.parent != null) {        
                        this.parent.onChildEvent(this, 3);
                    }
                }
            }
            
            return true;
        }
        else if ("selectedicon".equals(name)) {
            // Handled the same way as icon, for the focused icon.
            selectedIconSrc = value.toString();
            if (selectedIconSrc != null) {
                synchronized(selectedIconLock) {
                    selectedIcon = host.getStorage().getResource(selectedIconSrc, this, 1);
                
                    //swap out the image with the new one
                    if (this.parent != null) {        
                        this.parent.onChildEvent(this, 3);
                    }
                }
            }   
            
            return true;
        }
        else if ("labelpadding".equals(name)) {
            // Padding changes rerun layout immediately because they change both size and
            // positions.
            labelPadding = value.toInt();
            onAttributesApplied();
            
            return true;
        }
        else if ("iconpadding".equals(name)) {
            iconPadding = value.toInt();
            onAttributesApplied();
            
            return true;
        }
        else if ("checked".equals(name)) {
            // Stored only; there is no relayout or parent notification.
            checked = value.toBoolean();
            
            return true;
        }
        //background image selected, or background color
        else if ("selectedbordercolor".equals(name)) {
            // The parsed colour is kept in bgImageId, which applySubclassAttribute returns for the
            // same name.
            this.hasBorder = true;
            this.bgImageId = UiComponent.parseColorValue(value);
            
            return true;
        }
        else if ("align".equals(name)) {
            //set icon/label horizontal alignment            
            if ("center".equals(value.toString())) {
                // Any value other than center or right falls back to left (0); valign likewise
                // falls back to top.
                align = 2;
            }
            else if ("right".equals(value.toString())) {
                align = 1;
            }
            else {
                align = 0;
            }
            
            onAttributesApplied();
            
            return true;
        }
        else if ("valign".equals(name)) {
            //set icon/label vertical alignment            
            if ("middle".equals(value.toString())) {
                valign = 1;
            }
            else if ("bottom".equals(value.toString())) {
                valign = 2;
            }
            else {
                valign = 0;
            }
            
            onAttributesApplied();
            
            return true;
        }
        //a specific text font, if any
        else if ("selectedfont".equals(name)) {
            selectedFont = value.toString();
            onAttributesApplied();
            
            return true;
        }
        else if ("font".equals(name)) {
            font = value.toString();
            onAttributesApplied();
            
            return true;
        }
        //no button attributes, do default attribute check
        else if (super.applyAttribute(name, value)) {
            return true;
        }
        //check if label has this attribute
        else if (label != null && label.applyAttribute(name, value)) {
            // An attribute the label accepts may change its size, so the parent gets event 3.
            if (parent != null) {
                parent.onChildEvent(this, 3);
            }
            return true;
        }
        else {
            //couldn't be processed
            return false;
        }
    }

    /**
     * @see unnamed.InteractiveElement#applySubclassAttribute(java.lang.String, unnamed.ScriptValue)
     */
    public final boolean applySubclassAttribute(String name, ScriptValue value) {
        // Reads values back in the same lookup order as applyAttribute: button fields first, then
        // the superclass, then the label.
        if ("icon".equals(name)) {
            value.setString(iconSrc);
            return true;
        }
        else if ("selectedicon".equals(name)) {
            value.setString(selectedIconSrc);
            return true;
        }
        else if ("checked".equals(name)) {
            value.setBoolean(checked);
            return true;
        }
        else if ("selectedbordercolor".equals(name)) {
            // Returns the colour stored by the selectedbordercolor setter.
            value.setInt(this.bgImageId);
            
            return true;
        }
        else if ("selectedfont".equals(name)) {
            value.setString(selectedFont);
            return true;
        }
        else if ("font".equals(name)) {
            value.setString(font);
            return true;
        }
        else if ("labelpadding".equals(name)) {
            value.setInt(labelPadding);
            
            return true;
        }
        else if ("iconpadding".equals(name)) {
            value.setInt(iconPadding);
            
            return true;
        }
        else if (super.applySubclassAttribute(name, value)) {
            return true;
        }
        else {
            return label.applySubclassAttribute(name, value);
        }
    }
    
    private void updateLabelFont() {
        // Recreates the label if it was cleared, inheriting the suspension flag.
        if (label == null) {
            label = new TextLabel(host);
            label.layoutSuspended = this.layoutSuspended;
        }
        
        // When focused, selectedFont wins, then font; with neither, the label's existing font is
        // loaded if absent and recoloured with selectedLabelColor. When unfocused, font or else
        // textColor is used in the same way.
        if (this.focused) {
            if ((selectedFont != null) && (selectedFont.length() > 0)) {
                label.setFontName(selectedFont);
            }
            else if ((font != null) && (font.length() > 0)) {
                label.setFontName(font);
            }
            else {
                //check if label's text is valid
                if (label.textFont == null) {
                    label.reloadFont();
                }
                
                //if not, set its color to the label's color
                label.textFont.color = selectedLabelColor;
                // needsFont is cleared after the colour is set on the existing font.
                label.needsFont = false;
            }
        }
        else {
            if ((font != null) && (font.length() > 0)) {
                label.setFontName(font);
            }
            else {
                //check if label's text is valid
                if (label.textFont == null) {
                    label.reloadFont();
                }
                
                //if not, set its color to the label's color
                label.textFont.color = textColor;
                label.needsFont = false;
            }
        }
    }
    
    private void placeContent() {
        // Computes child positions relative to the button origin; each rectangle is the child's
        // size plus padding on both sides.
        if (image == null && label == null) return;
        
        int[] iPos = new int[] { 0, 0 };
        int[] lPos = new int[] { 0, 0 };
        
        // Example: a 20x20 image with iconPadding 2 gives a 24x24 rectangle.
        int[] iRect = new int[] { 0, 0, 2*iconPadding, 2*iconPadding };
        if (image != null) {
            iRect[2] += image.width;
            iRect[3] += image.height;
        }
        
        int[] lRect = new int[] { 0, 0, 2*labelPadding, 2*labelPadding };
        if (label != null) {
            // The label rectangle uses the content width rather than label.width.
            lRect[2] += label.getContentWidth();
            lRect[3] += label.height;
        }
        
        //get label position as absolute from button (0,0)
        int[] inner = new int[] { 0, 0, this.width, this.height };
        
        // Left: the image is anchored first, then inner's x is advanced by the image rectangle
        // width (24 in the example), so the label is anchored after it.
        if (this.align == 0) {
            if (image != null) {
                iPos = UiComponent.computeAnchorPosition(iRect, this.align, this.valign, inner);
                inner[0] += iRect[2];
            }
            
            if (label != null) {
                lPos = UiComponent.computeAnchorPosition(lRect, this.align, this.valign, inner);
            }
        }
        else if (this.align == 2) {
            //center the image and label
            
            int[] ir1 = new int[] { iRect[0], iRect[1], iRect[2], iRect[3] };
            
            //add label's height to image
            String autoSize = label.getCaption();
            if (image != null) {
                
                //only add label height to image if label is not empty
                if (autoSize != null && autoSize.length() > 0) {
                    // A non-empty caption adds the label height to the image block, so image and
                    // label are centred vertically as one unit.
                    ir1[3] += lRect[3];
                }
                
                iPos = UiComponent.computeAnchorPosition(ir1, this.align, this.valign, inner);
            }
            
            if (label != null) {
                lPos = UiComponent.computeAnchorPosition(lRect, this.align, this.valign, inner);
                
                if (image != null) {
                    // The label is placed directly under the image rectangle; an image at y 10
                    // with a 24-high rectangle puts the label at y 34 before padding.
                    lPos[1] = iPos[1] + iRect[3];
                }
            }
            
        }
        else if (this.align == 1) {
            if (image != null) {
                iPos = UiComponent.computeAnchorPosition(iRect, this.align, this.valign, inner);
                // Right: the image is anchored first and inner's width shrinks by its rectangle
                // width, so the label is anchored in the remaining space.
                inner[2] -= iRect[2];
            }
            
            if (label != null) {
                lPos = UiComponent.computeAnchorPosition(lRect, this.align, this.valign, inner);
            }
        }

        
        // Padding is added after anchoring so content sits inside its padded rectangle; an image
        // anchored at 0 with iconPadding 2 ends up at 2.
        iPos[0] += this.iconPadding;
        iPos[1] += this.iconPadding;
        lPos[0] += this.labelPadding;
        lPos[1] += this.labelPadding;

        if (label != null) {
            label.x = lPos[0];
            label.y = lPos[1];
        }
        if (image != null) {
            image.x = iPos[0];
            image.y = iPos[1];
        }
    }
    
    private ImageHolder currentBackground() {
        ImageHolder img = null;
        
        // Focused buttons prefer selectedBgImage and fall back to bgImage; unfocused ones use
        // bgImage, which may be null.
        if (focused) {
            if (selectedBgImage != null) {
                img = selectedBgImage;
            }
            else {
                img = bgImage;
            }
        }
        else {
            if (bgImage != null) {
                img = bgImage;
            }
        }
        
        return img;
    }
    
    private ImageHolder currentIcon() {
        ImageHolder img = null;
        
        // Same fallback rule as currentBackground, applied to icons.
        if (focused) {
            if (selectedIcon != null) {
    	    img = selectedIcon;
            }
            else {
    	    img = icon;
            }
        }
        else {
            if (icon != null) {
    	    img = icon;
            }
        }
        
        return img;
    }
    
    private boolean fitWidth() {
        boolean changed = false;
        // A fixed width is left alone.
        if (hasFixedWidth) {
            return changed;
        }
        
        int newWidth = this.width;
        // Width is reset to 0 and rebuilt; the previous value is kept only to report whether it
        // changed.
        this.width = 0;
        
        ImageHolder bi = null;
        
        // A background image sets the width outright.
        if ((bi = currentBackground()) != null) {
            
            if (this.width < bi.getWidth()) {
                this.width = bi.getWidth();
            }
        }
        else {
            
            //get border-less implied width
            if (this.label != null) {
                // Without a background, label width 50 and labelPadding 4 give 58. A 20-wide image
                // with iconPadding 2 adds 24 for left or right alignment (82), while center
                // alignment takes the larger of 58 and 24 (58).
                this.width = label.width + (this.labelPadding << 1);
            }
            
            if (this.image != null) {
                if (this.align == 2) {
                    if (this.image.width + (this.iconPadding << 1) > this.width) {
                        this.width = this.image.width + (this.iconPadding << 1);
                    }
                }
                else {
                    this.width += this.image.width + (this.iconPadding << 1);
                }
            }
        
        }
        
        if (newWidth != this.width) {
            changed = true;
        }
        
        return changed;
    }
    
    private boolean updateHeight() {
        boolean changed = false;
        
        if (this.hasFixedHeight) {
            return changed;
        }
                
        int newHeight = this.height;
        // Height is rebuilt from 0 in the same way as the width, with a background image again
        // taking precedence.
        this.height = 0;
        
        ImageHolder bi = null;
        
        if ((bi = currentBackground()) != null) {
                        
            if (this.height < bi.getHeight()) {
                this.height = bi.getHeight();
            }
        }
        else {            
            //get border-less implied height
            if (this.label != null) {
                // Example: label height 16 and labelPadding 4 give 24. Center alignment stacks a
                // 20-high image with iconPadding 2 for a total of 48. Side alignment keeps 24
                // unless the bare image height exceeds it; a 30-high image gives 34.
                this.height = label.height + (this.labelPadding << 1);
            }
            if (this.image != null) {
                //add all heights if image is centered between label
                if (this.align == 2) {
                    this.height += this.image.height + (this.iconPadding << 1);
                }
                
                //take taller of image vs text label if image is horizontally aligned
                else {
                    if (this.image.height > height) {
                        this.height = this.image.height + (this.iconPadding << 1);
                    }
                }
            }
        }        
        
        if (newHeight != this.height) {
            changed = true;
        }
        
        return changed;
    }

    /**
     * @see unnamed.InteractiveElement#getName()
     */
    public final String getName() {
        return "Button";
    }

    
    public final void resumeLayout() {
        // Children resume first so their sizes are current. The flag must be cleared before
        // onAttributesApplied, which returns early while suspended, and dependents are notified
        // after the new layout.
        if (this.layoutSuspended) {
            if (image != null) {
                image.resumeLayout();
            }
            if (label != null) {
                label.resumeLayout();
            }
    	    this.layoutSuspended = false;
    	    this.onAttributesApplied();
            this.notifyDependents();
        }
    }
    
    public final void notifyParentChanged() {
    	// The label is told before the superclass handles the change.
    	label.notifyParentChanged();
    	super.notifyParentChanged();
    }
    
}
