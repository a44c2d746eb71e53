/*
 * Paints an ellipse display item that fills the item's bounds: an optional filled background, then
 * an optional outline on top. Attribute handling is left entirely to the superclass.
 */
package unnamed;

/**
 * &lt;Ellipse&gt; element display item.
 * 
 */
public final class Ellipse extends ColoredItem {
    public Ellipse(AppController host) {
        super(host);
    }
    
    public final void paintContent(GraphicsContext gc, int drawX, int drawY) {
        // Paint the background if there is one.
        if (bgColor != -1) {
            gc.setColor(bgColor);
            
            // Width and height are reduced by one so the arc stays inside the item's pixel bounds,
            // and 0 to 360 degrees covers the whole ellipse.
            gc.fillArc(drawX, drawY, width - 1, height - 1, 0, 360);
        }
        
        // A colour of -1 means no border, and the outline is drawn after the fill so it sits on
        // top.
        if (borderColor2 != -1) {
            gc.setColor(borderColor2);
            
            gc.drawArc(drawX, drawY, width - 1, height - 1, 0, 360);
        }
    }
    
    public final boolean applyAttribute(String name, ScriptValue value) {
        return super.applyAttribute(name, value);
    }
    
    public final boolean applySubclassAttribute(String name, ScriptValue dest) {
        return super.applySubclassAttribute(name, dest);
    }
    
    public final String getName() {
        return "Ellipse";
    }
}
