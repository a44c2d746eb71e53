package unnamed;

/**
 * The base of the two stores, the record store (ScreenController) and the file system
 * (FileManager): what neither of them implements of ResourceStore.
 */
public abstract class FileAccessBase extends ResourceStore {

	public FileAccessBase(AppController controller) {
		super(controller);
	}

	/** Directory names end with '/', as both stores list them. */
	public boolean isDirectory(String path) {
		return path.endsWith("/");
	}

	/** Directories are implicit in the names of the files they hold. */
	public boolean createDirectory(String path) throws java.io.IOException {
		// Reports success without creating anything.
		return true;
	}

	public long lastModified(String path) {
		// -1 means the time is unknown.
		return -1;
	}

	/** The placeholder shown while an image loads: a transparent pixel. */
	public ImageHolder createDefaultResource() {
		// ARGB 0, so the pixel is fully transparent.
		return new ImageHolder(1, 1, new int[] { 0 });
	}
}
