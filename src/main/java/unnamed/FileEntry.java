package unnamed;

/**
 * A file listed for upload: its path, the name and MIME type to send it under, and its size.
 */
public final class FileEntry {
	/**
	 * All fields start null or 0 until whoever lists the file fills them.
	 */
	public String path = null;
	public String contentType = null;
	public String name = null;
	public long size = 0;
}
