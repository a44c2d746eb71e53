/*
 * Stores a path and size; normalizePath replaces a ':' at index 2 with '/' and returns the path.
 */
package unnamed;

import java.io.InputStream;

public final class ResourceLocator {

	public int size;

	private String path;

	
	public int	checksum;


	public ResourceLocator(InputStream i, String pathname, int size) {
		this.path = pathname;
		this.size = size;
	}


	public final String normalizePath() {
		// Replace a ':' at position 2 with '/' and keep the changed path
		if ((this.path.length() > 3) && (this.path.charAt(2) == ':')) {
			StringBuffer sb = new StringBuffer(this.path);
			sb.setCharAt(2, '/');
			this.path = sb.toString();
		}
		// For example, "ab:cd" comes back as "ab/cd", while "ab:" stays unchanged because it has
		// only three characters.
		return this.path;
	}
}
