package unnamed;

/**
 * Callback interface for monitoring progress
 */
public interface ProgressListener {
	
	/**
	 * Callback for monitoring progress
	 * @param progressType A constant value indicating the type of progress
	 * @param currentKb The amount of data processed so far
	 * @param totalKb The total amount of data
	 * @return True if the progress was handled
	 */
	public boolean onProgress (final int progressType, final int downloadId, final int currentKb,
			final int totalKb, final String message, final int progressMax);
	
	/**
	 * Callback for monitoring progress with an additional file id
	 * @param progressId A constant value indicating the type of progress
	 * @return True if the progress was handled
	 */
	public boolean onProgress (final int progressId, final int downloadId, final int currentKb,
			final int totalKb, final String unused, final String fileId, final int kbytesPerTimeUnit);
	
	// For monitoring download progress
	public boolean onProgress (int progressId, int downloadId, int currentKb, int totalKb, String fileName);
	
}
