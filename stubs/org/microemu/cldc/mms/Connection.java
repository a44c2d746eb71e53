// Stand-in for MMS under MicroEmulator, which has no handler for "mms://" URLs: a sent message
// is stored in the local message store, the folder named by the system property "mms.spool"
// (default: mms in the MicroEmulator folder of the user's home), one folder a message.
package org.microemu.cldc.mms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
	private String address;
	private boolean closed;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection c = new Connection();
		c.address = name;
		return c;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String to) {
		if (!"multipart".equals(type)) {
			throw new IllegalArgumentException("Unknown message type " + type);
		}
		MultipartMessage message = new MultipartMessage();
		message.setAddress(to);
		return message;
	}

	/**
	 * This is always 1 here, whatever the size; WMA counts the segments, and gives 0 when the
	 * message cannot be sent.
	 */
	public int numberOfSegments(Message message) {
		return 1;
	}

	public void send(Message message) throws IOException {
		if (closed) {
			throw new IOException("Connection closed");
		}
		String to = message.getAddress();
		if (to == null || !to.startsWith("mms://") || to.length() == "mms://".length()) {
			throw new IllegalArgumentException("Bad address " + to);
		}
		store((MultipartMessage) message, new File(System.getProperty("mms.spool",
				System.getProperty("user.home") + "/.microemulator/mms")));
	}

	/**
	 * Writes the message into its own folder under spool: "message" holds the address, the subject
	 * and one line a part (content id; MIME type; location; encoding; file), and each part has
	 * its file.
	 */
	private static synchronized void store(MultipartMessage message, File spool) throws IOException {
		File folder = new File(spool, Long.toString(System.currentTimeMillis()));
		while (folder.exists()) {
			folder = new File(spool, folder.getName() + "_");
		}
		if (!folder.mkdirs()) {
			throw new IOException("Cannot create " + folder);
		}
		StringBuffer header = new StringBuffer();
		header.append("To: ").append(message.getAddress()).append('\n');
		header.append("Subject: ").append(message.getSubject() == null ? "" : message.getSubject()).append('\n');
		MessagePart[] parts = message.getMessageParts();
		for (int i = 0; i < parts.length; i++) {
			String file = "part" + i;
			header.append("Part: ").append(parts[i].getContentID()).append("; ").append(parts[i].getMIMEType())
					.append("; ").append(parts[i].getContentLocation()).append("; ").append(parts[i].getEncoding())
					.append("; ").append(file).append('\n');
			write(new File(folder, file), parts[i].getContent());
		}
		write(new File(folder, "message"), header.toString().getBytes("UTF-8"));
	}

	private static void write(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public Message receive() throws IOException {
		throw new IOException("This connection only sends");
	}

	public void setMessageListener(MessageListener l) throws IOException {
		throw new IOException("This connection only sends");
	}

	public void close() {
		closed = true;
	}
}
