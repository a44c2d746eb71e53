package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Table of constant script values read from a compiled script.
 */
public final class ArgList {
	/**
	 * Gets the array of ScriptValue args.
	 */
	public ScriptValue[] args;
	
	/**
	 * Constructor creates an array of ScriptValues.
	 * @param capacity the capacity of the array
	 */
	private ArgList(short capacity) {
		args = new ScriptValue[capacity];
	}
	
	public static ArgList read(DataInputStream src) throws IOException {
		// Reads a short count; a negative value fails when the array is created.
		ArgList result = new ArgList(src.readShort());
		for (short i = 0; i < result.args.length; i++) {
			result.args[i] = ScriptValue.readValue(src, null, null);
			// Every entry is marked constant once it is read.
			result.args[i].setConstant(true);
		}
		return result;
	}
}
