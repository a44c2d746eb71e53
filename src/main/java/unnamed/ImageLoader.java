package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class implements a background image loading thread, which
 * loads queued image resources and notifies the listeners registered
 * for each image URL.
 */
public final class ImageLoader extends Thread {
	
	/** Indicates loader is currently running (i.e. not shut down) */
	private boolean running;
	
	/** Queue to hold image loads */
	private PriorityQueue pendingQueue;
	
	/**
	 * Values consisting of a vector to which all listeners who specify
	 * their interest to the key URL will be stored
	 */
	private Hashtable listeners;
	
	/**
	 * In order to prevent continuous loading attempts of failing URLs, they
	 * are tracked in this Vector. It is cleared when the queue empties.
	 */
	private Vector failedUrls;
	
	/**
	 * Loads resources
	 */
	private ResourceStore resourceLoader = null;
	
	/**
	 * Decodes, transforms and scales the loaded images.
	 */
	private ImageFactory imageFactory = null;

	/**
	 * Instantiates the image loading thread.
	 */
	public ImageLoader (final ResourceStore resourceLoader, final ImageFactory imageFactory) {
		
		this.resourceLoader = resourceLoader;
		this.imageFactory = imageFactory;
		
		running = true;
		listeners = new Hashtable ();
		failedUrls = new Vector (1);
		pendingQueue = new PriorityQueue (4);
		
	}
	
	/**
	 * Adds the specified image to the queue and registers the specified listener to be
	 * notified when the image has been loaded.
	 * @param imageUrl The URL of the image to retrieve
	 * @param listener
	 * @param priority The priority of the retrieval in the queue
	 */
	public final synchronized void queueImage (final String imageUrl, final AttributeHolder listener, final int priority) {
		
		// Listeners are kept per URL, so one load notifies every requester. The entry is removed
		// after an available or failed notification.
		if (!listeners.containsKey (imageUrl)) {
			final Vector li = new Vector ();
			li.addElement (listener);
			listeners.put (imageUrl, li); // Ensure this listener is notified when image is loaded
		} else {
			
			// Make sure this listener is notified when image is loaded
			final Vector li = (Vector) listeners.get (imageUrl);
			
			if (!li.contains (listener)) { // Also ensure we don't hold duplicate references to this object
				li.addElement (listener);
				listeners.put (imageUrl, li); // Make sure updated version is in the table
			}
			
		}
		
		// Don't queue the image if it's already queued or if it has failed loading before
		if (!pendingQueue.contains (imageUrl) && !failedUrls.contains (imageUrl)) {
			// Only a new entry sends the queued notification (2). A URL that failed before is not
			// retried until the queue next empties, but its listener is still registered.
			pendingQueue.enqueue (imageUrl, priority);
			notifyListeners ((byte) 2, imageUrl, null); // 2 = queued
			// Wakes the loader thread if it is waiting in run.
			notifyAll (); // Just in case if we're waiting
		}
		
	}
	
	/**
	 * Clears all the data related to this class.
	 */
	private void clearAll () {
		
		// Also called from shutdown while the monitor is held.
		failedUrls.setSize (0);
		
		listeners.clear ();
		
		// Remove pending queue
		pendingQueue.clear ();
		
	}
	
	/**
	 * This method continuously polls the {@link #pendingQueue} for
	 * new URLs to load. The loading is done synchronously within
	 * this thread. URLs that fail to load are added to the
	 * {@link #failedUrls} vector, which is reset when the
	 * queue empties.
	 */
	public final void run() {
		
		String imageUrl = null;
		
		while (running) { // Continue until we're shut down
		
			/* 0. Wait until the queue has entries
			 * 1. Retrieve the next image URL from the queue.
			 * 2. Load the image synchronously.
			 * 3. Repeat
			 */
			try {
				
				// The empty check and wait happen under the monitor, so a queueImage between them
				// cannot be missed.
				synchronized (this) {
					
					if (pendingQueue.isEmpty ()) {
						
						// Allow the loading of failed images again
						failedUrls.setSize (0);
						
						wait (); // Wait for new entries
						
					}
					
				}
				
				// shutdown sets running to false and wakes the thread; without this check the
				// thread would dequeue from a cleared queue.
				if (!running) // If we were woken up to shut down, do so
					return;
			
				try {
				
					// 1.
					if ((imageUrl = (String) pendingQueue.dequeue ()) != null)
						loadImage (imageUrl, null);
					else
						return;
					
				} catch (final IllegalArgumentException iae) {
					System.out.println ("Warning: http URL requested as image URL");
				} catch (final IOException ie) { // If the target URL could not be loaded for some reason
					// Keep a list of failing URLs
					failedUrls.addElement (imageUrl);
					notifyListeners ((byte) 1, imageUrl, null); // 1 = failed
				}
				
			} catch (final InterruptedException ie) {}
			
		}

	}
	
