/*
 * Base for sources with a numeric id and string attributes; getAttribute returns null for keys
 * never set.
 */
package unnamed;

import java.util.Hashtable;

public abstract class ContentSource {
    public int id;
    public final Hashtable attributes = new Hashtable();

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public final String getAttribute(String key) {
        return (String) attributes.get(key);
    }
}
