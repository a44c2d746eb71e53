/*
 * Doubly linked node for ResourceCache, holding a key, its value and size; release drops every
 * reference so the node no longer links to anything.
 */
package unnamed;

public final class CacheEntry {
    
    public String key;
    public Object value;
    public int size;
    public CacheEntry next;
    public CacheEntry previous;
    
    /**
     * Creates a new CacheEntry
     */
    public CacheEntry(String key, Object value, int size) {
        this.key = key;
        this.value = value;
        this.size = size;
    }
    
    public final void release() {
        key = null;
        value = null;
        next = null;
        previous = null;
    }
    
}
