package unnamed;

public final class Statement {
    
    public Statement firstChild;
    
    public Statement nextSibling;
    public Statement previousSibling;
    public ScriptValue[] params;
    public ScriptValue value;
    public ProgressListener owner;
    public String type;
    public String name;
    public byte[] data;
    /** The script run that issued this statement, which an invalid call aborts. */
    public ScriptContext source;
    
    
    public Statement(String name, String type, ScriptValue[] params)
    {
        this(name, type, params, new ScriptValue());
    }
    
    
    /**
     * Copy constructor
     */
    private Statement(Statement action)
    {
        type = action.type;
        owner = action.owner;
        data = action.data;
        name = action.name;
        
        // Sibling links, value and data are shared with the source, not copied, and the copy
        // starts with no children.
        nextSibling = action.nextSibling;
        previousSibling = action.previousSibling;
        value = action.value;
        params = action.params == null ? null : new ScriptValue[action.params.length];
        
        firstChild = null;
        
        // params is an array of its own, holding copies of the source's values.
        if (params != null)
            for (int i = 0; i < params.length; i++)
                params[i] = new ScriptValue(action.params[i]);
    }
    
    public static Statement copy(Statement toClone)
    {
        return (toClone == null) ? null : new Statement(toClone);
    }
    
    
    /**
     * value must not be null: it is always reset with setNull, which also clears a value the
     * caller passed in.
     */
    public Statement(String name, String type, ScriptValue[] params, ScriptValue value)
    {
        this.name = name;
        this.type = type;
        this.params = params;
        this.value = value;
        this.value.setNull();
    }
}
