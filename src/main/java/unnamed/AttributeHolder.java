package unnamed;

/**
 * Hears of the images it asked ResourceStore for: type 2 queued, 3 available, 1 failed.
 */
public interface AttributeHolder {
	/**
	 * type is one of the three codes listed above; url is the image that was asked for.
	 */
	void onMessage(byte type, String url, Object data);
}
