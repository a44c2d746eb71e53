package unnamed;

/**
 * Creates the default components for a controller.
 */
public final class ComponentFactory2 {
    public final Screen createScreen(AppController controller) {
        return new Screen(controller, new ScreenCanvas(controller));
    }

    public final Storage createController(AppController controller) {
        return new ScreenController(controller);
    }

    public final ObjectFactory createBuffer() {
        return new ObjectFactory();
    }

    public final HttpClient createDisplay(AppController controller) {
        return new EventHandler(controller);
    }

    public final ResourceLoader createFramework(AppController controller) {
        ResourceLoader res = null;

        // Prefers "cc" when it is present and constructs cleanly; otherwise SkmlParser is used.
        try {
            res = (ResourceLoader)Class.forName("cc").newInstance();
            res.setContext(controller);
        } catch (Exception e) {
            res = new SkmlParser(controller);
        }
        return res;
    }
}
