/*
 * Builds the platform objects an app controller needs: a repainter around a new screen canvas,
 * record-store storage, an object factory, an HTTP adapter and a document loader. Each call makes
 * new objects. The loader is picked at runtime by loading a parser class by name.
 */
package unnamed;

public final class ComponentFactory2 {
    public final Repainter createScreen(AppController controller) {
        return new Repainter(controller, new ScreenCanvas(controller));
    }

    public final ResourceStore createStorage(AppController controller) {
        return new ScreenController(controller);
    }

    public final ObjectFactory createDialogFactory() {
        return new ObjectFactory();
    }

    public final Adapter createHttpClient(AppController controller) {
        return new EventHandler(controller);
    }

    public final DocumentLoader createDocumentLoader(AppController controller) {
        DocumentLoader loader = null;

        // Prefers XmlParser when it is present and constructs cleanly; otherwise SkmlParser is used.
        try {
            loader = (DocumentLoader)Class.forName("unnamed.XmlParser").newInstance();
            // If setContext throws, this parser instance is dropped and SkmlParser is used
            // instead.
            loader.setContext(controller);
        } catch (Exception e) {
            loader = new SkmlParser(controller);
        }
        return loader;
    }
}
