/*
 * Holds the settings of a callback declaration as script-readable properties. setProperty stores
 * name, title, text and type as the text of the given value, and turns oncomplete and onerror into
 * actions through the AppController passed to the constructor. getProperty reads those values
 * back. The element has no node, document, type, id or index, so those methods return null or -1,
 * and getName always reports "Callback". It is never executed on its own: execute always throws.
 */
package unnamed;

import java.util.Enumeration;

public final class CallbackElement implements Widget {
	private String name;

	private String title;

	private String text;

	private String type;

	/**
	 * Built by setProperty from the raw script value; getProperty hands back its value holder
	 * rather than text. onerrorAction works the same way.
	 */
	private ChangeListener oncompleteAction;

	private ChangeListener onerrorAction;

	private AppController context;

	public CallbackElement(AppController context) {
		this.context = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.Widget#execute(unnamed.Statement)
	 */
	public final void execute(Statement statement) {
		// Any call fails, so the element's only use is as a holder of settings read and written
		// through its properties.
		throw new RuntimeException("Includer cannot exist outside XML parser");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.Widget#getPropertyNames()
	 */
	public final Enumeration getPropertyNames() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.Widget#getName()
	 */
	public final String getName() {
		return "Callback";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.Widget#getProperty(java.lang.String, unnamed.ScriptValue)
	 */
	public final boolean getProperty(String attributeName, ScriptValue result) {
		// Returns true for the six known names and false for any other, so the caller can tell the
		// attribute was not found. An unset name is passed to setString as null, while the other
		// unset fields give setNull.
		if ("name".equals(attributeName)) {
			result.setString(name);
		} else if ("title".equals(attributeName)) {
			if (title != null) {
				result.setString(title);
			} else {
				result.setNull();
			}
		} else if ("text".equals(attributeName)) {
			if (text != null) {
				result.setString(text);
			} else {
				result.setNull();
			}
		} else if ("type".equals(attributeName)) {
			if (type != null) {
				result.setString(type);
			} else {
				result.setNull();
			}
		} else if ("oncomplete".equals(attributeName)) {
			if (oncompleteAction != null) {
				result.assign(oncompleteAction.getValueHolder());
			} else {
				result.setNull();
			}
		} else if ("onerror".equals(attributeName)) {
			if (onerrorAction != null) {
				result.assign(onerrorAction.getValueHolder());
			} else {
				result.setNull();
			}
		} else {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.Widget#getNode()
	 */
	public final Widget getNode() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.Widget#getType()
	 */
	public final String getType() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.Widget#setProperty(java.lang.String, unnamed.ScriptValue)
	 */
	public final void setProperty(String attributeName, ScriptValue v) {
		// The value is turned into text once, before dispatch; only the two action branches pass
		// the original value v on. Unknown attribute names are ignored.
		String valueString = v.toString();
		if ("name".equals(attributeName)) {
			name = valueString;
		} else if ("title".equals(attributeName)) {
			title = valueString;
		} else if ("text".equals(attributeName)) {
			text = valueString;
		} else if ("type".equals(attributeName)) {
			type = valueString;

			if ("connector".equals(valueString)) {
				return;
			} else if ("multimedia".equals(valueString)) {
				return;
			}
		} else if ("oncomplete".equals(attributeName)) {
			// Each assignment replaces the previous action. The arguments are the event name, two
			// zeros and no owning element.
			oncompleteAction = context.createAction("oncomplete", 0, 0,v, null);
		} else if ("onerror".equals(attributeName)) {
			onerrorAction = context.createAction("onerror", 0, 0,v, null);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.Widget#getIndex()
	 */
	public final int getIndex() {
		// -1 stands for "no index", since this element has no position among siblings.
		return -1;
	}

	public final NodeList getDocument() {
		return null;
	}

	public final void setDocument(NodeList document) {}

	public final String getId() {
		return null;
	}

}
