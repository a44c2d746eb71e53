package unnamed;

/**
 * The softkey element: an invisible child of the page that runs its onclick when the softkey it
 * is bound to is pressed. Its "key" attribute is "left" (key -6) or "right" (key -7).
 */
public final class SoftkeyElement extends InteractiveElement {
	private int key = -6;

	public SoftkeyElement(AppController controller) {
		super(controller);
		focusable = false;
		visible = false;
	}

	/**
	 * Returns false for any other key, so the element never consumes a key it is not bound to.
	 */
	public boolean handleKey(int mappedKey, int rawKey) {
		return mappedKey == key && performClick();
	}

	public void paintContent(GraphicsContext g, int x, int y) {
	}

	public boolean applyAttribute(String name, ScriptValue value) {
		if ("key".equals(name)) {
			// Any value other than "right", including a misspelt one, binds the left softkey (-6).
			key = "right".equals(value.toString()) ? -7 : -6;
			return true;
		}
		return super.applyAttribute(name, value);
	}

	public boolean applySubclassAttribute(String name, ScriptValue value) {
		if ("key".equals(name)) {
			// Reads the binding back as the same word applyAttribute accepts.
			value.setString(key == -7 ? "right" : "left");
			return true;
		}
		return super.applySubclassAttribute(name, value);
	}

	public String getName() {
		return "Softkey";
	}
}
