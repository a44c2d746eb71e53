/*
 * Holds a HuffmanNode target, null after either constructor, together with a ScriptValue.
 */
package unnamed;

public final class ContactRef
{
	public HuffmanNode target;
	public ScriptValue value;
	
	public ContactRef()
	{
		target = null;
	}
	
	public ContactRef(final ScriptValue value)
	{
		this();
		
		this.value = value;
	}
}
