/*
 * Draws an image element that can switch between its normal image and a second image set by the
 * selectedsrc attribute, using whichever one showSelected picks. applyAttribute asks host storage
 * for the second image, and onMessage replaces it when a load message for the same source arrives.
 * Both of these, like setShowSelected, rerun onAttributesApplied. That method sizes the element to
 * the chosen image in each dimension that is not fixed, then recomputes the drawing offset through
 * alignImage. When the size really changes, the parent is told through onChildEvent.
 */
package unnamed;

public final class CarouselImage extends ImageElement {

    private ImageHolder selectedImage = null;
    private String selectedSrc = null;
    private Object lock = new Object();
    private boolean showSelected = false;

    public CarouselImage(AppController controller) {
        super(controller);
    }

    public final void paintContent(GraphicsContext gfx, int x, int y) {
        // A bgColor of -1 means no background fill. The image is drawn at the offsets that
        // alignImage last computed, added to the paint origin.
        if (bgColor != -1) {
            gfx.setColor(bgColor);
            gfx.fillRect(x, y, width, height);
        }
        ImageHolder current;
        if ((current = showSelected ? selectedImage : image) != null) {
            gfx.drawImage(current, offsetX + x, offsetY + y);
        }
    }

    private void alignImage() {
        // Offsets go back to zero first, so with no image the element keeps a zero offset instead
        // of the previous image's offset.
        offsetX = 0;
        offsetY = 0;
        ImageHolder current;
        if ((current = showSelected ? selectedImage : image) != null) {
            int[] srcRect = {0, 0, current.getWidth(), current.getHeight()};
            int[] dstRect = {0, 0, width, height};
            // The image rectangle is anchored inside the element rectangle by align and valign,
            // and only the x and y of the result become the offsets.
            int[] anchored = UiComponent.computeAnchorPosition(srcRect, align,
                    valign, dstRect);
            offsetX = anchored[0];
            offsetY = anchored[1];
        }
    }

    public final synchronized void onAttributesApplied() {
        if (layoutSuspended) {
            return;
        }
        ImageHolder current;
        if ((current = showSelected ? selectedImage : image) != null) {
            // Only a dimension that is not fixed follows the image, so a fixed-width element keeps
            // its width while its height tracks the image.
            if (!hasFixedHeight) {
                height = current.getHeight();
            }
            if (!hasFixedWidth) {
                width = current.getWidth();
            }
        }
        alignImage();
    }

    public final boolean applyAttribute(String name, ScriptValue value) {
        if ("selectedsrc".equals(name)) {
            selectedSrc = value.toString();
            if (selectedSrc != null) {
                // The lock serialises this update with the same one in onMessage, since both
                // replace selectedImage and may resize the element.
                synchronized (lock) {
                    selectedImage = host.getStorage().getResource(selectedSrc, this, 1);
                    // Resizing only matters when the element is attached to a parent and at least
                    // one dimension was not specified. The old size is kept so the parent is
                    // notified only on an actual change.
                    if (parent != null && (!widthSpecified || !heightSpecified)) {
                        int oldWidth = width;
                        int oldHeight = height;
                        onAttributesApplied();
                        if (oldWidth != width || oldHeight != height) {
                            parent.onChildEvent(this, 3);
                        }
                    }
                }
            }
            return true;
        }
        return super.applyAttribute(name, value);
    }

    public final void onMessage(byte msgType, String source, Object data) {
        switch (msgType) {
            case 3:
                ImageHolder loaded = (ImageHolder) data;
                // Only a load whose source matches the current selectedsrc replaces the second
                // image. Other messages fall through and change nothing.
                if (source.equals(selectedSrc)) {
                    synchronized (lock) {
                        selectedImage = loaded;
                        if (parent != null && (!widthSpecified || !heightSpecified)) {
                            int oldWidth = width;
                            int oldHeight = height;
                            onAttributesApplied();
                            if (oldWidth != width || oldHeight != height) {
                                parent.onChildEvent(this, 3);
                            }
                        }
                    }
                    return;
                }
                break;
        }
    }

    /**
     * Reads selectedsrc back into the passed value. Any other name returns false, leaving the
     * value untouched.
     */
    public final boolean applySubclassAttribute(String name, ScriptValue value) {
        if ("selectedsrc".equals(name)) {
            value.setString(selectedSrc);
            return true;
        }
        return false;
    }

    public final String getName() {
        return "NFCarouselImage";
    }

    public final void setShowSelected(boolean selected) {
        // A call with the current flag does nothing. Otherwise the element resizes to the newly
        // shown image, and onChildEvent goes to the parent only on a size change while
        // notifyParent goes on every switch.
        if (showSelected != selected) {
            showSelected = selected;
            int oldWidth = width;
            int oldHeight = height;
            onAttributesApplied();
            if (parent != null) {
                if (oldWidth != width || oldHeight != height) {
                    parent.onChildEvent(this, 3);
                }
                parent.notifyParent(this, width, height);
            }
        }
    }
}
