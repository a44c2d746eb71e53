package unnamed;

/**
 * Creates the default components for a controller.
 */
public final class ComponentFactory2 {
    public final Repainter createScreen(AppController controller) {
        return new Repainter(controller, new ScreenCanvas(controller));
    }

    public final ResourceStore createController(AppController controller) {
        return new ScreenController(controller);
    }

    public final ObjectFactory createBuffer() {
        return new ObjectFactory();
    }

    public final Adapter createDisplay(AppController controller) {
        return new EventHandler(controller);
    }

    public final DocumentLoader createFramework(AppController controller) {
        DocumentLoader res = null;

        // Prefers XmlParser when it is present and constructs cleanly; otherwise SkmlParser is used.
        try {
            res = (DocumentLoader)Class.forName("unnamed.XmlParser").newInstance();
            res.setContext(controller);
        } catch (Exception e) {
            res = new SkmlParser(controller);
        }
        return res;
    }
}
