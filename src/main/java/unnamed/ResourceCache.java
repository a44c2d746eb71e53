/*
 * Caches resources under string keys with least-recently-used eviction, sizing images by their
 * pixel count. A Hashtable finds entries by key while a doubly linked list of CacheEntry nodes
 * keeps them in order of use. get moves a hit to the tail; put appends new entries there and, with
 * a positive capacity, first evicts from the head until the new size fits. used and free track the
 * total size against capacity, which is read from the res-cache-size setting. put and get are
 * synchronized on the cache.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * ResourceCache caches generic resources such as e.g.
 * images.
 *
 */
public final class ResourceCache {
    
    public AppController context = null;
    // total cache capacity
    public static int capacity = -1;
    // current fill level of cache, zero
    // during initialization
    private int used;
    // amount of cache space still available
    private int free;
    // size of largest entry in this cache
    private int largestEntry;

    private Hashtable entries;

    /**
     * head is the least recently used entry and the first evicted; tail is the one most recently
     * added or read.
     */
    private CacheEntry head;
    private CacheEntry tail;
    
    public ResourceCache(AppController context) {
        this.context = context;
        initialize();
    }
    
    /**
     * Reads the cache capacity from the environment,
     * default is set to 256000
     */
    private int readCapacity() {
        int defaultValue = 256000;
        int result = -1;
        String setting = context.getSetting("res-cache-size");
        // A setting that does not parse as an integer falls back to the default; a parsed value is
        // kept even when zero or negative.
        try {
            result = Integer.parseInt(setting);
        }
        catch (Exception x) {
            result = defaultValue;
        }
        return result;
    }
    
    private void initialize() {
        // capacity is static, so each new cache overwrites the value shared by all instances; it
        // must be set, and entries created, before clear copies capacity into free and walks the
        // map.
        capacity = readCapacity();
        entries = new Hashtable();
        clear();
    }
    
    /**
     * Appends a new entry at the tail; an existing key is left as it is, keeping its old value and
     * position. When used is 0 the item becomes both head and tail with no eviction.
     */
    private synchronized void put(String key, Object entry, int size) {
        if (entries.containsKey(key)) {
            return;
        }
        CacheEntry item = new CacheEntry(key, entry, size);
        if (used == 0) {
            head = item;
            tail = item;
        }
        else {
            // Eviction runs only with a positive capacity; makeRoom may empty the list, hence the
            // null check on tail.
            if (capacity > 0) {
                makeRoom(size);
            }
            if (tail != null) {
                tail.next = item;
            }
            else {
                head = item;
            }
            item.previous = tail;
            tail = item;
        }
        entries.put(key, item);
        used += size;
        free -= size;
        // is this a new largest entry
        if (size > largestEntry) {
            largestEntry = size;
        }
    }
    
    public final void addResource(String key, ImageHolder image) {
        // Size counts pixels, e.g. a 20 by 10 image takes 200 of the capacity.
        int size = image.getWidth()*image.getHeight();
        put(key, image, size);
    }
    
    /**
     * Unlinks the entry from the map and the list, moving head or tail when it sits at an end, and
     * returns its size to free before release clears its links.
     */
    private void removeEntry(CacheEntry entry) {
        entries.remove(entry.key);
        used -= entry.size;
        free += entry.size;
        if (entry.previous != null) {
            entry.previous.next = entry.next;
        }
        else {
            head = entry.next;
        }
        if (entry.next != null) {
            entry.next.previous = entry.previous;
        }
        else {
            tail = entry.previous;
        }
        entry.release();
    }
    
    /**
     * Retrieve an entry from the cache and move it
     * to the tail of the usage list.
     */
    public final synchronized Object get(String key) {
        CacheEntry entry = (CacheEntry)entries.get(key);
        if (entry != null) {
            if (entry.previous != null) {
                entry.previous.next = entry.next;
            }
            else { // head case
                head = entry.next;
            }
            if (entry.next != null) {
                entry.next.previous = entry.previous;
            }
            else { // tail case
                tail = entry.previous;
            }
            entry.previous = tail;
            entry.next = null;
            if (tail != null) {
                tail.next = entry;
            }
            tail = entry;
            if (head == null) {
                head = entry;
            }
            return entry.value;
        }
        else {
            return null;
        }
    }
    
    /**
     * Evicts from the head until requiredSize fits in free or the list is empty; an entry larger
     * than the whole capacity empties the cache and is then stored anyway, leaving free negative.
     */
    private void makeRoom(int requiredSize) {
        while (requiredSize>free && head != null) {
            // discard head!
            removeEntry(head);
        }
    }
    
    /**
     * Releases every entry, empties map and list and restores free to the full capacity.
     */
    public final void clear() {
        used = 0;
        free = capacity;
        largestEntry = 0;
        Enumeration elements = entries.elements();
        while (elements.hasMoreElements()) {
            CacheEntry element = (CacheEntry)elements.nextElement();
            element.release();
        }
        entries.clear();
        head = null;
        tail = null;
        System.gc();
    }
    
}
