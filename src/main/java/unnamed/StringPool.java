/*
 * Keeps one instance per distinct string value: intern returns the stored equal string, found by a
 * linear equals search through the Vector, or else stores and returns the argument, and clear
 * empties the pool.
 */
package unnamed;

import java.util.Vector;

public final class StringPool {

    private Vector strings;

    public StringPool() {
        strings = new Vector();
    }

    public final String intern(String newStr) {
        int indexOf;
        if ((indexOf = strings.indexOf(newStr)) > -1) {
            return (String) strings.elementAt(indexOf);
        }
        strings.addElement(newStr);
        return newStr;
    }

    public final void clear() {
        strings.removeAllElements();
    }
}
