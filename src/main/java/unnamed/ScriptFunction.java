package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds a function definition during script parsing and execution; structure of function body (Block)
 * and argument names.
 */
public final class ScriptFunction {	
	/**
	 * Gets the name of the function.
	 */
	public String name;
	/**
	 * Gets the names of the parameters for this function.
	 */
	public String[] paramNames;
	/**
	 * Gets the body of this Function.
	 */
	public Block body;
	/**
	 * Gets the defaults for this Function.
	 */
	public Hashtable defaults;
	
	/**
	 * @param paramNames a String array of the names of the parameters expected by this Function.
	 * @param body The body of the function
	 * @param defaults default bindings copied into every call, may be null
	 */
	public ScriptFunction(String[] paramNames, Block body, Hashtable defaults) {
		this.paramNames = paramNames;
		this.body = body;
		this.defaults = defaults;
	}
	
	/**
	 * Builds a map of parameters and values (from defaults) for a new function call,
	 * using the array of values passed in.
	 * @param in an array of ScriptValues which will be copied and bound to the
	 * named parameters; missing ones get empty values.
	 * @return a Hashtable of bound parameters
	 */
	public final Hashtable bindArgs(ScriptValue[] in) {
		// Defaults are copied so each call gets its own table; explicit arguments override
		// defaults with the same name.
		Hashtable named = copyTable(defaults);
		int expected = paramNames.length;
		int got = in.length;
		if (got == expected) {
			ScriptValue temp;
			for (int i = 0; i < expected; i++) {
				// Arguments are copied so the function body cannot change the caller's values.
				temp = new ScriptValue(in[i]);
				named.put(paramNames[i], temp);
			}
		} else {
			int cap = in.length;
			ScriptValue temp;
			for (int i = 0; i < expected; i++) {
				// Parameters beyond the arguments passed get empty values, and extra arguments are
				// dropped.
				temp = new ScriptValue();
				if (i < cap) {
					temp = new ScriptValue(in[i]);
				}
				named.put(paramNames[i], temp);
			}
		}
		return named;
	}
	
	private static Hashtable copyTable(Hashtable data) {
		Hashtable result = new Hashtable();
		if (data != null) {
			Enumeration keys = data.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				result.put(key, data.get(key));
			}
		}
		return result;
	}
	
	/**
	 * Returns the body of this function.
	 */
	public final Object getBody() {
		return body;
	}
	
	public static ScriptFunction read(DataInputStream src, ArgList staticArgs, ArgList constants) throws IOException {
		String name = src.readUTF();
		int params = 0;
		// A negative count throws NegativeArraySizeException.
		String[] names = new String[params = src.readInt()];
		
		for (int i = 0; i < params; i++) { names[i] = src.readUTF(); }
		
		// Defaults are null here, so bindArgs gives only the bound parameters.
		ScriptFunction result = new ScriptFunction(names, Block.read(src, staticArgs), null);
		result.name = name;		
		return result;
	}
}
