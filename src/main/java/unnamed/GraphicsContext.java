/*
 * Wraps a MIDP Graphics object for the UI components and translates this code's image holders,
 * font wrappers and anchor codes to the Graphics API. When no Graphics was supplied, every call
 * does nothing or returns zero or null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsContext {
    
    /**
     * May be null; each method checks it before use.
     */
    private Graphics g = null;
    
    public GraphicsContext(Graphics g) {
        this.g = g;
    }
    
    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        if (g != null) g.drawArc(x, y, width, height, startAngle, arcAngle);
    }
    
    public final void drawImage(ImageHolder img, int x, int y) {
        if (g != null) {
            // Holders without a loaded Image are skipped, so an icon that is still loading paints
            // nothing.
            Image m = img.image;
            if (m != null)
                g.drawImage(m, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    /**
     * Copies a strip of the source that starts at x_src and always at source y 0, with no
     * transform, anchored at its top-left corner on the destination.
     */
    public final void drawImageRegion(ImageHolder src, int dest_x, int dest_y, int x_src, int width, int height) {
        if (g != null) {
            Image m = src.image;
            if (m != null)
                g.drawRegion(m, x_src, 0, width, height, 0, dest_x, dest_y, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    public final void drawLine(int x1, int y1, int x2, int y2) {
        if (g != null) g.drawLine(x1, y1, x2, y2);
    }
    
    /**
     * The third and fourth arguments are passed to Graphics.drawRect as width and height.
     */
    public final void drawRect(int x, int y, int arcWidth, int arcHeight) {
        if (g != null) g.drawRect(x, y, arcWidth, arcHeight);
    }
    
    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (g != null) g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
    
    public final void drawText(String data, int x, int y, int anchor) {
        if (g != null) {
            // Anchor 2 centres the text horizontally on x, anchor 3 right-aligns it at x, and any
            // other value left-aligns it; the top edge is always at y.
            int masked = Graphics.LEFT | Graphics.TOP;
            if (anchor == 2) 
                masked = Graphics.HCENTER | Graphics.TOP;
            else if (anchor == 3)
                masked = Graphics.RIGHT | Graphics.TOP;
                
            g.drawString(data, x, y, masked);
        }
    }
    
    public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        if (g != null) g.fillArc(x, y, width, height, startAngle, arcAngle);
    }
    
    public final void fillRect(int x, int y, int width, int height) {
        if (g != null) g.fillRect(x, y, width, height);
    }
    
    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (g != null) g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
    
    public final int getClipHeight() {
        if (g != null) return g.getClipHeight();
        return 0;
    }
    
    public final int getClipWidth() {
        if (g != null) return g.getClipWidth();
        return 0;
    }
    
    public final int getClipX() {
        if (g != null) return g.getClipX();
        return 0;
    }
    
    public final int getClipY() {
        if (g != null) return g.getClipY();
        return 0;
    }
    
    public final int getColor() {
        if (g != null) return g.getColor();
        return 0;
    }
    
    public final FontWrapper getFont() {
        // A new wrapper is created on each call.
        if (g != null) return new FontWrapper(g.getFont());
        return null;
    }
    
    public final int getTranslateX() {
        if (g != null) return g.getTranslateX();
        return 0;
    }
    
    public final int getTranslateY() {
        if (g != null) return g.getTranslateY();
        return 0;
    }
    
    public final void setClip(int x, int y, int width, int height) {
        if (g != null) g.setClip(x, y, width, height);
    }
    
    public final void setColor(int color) {
        if (g != null) g.setColor(color);
    }
    
    public final void setFont(FontWrapper font) {
        if (g != null) g.setFont(((FontWrapper)font).font);
    }
    
    /**
     * Graphics translation accumulates, so callers undo it with the negated offsets.
     */
    public final void translate(int x, int y) {
        if (g != null) g.translate(x, y);
    }
}
