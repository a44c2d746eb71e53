package unnamed;

import java.io.InputStream;

/**
 * Entry points that turn a parsed document into the current page and map element names to new
 * widget instances.
 */
public final class PageLoader {
    /**
     * Returns false when the parser yields no root; a non-page root throws, so callers see either
     * a shown page or an exception.
     */
    public final static boolean loadPage(final InputStream in,
            final AppController context) throws IllegalArgumentException {
        try {
            // The loading flag is cleared in the finally block, so it goes back to false on a
            // normal return, a null root and a thrown error alike.
            context.getScreen().setPaintFlag(true);
            DocumentLoader loader = context.getResourceLoader();
            NodeList root = loader.parse(in);
            if (null == root)
                return false;
            // The root is installed on the screen only after this check, so a document with a
            // non-page root never replaces the current page.
            if (!(root instanceof Page))
            {
                throw new ErrorException(new ErrorInfo("Error - root element is not SKML page", (String)null, 4));
            }
            // The page is installed before layout() runs, and layout runs before the collection
            // and the onDestroy call.
            context.getScreen().setListener((Page)root);
            ((Page)root).resumeLayout();
            System.gc();
            context.onDestroy();
        } finally {
            context.getScreen().setPaintFlag(false);
        }

        return true;
    }

    /**
     * Maps a qualified "system.skml:" element name to a new widget; any name not listed here goes
     * to ElementRegistry.createCustom.
     */
    public final static Widget createElement(final String name,
            final AppController context) {
        Widget var2 = null;
        // The constant is the receiver of equals, so a null name matches no branch and falls
        // through to the custom registry.
        if ("system.skml:page".equals(name))
            var2 = new Page(context);
        else if ("system.skml:container".equals(name))
            var2 = new ScrollContainer(context);
        else if ("system.skml:image".equals(name))
            var2 = new ImageElement(context);
        else if ("system.skml:label".equals(name))
            var2 = new TextLabel(context);
        else if ("system.skml:button".equals(name))
            var2 = new ButtonElement(context);
        else if ("system.skml:list".equals(name))
            var2 = new LayoutContainer(context);
        else if ("system.skml:ticker".equals(name))
            var2 = new TickerItem(context);
        else if ("system.skml:video".equals(name))
            var2 = new VideoWidget(context);
        else if ("system.skml:softkey".equals(name))
            var2 = new SoftkeyElement(context);
        else if ("system.skml:input".equals(name))
            var2 = context.getDialogFactory().newScreen(context);
        else if ("system.skml:line".equals(name))
            var2 = new LineShape(context);
        else if ("system.skml:rect".equals(name))
            var2 = new RoundRect(context);
        else if ("system.skml:ellipse".equals(name))
            var2 = new Ellipse(context);
        else if ("system.skml:channel".equals(name))
            var2 = new Channel(context);
        else if ("system.skml:menu".equals(name))
            var2 = context.getDialogFactory().newMenu(context);
        else if ("system.skml:menuitem".equals(name))
            var2 = context.getDialogFactory().newElement(context);
        else if ("system.skml:include".equals(name))
            var2 = new IncludeElement(context);
        else if ("system.skml:callback".equals(name))
            var2 = new CallbackElement(context);
        else if ("system.skml:carousel".equals(name))
            var2 = new ScrollLayout(context);
        else if ("system.skml:grid".equals(name))
            var2 = new FlowGridLayout(context);
        else
            var2 = ElementRegistry.createCustom(name, context);
        return var2;
    }

    /**
     * Maps bare element names to widgets. Unlike createElement, it also knows Object and
     * Collection, has no channel, include or callback, and falls back to createLegacyCustom.
     */
    public final static Widget createLegacyElement(final String name,
            final AppController context) {
        Widget var2 = null;
        if ("Page".equals(name))
            var2 = new Page(context);
        else if ("Container".equals(name))
            var2 = new ScrollContainer(context);
        else if ("Image".equals(name))
            var2 = new ImageElement(context);
        else if ("Label".equals(name))
            var2 = new TextLabel(context);
        else if ("Button".equals(name))
            var2 = new ButtonElement(context);
        else if ("List".equals(name))
            var2 = new LayoutContainer(context);
        else if ("Ticker".equals(name))
            var2 = new TickerItem(context);
        else if ("Video".equals(name))
            var2 = new VideoWidget(context);
        else if ("Softkey".equals(name))
            var2 = new SoftkeyElement(context);
        else if ("Object".equals(name))
            var2 = new PropertyObject(context);
        else if ("Input".equals(name))
            var2 = context.getDialogFactory().newScreen(context);
        else if ("Line".equals(name))
            var2 = new LineShape(context);
        else if ("Rect".equals(name))
            var2 = new RoundRect(context);
        else if ("Ellipse".equals(name))
            var2 = new Ellipse(context);
        else if ("Menu".equals(name))
            var2 = context.getDialogFactory().newMenu(context);
        else if ("MenuItem".equals(name))
            var2 = context.getDialogFactory().newElement(context);
        else if ("Collection".equals(name))
            var2 = new NodeCollection(context);
        else if ("Carousel".equals(name))
            var2 = new ScrollLayout(context);
        else if ("Grid".equals(name))
            var2 = new FlowGridLayout(context);
        else
            var2 = ElementRegistry.createLegacyCustom(name, context);
        // A null result comes from the registry fallback, because every listed name constructs a
        // widget.
        return var2;
    }
}
