package unnamed;

/**
 * Callback interface for monitoring progress
 */
public interface ProgressListener {
	
	/**
	 * Callback for monitoring progress
	 * @param progressType A constant value indicating the type of progress
	 * @param current The amount of data processed so far
	 * @param total The total amount of data
	 * @return True if the progress was handled
	 */
	public boolean onProgress (final int progressType, final int status, final int current,
			final int total, final String text, final int index);
	
	/**
	 * Callback for monitoring progress, to be passed to the named script callback
	 * @param progressType A constant value indicating the type of progress
	 * @return True if the progress was handled
	 */
	public boolean onProgress (final int progressType, final int status, final int current,
			final int total, final String callback, final String text, final int index);
	
	// For monitoring download progress
	public boolean onProgress (int progressType, int status, int current, int total, String callback);
	
}
