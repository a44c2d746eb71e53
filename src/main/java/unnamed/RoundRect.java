/*
 * Paints a rectangle display item, with rounded corners when cornersize is positive: an optional
 * filled background, then an optional border. Each is skipped when its colour is -1. The class
 * handles cornersize itself and passes every other attribute to the superclass.
 */
package unnamed;

/**
 * &lt;RoundRect&gt; element display item.
 * 
 */
public final class RoundRect extends ColoredItem {
    public RoundRect(AppController host) {
        super(host);
    }
    
    public final void paintContent(GraphicsContext gc, int drawX, int drawY) {
        // Paint the background if there is one.
        if (bgColor != -1) {
            gc.setColor(bgColor);
            
            if (cornerSize > 0) {
                // Draw the actual box.
                gc.fillRoundRect(drawX, drawY, width - 1, height - 1,
                        cornerSize, cornerSize);
            } else {
                // The square fill uses the full width and height, while the outline below uses one
                // less, because drawRect covers one extra pixel on the right and bottom.
                gc.fillRect(drawX, drawY, width, height);
            }
        }
        
        if (borderColor2 != -1) {
            gc.setColor(borderColor2);
            
            if (cornerSize > 0) {
                gc.drawRoundRect(drawX, drawY, width - 1, height - 1, cornerSize, cornerSize);
            } else {
                gc.drawRect(drawX, drawY, width - 1, height - 1);
            }
        }
    }
    
    public final boolean applyAttribute(String name, ScriptValue value) {
        if ("cornersize".equals(name)) {
            // The corner size is stored doubled, as the arc size.
            cornerSize = value.toInt() << 1;
            
            // After a corner change, the parent is told the item's current size so it can react.
            if (parent != null) {
                parent.notifyParent(this, width, height);
            }
        } else {
            return super.applyAttribute(name, value);
        }
        
        return true;
    }
    
    public final boolean applySubclassAttribute(String name, ScriptValue dest) {
        if ("cornersize".equals(name)) {
            // Halving undoes the doubling done on write, so a cornersize of 5, stored as an arc of
            // 10, reads back as 5.
            dest.setInt(cornerSize >> 1);
            
            return true;
        }
        
        return super.applySubclassAttribute(name, dest);
    }
    
    public final String getName() {
        return "Rect";
    }
    
    // Attributes.
    
    /** The size of the corners. */
    public int cornerSize = 0;
}
