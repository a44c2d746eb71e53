// Stand-in for JSR 75 PIM (javax.microedition.pim), which no package registry serves.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
	int stringArraySize(int field);

	boolean isSupportedField(int field);

	boolean isSupportedArrayElement(int field, int element);

	Enumeration items() throws PIMException;

	/** The items that match the template: see PIM for the rules. */
	Enumeration items(PIMItem matchingItem) throws PIMException;

	void close() throws PIMException;
}
