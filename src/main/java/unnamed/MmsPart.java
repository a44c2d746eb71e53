package unnamed;

/**
 * One part of an MMS: its bytes, MIME type, content id, location and encoding.
 */
public final class MmsPart {
	public byte[] data;
	public int offset;
	public int length;
	public String mimeType;
	public String contentId;
	public String location;
	public String encoding;

	/**
	 * The part covers the whole array: offset 0 and length data.length. A null data throws
	 * NullPointerException here.
	 */
	public MmsPart(byte[] data, String mimeType, String contentId, String location, String encoding) {
		this.data = data;
		this.offset = 0;
		this.length = data.length;
		this.mimeType = mimeType;
		this.contentId = contentId;
		this.location = location;
		this.encoding = encoding;
	}
}
