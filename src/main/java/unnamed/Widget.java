package unnamed;

import java.util.Enumeration;

/**
 * A scriptable UI element with named properties, an id, a type, a node for the parser and an
 * associated document.
 */
public interface Widget {
	
	/**
	 * Sets the value of the specified property
	 */
	public void setProperty (final String name, final ScriptValue value);
	
	/**
	 * Gets the value of the specified property to the provided ScriptValue.
	 * @return True if the property existed in the widget, false if not
	 */
	public boolean getProperty (final String name, final ScriptValue value);
	
	/**
	 * Returns the name of widget
	 */
	public String getName ();
	
	/**
	 * Returns an Enumeration of the property names
	 */
	public Enumeration getPropertyNames ();
	
	/**
	 * Returns the id of widget
	 */
	public String getId ();
	
	/**
	 * Executes a command with this widget
	 * @param cmd The command to execute
	 */
	public void execute (final Statement cmd);
	
	/**
	 * Indicates the type of the widget
	 */
	public String getType ();
	
	/**
	 * Returns the node that the markup parser adds for this element
	 */
	public Widget getNode ();
	
	/**
	 * Sets the document of this element
	 * @param document The document of this widget
	 */
	public void setDocument (final NodeList document);
	
	/**
	 * Returns the index of this component
	 */
	public int getIndex ();
	
	/**
	 * Returns the document associated with this widget
	 */
	public NodeList getDocument ();

}
