package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Platform-neutral image pipeline. Subclasses decode, crop, transform and scale; this class parses
 * the URL query and raw data.
 */
public abstract class ImageFactory {
	
	/**
	 * Applies the query keys of the specified URL to the image
	 */
	public final ImageHolder applyTransform (ImageHolder image, final String imageUrl) {
		
		// Extract the query keys and apply them to the image
		int queryIndex = -1;
		
		// If we have the query params, apply them to the image to return ...
		if ((queryIndex = imageUrl.indexOf ('?')) > 0) {
			
			// For "a.png?w=50&h=0" the keys are w=50 and h=0.
			final String queryKeys = imageUrl.substring (queryIndex + 1);
			
			// Parse the key/value pairs from the URL query string
			final String[] pairs = StringEscapes.split (queryKeys, "&");
			
			int newWidth = -1, newHeight = -1;
			
			/* Crop parameters - default to the full image */
			int cx = 0, cy = 0, cw = image.getWidth (), ch = image.getHeight ();
			
			boolean crop = false, scale = false;
			
			int flipH = 0, flipV = 0;
			
			int rotate = 0;
			
			// Read the key/value pairs
			for (int i = 0; i < pairs.length; i ++) {
				
				String key;
				int value;
				
				// Pairs without '=' or with an empty key are ignored.
				if ((queryIndex = pairs [i].indexOf ('=')) > 0) {
					
					key = pairs [i].substring (0, queryIndex);
					
					try {
						// A non-integer value becomes -1.
						value = Integer.parseInt (pairs [i].substring (queryIndex + 1));
					} catch (final Exception e) { // Treat it as a -1 value
						value = -1;
					}
					
					// Get the values to apply to the image object
					if ("w".equals (key)) {
						
						newWidth = value;
						scale = true;
						
					} else if ("h".equals (key)) {
						
						newHeight = value;
						scale = true;
						
					} else if ("cx".equals (key)) {
						
						cx = value;
						crop = true;
						
					} else if ("cy".equals (key)) {
						
						cy = value;
						crop = true;
						
					} else if ("cw".equals (key)) {
						
						cw = value;
						crop = true;
						
					} else if ("ch".equals (key)) {
						
						ch = value;
						crop = true;
						
					} else if ("rotate".equals (key)) {
						
						rotate = value;
						// Rotation and flips also set the crop flag because transformImage handles
						// all of them.
						crop = true;
						
					} else if ("flipx".equals (key)) {
						
						flipH = value;
						crop = true;
						
					} else if ("flipy".equals (key)) {
						
						flipV = value;
						crop = true;
						
					} else if ("priority".equals (key)) {
						// priority is accepted but not applied here
					}
					
				}
				
			}
			
			// 1. Apply cropping, flipping and rotation (cx, cy, cw, ch, flipx, flipy, rotate)
			// 2. Apply scaling to width/height (w, h)
			
			// 1.
			if (crop) {
				
				// Create the updated image
				image = transformImage (image, cx, cy, cw, ch, flipH, flipV, rotate);
				
			}
			
			// 2.
			// Scale the image as the last operation
			if (scale) {
				image = scaleImage (image, newWidth, newHeight);
			}
			
		}
		
		return image;
		
	}
	
	public abstract ImageHolder transformImage (ImageHolder image, int cx, int cy, int cw, int ch, int flipH, int flipV, int rotate);
	
	/**
	 * Decodes a raw image: width, height and the pixel values as ints
	 * @param imageData The raw image data
	 * @return An image from the RGB values in the specified array, or null on failure
	 */
	public final ImageHolder decodeRaw (final byte[] imageData) {
		
		try {
			
			final DataInputStream dis = new DataInputStream (new ByteArrayInputStream (imageData));
			
			final int w = dis.readInt ();
			
			final int h = dis.readInt ();
			
			// The pixel count must fit in the data that follows the header
			if (w < 0 || h < 0 || (long) w * h > (imageData.length - 8) / 4)
				return null;
			
			final int[] rgb = new int [w * h];
			
			for (int i = 0; i < rgb.length; i ++)
				rgb [i] = dis.readInt ();
			
			dis.close ();
			
			return createImageFromPixels (w, h, rgb);
			
		} catch (final Exception e) {
			// Any read or decode error gives null; the caller turns null into a failure.
			return null;
		}
		
	}
	
	/**
	 * Creates an image from the specified pixels
	 */
	public abstract ImageHolder createImageFromPixels (int width, int height, int[] pixels);

	/**
	 * Creates an {@link ImageHolder} from the specified stream
	 * @param is The stream holding the image data
	 * @return An image created from the input data
	 */
	public abstract ImageHolder createImageFromStream (InputStream is);
	
	/**
	 * Scales the image
	 */
	public abstract ImageHolder scaleImage (final ImageHolder image, final int w, final int h);
	
}
