package unnamed;

import java.util.Vector;

/**
 * a hand-made priority queue
 *
 */
public final class PriorityQueue {
    
    //vector to store items and their priorities
    private final Vector items;
    
    //number of priority levels
    private final int levels;
    
    //array of priority markers
    private final int[] markers;
    
    /**
     * sizes[i] is the count of items at level i; markers[i] is the index in items where level i
     * starts.
     */
    private final int[] sizes;
    
    /**
     * build a new priority queue
     * @param depth number of priority levels
     */
    public PriorityQueue(int depth) {
        this.levels = depth;
        markers = new int[this.levels];
        sizes = new int[this.levels];
        
        for (int i = 0; i < markers.length; i++) {
            sizes[i] = markers[i] = 0;
        }
        
        items = new Vector<Object>();
    }
    
    /**
     * add an item to the queue
     * @param item item to add
     * @param priority priority value, must be less than 'depth'
     * @throws IllegalArgumentException if priority is out of range
     */
    public final synchronized void enqueue(Object item, int priority) {
        // Levels run 0 to depth-1; 0 is served first.
        if (priority < 0 || priority >= levels) {
            throw new IllegalArgumentException("Invalid priority value");
        }
        
        int position;
        // New item goes at the end of its level, e.g. markers[1]=3, sizes[1]=2 inserts at index 5.
        if ((position = markers[priority] + sizes[priority]) == items.size()) {
            items.addElement(item);
        }
        else {
            items.insertElementAt(item, position);
        }
        
        sizes[priority] += 1;
        
        // Every higher level now starts one slot later.
        for (int i = priority + 1; i < levels; i++) {
            markers[i] += 1;
        }
    }
    
    /**
     * get the next item from the queue
     * @return object that was removed, or null if queue is empty
     */
    public final synchronized Object dequeue() {
        if (items.size() == 0) {
            return null;
        }
        
        Object item = items.elementAt(0);
        
        // The head always belongs to the lowest non-empty level, so that level shrinks by one.
        for (int i = 0; i < levels; i++) {
            if (sizes[i] > 0) {
                sizes[i] -= 1;
                break;
            }
        }
        
        // Removing index 0 moves every later level start down by one; starts already at 0 stay
        // there.
        for (int i = 0; i < levels; i++) {
            //shift every non-zero marker back by one
            if (markers[i] > 0) {
                markers[i] -= 1;
            }
        }
        
        items.removeElementAt(0);
        
        return item;
    }
    
    /**
     * clear all contents
     */
    public final synchronized void clear() {
        // Empties the store and resets all counts and starts together so they stay consistent.
        items.setSize(0);
        for (int i = 0; i < markers.length; i++) {
            sizes[i] = markers[i] = 0;
        }
    }
    
    /**
     * check if queue is empty
     * @return true if queue has no more items in it
     */
    public final synchronized boolean isEmpty() {
        return items.isEmpty();
    }
    
    /**
     * check if the supplied object is currently in queue
     * @param item item to check
     * @return true if queue has an object equal to 'item'
     */
    public final synchronized boolean contains(Object item) {
        // Uses equals, not identity.
        return items.contains(item);
    }
}