	/**
	 * This method synchronously attempts to load the image identified
	 * by the specified imageUrl and, if enabled, adds it to the cache.
	 * An IOException is thrown if the image could not be created.
	 * @param imageUrl The name/path of the image to retrieve
	 * @param listener The listener to notify, or null to notify the registered listeners
	 */
	public final ImageHolder loadImage (final String imageUrl, final AttributeHolder listener) throws IOException {
		
		// With a listener given, only that listener is notified and the registered ones are left
		// untouched.
		ImageHolder image = null;
		
		// Use the cached image, if there is one
		if (!resourceLoader.isBypassCache () && (image = (ImageHolder) resourceLoader.getCache ().get (imageUrl)) != null) {
			
			// 3 = available
			if (listener != null)
				listener.onMessage ((byte) 3, imageUrl, image);
			else
				notifyListeners ((byte) 3, imageUrl, image);
			
			// Image was retrieved and notifications sent
			return image;
		}
		
		try {
			
			InputStream is = null;
			
			// Extract the base URL for the item
			int queryIndex = -1;
			String baseUrl;
			
			// The query is stripped for reading the data, but the full URL, query included, is the
			// cache key and is passed to applyTransform.
			if ((queryIndex = imageUrl.indexOf ('?')) > 0)
				baseUrl = imageUrl.substring (0, queryIndex);
			else
				baseUrl = imageUrl;
			
			// "cache=0" in the URL disables caching of the result
			boolean shouldCache = true;
			if (imageUrl.indexOf ("cache=0") >= 0)
				shouldCache = false;
			
			try {
				
				// A ".raw" path is decoded with decodeRaw; a null result makes applyTransform
				// throw, which is reported as an IOException.
				if (baseUrl.endsWith (".raw")) {

					// Read the raw image to a byte array and decode it
					final byte[] data = resourceLoader.readBytes (baseUrl);
				
					image = imageFactory.decodeRaw (data);
					
				} else {

					is = resourceLoader.openInputStream (baseUrl);
					
					// The stream is not closed if decoding throws.
					image = imageFactory.createImageFromStream (is);
					
					is.close ();

				}
				
				image = imageFactory.applyTransform (image, imageUrl);
				
				if (resourceLoader.isCacheEnabled () && shouldCache)
					resourceLoader.getCache ().addResource (imageUrl, image);
				
				// 3 = available
				if (listener != null)
					listener.onMessage ((byte) 3, imageUrl, image);
				else
					notifyListeners ((byte) 3, imageUrl, image);
				
			} catch (final Exception e) {
				// Every failure, including a null image, becomes an IOException so that run
				// records the URL as failed.
				throw new IOException ("Unable to create image from data");
			}
			
		} catch (final OutOfMemoryError me) {
			// Running out of memory empties the whole cache and returns null without notifying
			// listeners, so they stay registered.
			System.err.println ("Warning: Ran out of memory when creating image. Flushing cache");
			resourceLoader.getCache ().clear ();
			return null;
		}
		
		return image;
		
	}
	
	/**
	 * Shuts down the image loader thread.
	 */
	public final synchronized void shutdown () {
		
		clearAll (); // Clears listeners and pending queue
		
		running = false;
		
		notifyAll (); // Wake up from eventual sleep and exit
		
	}
	
	/**
	 * Notifies all listeners registered for the provided URL. After an
	 * available (3) or failed (1) message, the listeners of the URL are removed.
	 */
	private synchronized void notifyListeners (final byte msgType, final String url, final Object obj) {
		
		// Called from loadImage on the loader thread as well as from queueImage; synchronized
		// guards the table.
		final Vector listenerList = (Vector) listeners.get (url);
		
		if (listenerList == null)
			return;
		
		for (int i = 0, l = listenerList.size (); i < l; i ++) // Notify each listener
			((AttributeHolder) listenerList.elementAt (i)).onMessage (msgType, url, obj);
		
		// 3 (available) and 1 (failed) are final states; 2 (queued) keeps the listeners.
		if (msgType == 3 || msgType == 1)
			listeners.remove (url);
		
	}
	
}
