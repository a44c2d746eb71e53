/*
 * Displays an ImageHolder inside a UI component. It sizes itself to the image unless a fixed width
 * or height is set, and anchors the image within its bounds by align and valign. The image is set
 * by the src attribute, delivered later through a type-3 onMessage whose id equals src, or
 * assigned directly by setImage. After a src change the component relays out and tells its parent
 * through onChildEvent when its size changed, or through notifyParent otherwise.
 */
package unnamed;

/**
 * A Component wrapper for images
 */
public class ImageElement extends UiComponent implements AttributeHolder {
   
    public ImageHolder image = null;
    
    /**
     * Resource id; srcLock guards replacing the image together with the parent notification.
     */
    private String src = null;
    private Object srcLock = new Object();
    
    public byte align = 0;
    public byte valign = 0;
    
    /**
     * Draw offsets of the image within the component, recomputed by alignImage.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    
    /**
     * Create a new image component
     * @param context application context
     */
    public ImageElement(AppController context) {
        super(context);
        this.focusable = false;
    }
    
    /**
     * Paint this image in its layout rectangle
     */
    public void paintContent(GraphicsContext g, int left, int top) {
        //draw the background for this image
        if (this.bgColor != -1) {
            // A bgColor of -1 means there is no background fill.
            g.setColor(this.bgColor);
            g.fillRect(left, top, this.width, this.height);
        }
        
        //draw the image
        if (image != null) {
            g.drawImage(image, this.offsetX + left, this.offsetY + top);
        }
    }
    
    private void alignImage() {
        // Offsets are reset first, so with no image they stay 0; otherwise the image size is
        // anchored inside the component bounds.
        offsetX = 0;
        offsetY = 0;
        if (image != null) {
            int[] inner = new int[] { 0, 0, image.getWidth(), image.getHeight() };
            int[] outer = new int[] { 0, 0, width, height };
            
            int[] result = UiComponent.computeAnchorPosition(inner, this.align, this.valign, outer);
            offsetX = result[0];
            offsetY = result[1];
        }
        
        
    }
    
    /**
     * Allocate our given width and height
     */
    public synchronized void onAttributesApplied() {
        // Skipped while layoutSuspended; otherwise each dimension that is not fixed takes the
        // image's size, and the offsets are then recomputed.
        if (this.layoutSuspended) return;
    	
        if (this.image != null) {
            if (!this.hasFixedHeight) {
                this.height = image.getHeight();
            }
            if (!this.hasFixedWidth) {
                this.width = image.getWidth();
            }
            
        }
        
        this.alignImage();
    }

    public boolean applyAttribute(String name, ScriptValue value) {
        //image-specific attribute checks
        if ("src".equals(name)) {
            
            this.src = value.toString();
            
            if (src != null) {
                synchronized(srcLock) {
                    // If width and height are not both specified, layout reruns and the parent
                    // gets event 3 when the size changed; otherwise the parent only gets
                    // notifyParent with the current size.
                    image = host.getStorage().getResource(this.src, this, 1);
                
                    if (this.parent != null && (!widthSpecified || !heightSpecified)) {
                        int currWidth = this.width;
                        int currHeight = this.height;
                        
                        this.onAttributesApplied();
                        
                        if (currWidth != this.width || currHeight != this.height) {
                            this.parent.onChildEvent(this, 3);
                        }
                        else {
                            this.parent.notifyParent(this, this.width, this.height);
                        }
                    }
                    else if (this.parent != null) {
                        this.parent.notifyParent(this, this.width, this.height);
                    }
                }
            }
            
            return true;
        }
        else if ("align".equals(name)) {
            // Unrecognised values fall back to left. The new alignment takes effect at the next
            // onAttributesApplied, since no layout runs here.
            if ("center".equals(value.toString())) {
                this.align = 2;
            }
            else if ("right".equals(value.toString())) {
                this.align = 1;
            }
            else {
                this.align = 0;
            }
            
            return true;
        }
        else if ("valign".equals(name)) {
            if ("middle".equals(value.toString())) {
                this.valign = 1;
            }
            else if ("bottom".equals(value.toString())) {
                this.valign = 2;
            }
            else {
                this.valign = 0;
            }
            
            return true;
        }
        //no image-specific attributes, do default attribute check
        else {
            return super.applyAttribute(name, value);
        } 
    }

    public void onMessage(byte type, String id, Object data) {
        switch(type) {
            case 3:
                ImageHolder image = ((ImageHolder)data);
                
                // Only a holder for the current src is accepted; messages for any other id are
                // ignored.
                if (id.equals(this.src)) {
                	
                    synchronized(srcLock) {
                        
                        this.image = image;
                
                        if (this.parent != null && (!widthSpecified || !heightSpecified)) {
                            int currWidth = this.width;
                            int currHeight = this.height;
                            
                            this.onAttributesApplied();
                            
                            if (currWidth != this.width || currHeight != this.height) {
                                this.parent.onChildEvent(this, 3);
                            }
                            else {
                                this.parent.notifyParent(this, this.width, this.height);
                            }
                        }
                        else if (this.parent != null) {
                            this.parent.notifyParent(this, this.width, this.height);
                        }
                    }
                }
            break;
        }
    }

    public boolean applySubclassAttribute(String name, ScriptValue value) {
        if ("src".equals(name)) {
            value.setString(src);
            return true;
        }
        else if ("align".equals(name)) {
            
            // Maps the stored codes back to names; any other align value reads as left, and any
            // other valign value reads as top.
            switch(this.align) {
                case 2:
                    value.setString("center");
                    return true;
                case 1:
                    value.setString("right");
                    return true;
                default:
            }
            
            value.setString("left");
            return true;
        }
        else if ("valign".equals(name)) {
            switch(this.valign) {
                case 1:
                    value.setString("middle");
                    return true;
                case 2:
                    value.setString("bottom");
                    return true;
                default:
            }
            
            value.setString("top");
            return true;
        }
        else {
            // Other names are not passed on to the superclass here.
            return false;
        }
    }
    
    public String getName() {
        return "Image";
    }

    
    // set image data directly
    public final void setImage(ImageHolder image) {
        this.image = image;
        // Runs the component's layout directly; no parent is notified.
        onAttributesApplied();
    }
}
