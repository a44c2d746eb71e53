package unnamed;

public final class Statement {
    
    public Statement next;
    
    public Statement onSuccess;
    public Statement onFailure;
    public ScriptValue[] params;
    public ScriptValue value;
    public ProgressListener progress;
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
        progress = action.progress;
        data = action.data;
        name = action.name;
        
        // The follow-up tasks, value and data are shared with the source, not copied, and the
        // copy starts with no queued task.
        onSuccess = action.onSuccess;
        onFailure = action.onFailure;
        value = action.value;
        params = action.params == null ? null : new ScriptValue[action.params.length];
        
        next = null;
        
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
