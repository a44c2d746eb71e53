package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Key values table.
 * 
 */
public final class ValueTable {
	/** The underlying table of values. */
	private Hashtable values = null;

	/** The number of values in the table. */
	public int size;

	/** Iterates through the values. */
	private Enumeration keys = null;

	private ValueTable() {
		values = new Hashtable();
	}

	/**
	 * Creates an empty values table with size.
	 * 
	 * @param	size	the number of values in the map
	 */
	public ValueTable(int size) {
		this();
		this.size = size;
	}

	/**
	 * Creates a numerically-indexed key values table.
	 * 
	 * @param	vals	the array of values
	 */
	public ValueTable(ScriptValue[] vals) {
		this();

		// A single argument of type 3 is read as a length, not an element, so the table starts
		// empty with that size.
		if ((vals.length == 1)
				&& (vals[0].getType() == 3)) {
			size = vals[0].toInt();
		} else {
			size = vals.length;

			// One key wrapper is reused for every index; put() stores the index as a new Integer,
			// so reusing it is harmless.
			ScriptValue value = new ScriptValue(); // Reusable wrapper.

			for (int i = 0; i < vals.length; ++i) {
				value.setInt(i);
				put(value, vals[i]);
			}
		}
	}

	/**
	 * Sets the value.
	 * 
	 * @param	key		the name of the numeric index of the value
	 * @param	value	the value to set
	 */
	public final void put(ScriptValue key, ScriptValue value) {
		ScriptValue slot;
		if ((slot = get(key)) == null) {
			slot = new ScriptValue();

			if (key.getType() == 3) {
				int index = key.intValue;

				values.put(new Integer(index), slot);

				// Writing index 5 into a table of size 2 raises size to 6, leaving indexes 2 to 4
				// without entries.
				if (index >= size) {
					size = index + 1;
				}
			} else if (key.objectValue != null) {
				// As for get, a non-numeric key with no object value is absent: nothing is stored.
				values.put(key.objectValue, slot);
			}
		}

		slot.assign(value);
	}

	/**
	 * Retrieves the value.
	 * 
	 * @param	key		the name or number index of the value
	 * 
	 * @return	the value
	 */
	public final ScriptValue get(ScriptValue key) {
		if (key.getType() == 3) {
			return (ScriptValue)values.get(new Integer(key.toInt()));
		} else {
			// A non-numeric key with no object value is treated as absent, never looked up.
			if (key.objectValue == null) {
				return null;
			} else {
				return (ScriptValue)values.get(key.objectValue);
			}
		}
	}

	/** Returns an array of the values whose text starts with the given prefix, ignoring case. */
	public final ScriptValue select(ScriptValue[] args) {
		ScriptValue index = new ScriptValue();

		String arg = args[0].toString().toLowerCase();

		ScriptValue retVal = ScriptValue.newArray(0);

		int j = 0;
		// An index with no entry, or a value without text, is skipped.
		for (int i = 0; i < size; ++i) {
			index.setInt(i);

			ScriptValue value = get(index);

			if (value != null && value.toString() != null && value.toString().toLowerCase().startsWith(arg)) {
				// The index wrapper is reused for the output position, so results are packed from
				// 0 whatever their source index.
				index.setInt(j++);
				retVal.setElement(index, value);
			}
		}

		return retVal;
	}

	/** Returns the current key as a string, and moves to the next. */
	public final String nextKey() {
		// The enumeration survives between calls; after it returns null the next call starts over
		// from the first key.
		if (keys == null) {
			keys = values.keys();
		}

		if (keys.hasMoreElements()) {
			return keys.nextElement().toString();
		} else {
			keys = null;
			return null;
		}
	}
}
