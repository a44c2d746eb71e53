/*
 * Turns markup into widgets. loadPage parses a stream through the context's resource loader,
 * installs the root Page on the screen, lays it out and shows it. createElement and
 * createLegacyElement map element names to new widgets for two naming schemes. Names are matched
 * exactly and case-sensitively, and any unlisted name falls through to ElementRegistry.
 */
package unnamed;

import java.io.InputStream;

public final class PageLoader {
    public final static boolean loadPage(final InputStream in,
            final AppController context) throws IllegalArgumentException {
        try {
            // The paint flag stays set while parsing and layout run; the finally block clears it
            // on every exit, including the false return and thrown errors.
            context.getScreen().setPaintFlag(true);
            DocumentLoader loader = context.getResourceLoader();
            NodeList root = loader.parse(in);
            // A null parse result makes loadPage return false instead of throwing.
            if (null == root)
                return false;
            if (!(root instanceof Page))
            {
                // Any other root type aborts with an ErrorException before anything is installed
                // on the screen.
                throw new ErrorException(new ErrorInfo("Error - root element is not SKML page", (String)null, 4));
            }
            // The page is installed before layout() runs, and layout runs before the collection
            // and the showPage call.
            context.getScreen().setListener((Page)root);
            ((Page)root).resumeLayout();
            // System.gc() only asks the VM to collect garbage, here before the new page is shown.
            System.gc();
            context.showPage();
        } finally {
            context.getScreen().setPaintFlag(false);
        }

        // True means the page was parsed, laid out and shown.
        return true;
    }

    /**
     * Maps a "system.skml:" element name to a new widget; "list" gives a LayoutContainer and
     * "carousel" a ScrollLayout. Input, menu and menuitem come from the dialog factory rather than
     * a fixed class, and unknown names go to ElementRegistry.createCustom, whose result is
     * returned as is.
     */
    public final static Widget createElement(final String name,
            final AppController context) {
        Widget widget = null;
        if ("system.skml:page".equals(name))
            widget = new Page(context);
        else if ("system.skml:container".equals(name))
            widget = new ScrollContainer(context);
        else if ("system.skml:image".equals(name))
            widget = new ImageElement(context);
        else if ("system.skml:label".equals(name))
            widget = new TextLabel(context);
        else if ("system.skml:button".equals(name))
            widget = new ButtonElement(context);
        else if ("system.skml:list".equals(name))
            widget = new LayoutContainer(context);
        else if ("system.skml:ticker".equals(name))
            widget = new TickerItem(context);
        else if ("system.skml:video".equals(name))
            widget = new VideoWidget(context);
        else if ("system.skml:softkey".equals(name))
            widget = new SoftkeyElement(context);
        else if ("system.skml:input".equals(name))
            widget = context.getDialogFactory().newTextInput(context);
        else if ("system.skml:line".equals(name))
            widget = new LineShape(context);
        else if ("system.skml:rect".equals(name))
            widget = new RoundRect(context);
        else if ("system.skml:ellipse".equals(name))
            widget = new Ellipse(context);
        else if ("system.skml:channel".equals(name))
            widget = new Channel(context);
        else if ("system.skml:menu".equals(name))
            widget = context.getDialogFactory().newMenu(context);
        else if ("system.skml:menuitem".equals(name))
            widget = context.getDialogFactory().newMenuItem(context);
        else if ("system.skml:include".equals(name))
            widget = new IncludeElement(context);
        else if ("system.skml:callback".equals(name))
            widget = new CallbackElement(context);
        else if ("system.skml:carousel".equals(name))
            widget = new ScrollLayout(context);
        else if ("system.skml:grid".equals(name))
            widget = new FlowGridLayout(context);
        else
            widget = ElementRegistry.createCustom(name, context);
        return widget;
    }

    /**
     * Older bare names map to the same classes, except that this set also knows Object
     * (PropertyObject) and Collection (NodeCollection) but not channel, include or callback;
     * unknown names go to ElementRegistry.createLegacyCustom.
     */
    public final static Widget createLegacyElement(final String name,
            final AppController context) {
        Widget widget = null;
        if ("Page".equals(name))
            widget = new Page(context);
        else if ("Container".equals(name))
            widget = new ScrollContainer(context);
        else if ("Image".equals(name))
            widget = new ImageElement(context);
        else if ("Label".equals(name))
            widget = new TextLabel(context);
        else if ("Button".equals(name))
            widget = new ButtonElement(context);
        else if ("List".equals(name))
            widget = new LayoutContainer(context);
        else if ("Ticker".equals(name))
            widget = new TickerItem(context);
        else if ("Video".equals(name))
            widget = new VideoWidget(context);
        else if ("Softkey".equals(name))
            widget = new SoftkeyElement(context);
        else if ("Object".equals(name))
            widget = new PropertyObject(context);
        else if ("Input".equals(name))
            widget = context.getDialogFactory().newTextInput(context);
        else if ("Line".equals(name))
            widget = new LineShape(context);
        else if ("Rect".equals(name))
            widget = new RoundRect(context);
        else if ("Ellipse".equals(name))
            widget = new Ellipse(context);
        else if ("Menu".equals(name))
            widget = context.getDialogFactory().newMenu(context);
        else if ("MenuItem".equals(name))
            widget = context.getDialogFactory().newMenuItem(context);
        else if ("Collection".equals(name))
            widget = new NodeCollection(context);
        else if ("Carousel".equals(name))
            widget = new ScrollLayout(context);
        else if ("Grid".equals(name))
            widget = new FlowGridLayout(context);
        else
            widget = ElementRegistry.createLegacyCustom(name, context);
        return widget;
    }
}
