// Stand-in for WMA 2.0 multipart messages (javax.wireless.messaging), which no package registry
// serves; MicroEmulator has WMA 1.1 only.
package javax.wireless.messaging;

import java.util.Date;
import java.util.Vector;

public class MultipartMessage implements Message {
	private String address;
	private String subject;
	final Vector parts = new Vector();

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Always null here; in WMA the timestamp of a received message is its sending time.
	 */
	public Date getTimestamp() {
		return null;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubject() {
		return subject;
	}

	public void addMessagePart(MessagePart part) throws SizeExceededException {
		int total = part.content.length;
		for (int i = 0; i < parts.size(); i++) {
			total += ((MessagePart) parts.elementAt(i)).content.length;
		}
		if (total > MessagePart.MAX_SIZE) {
			throw new SizeExceededException("The message would have " + total + " bytes");
		}
		parts.addElement(part);
	}

	public MessagePart[] getMessageParts() {
		MessagePart[] result = new MessagePart[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
