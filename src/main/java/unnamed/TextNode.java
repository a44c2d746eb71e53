/*
 * Wraps a string as a script node named "String"; toString returns the text unchanged, even when
 * it is null.
 */
package unnamed;

public final class TextNode extends PropertyObject {
	
	public String text;

	public TextNode(String text, AppController controller) {
		super(controller);
		this.text = text;
	}
	
	final public String getName() {
		return "String";
	}
	
	final public String toString() {
		return text;
	}
}
