// Stand-in for WMA 2.0 multipart messages (javax.wireless.messaging), which no package registry
// serves; MicroEmulator has WMA 1.1 only.
package javax.wireless.messaging;

public class MessagePart {
	/** The largest part a message can carry. */
	static final int MAX_SIZE = 300 * 1024;

	final byte[] content;
	final String mimeType, contentId, contentLocation, encoding;

	public MessagePart(byte[] contents, int offset, int length, String mimeType, String contentId,
			String contentLocation, String enc) throws SizeExceededException {
		if (mimeType == null || contentId == null || offset < 0 || length < 0
				|| (contents != null && offset + length > contents.length)) {
			throw new IllegalArgumentException("Bad message part");
		}
		// The 300 KB limit is this stub's own figure; WMA 2.0 leaves the size limit to each
		// implementation.
		if (length > MAX_SIZE) {
			throw new SizeExceededException("A part of " + length + " bytes is too large");
		}
		content = new byte[contents == null ? 0 : length];
		if (contents != null) {
			System.arraycopy(contents, offset, content, 0, length);
		}
		this.mimeType = mimeType;
		this.contentId = contentId;
		this.contentLocation = contentLocation;
		this.encoding = enc;
	}

	public byte[] getContent() {
		return content;
	}

	public String getMIMEType() {
		return mimeType;
	}

	public String getContentID() {
		return contentId;
	}

	public String getContentLocation() {
		return contentLocation;
	}

	public String getEncoding() {
		return encoding;
	}
}
