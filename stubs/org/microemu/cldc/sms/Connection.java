// Stand-in for SMS under MicroEmulator, whose own handler for "sms://" URLs does nothing: it
// comes before microemu-jsr-120 on the class path and replaces it. Messages go between the
// connections of this JVM: one sent to sms://<number>:<port> reaches the server connection
// sms://:<port>, as from sms://<own number> (the system property "sms.number", default +0);
// one sent to a port nobody listens on, or to no port, leaves the device and is not seen again.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
	private static final Hashtable servers = new Hashtable();

	private String address;
	private String port;
	private final Vector inbox = new Vector();
	private MessageListener listener;
	private boolean closed;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection c = new Connection();
		String rest = name.substring("sms://".length());
		int colon = rest.indexOf(':');
		c.address = colon < 0 ? rest : rest.substring(0, colon);
		c.port = colon < 0 ? null : rest.substring(colon + 1);
		if (c.address.length() == 0) {
			if (c.port == null || c.port.length() == 0) {
				throw new IllegalArgumentException("No port in " + name);
			}
			synchronized (servers) {
				if (servers.get(c.port) != null) {
					throw new IOException("Port " + c.port + " is in use");
				}
				servers.put(c.port, c);
			}
		}
		return c;
	}

	static class SmsMessage implements Message {
		String address;
		Date timestamp;

		public String getAddress() {
			return address;
		}

		public Date getTimestamp() {
			return timestamp;
		}

		public void setAddress(String address) {
			this.address = address;
		}
	}

	static final class Text extends SmsMessage implements TextMessage {
		String text;

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}

	static final class Binary extends SmsMessage implements BinaryMessage {
		byte[] data;

		public byte[] getPayloadData() {
			return data;
		}

		public void setPayloadData(byte[] data) {
			this.data = data;
		}
	}

	public Message newMessage(String type) {
		return newMessage(type, address.length() == 0 ? null : "sms://" + address + (port == null ? "" : ":" + port));
	}

	public Message newMessage(String type, String to) {
		SmsMessage m;
		if (TEXT_MESSAGE.equals(type)) {
			m = new Text();
		} else if (BINARY_MESSAGE.equals(type)) {
			m = new Binary();
		} else {
			throw new IllegalArgumentException("Unknown message type " + type);
		}
		m.address = to;
		return m;
	}

	/**
	 * Always 1 here, whatever the payload; WMA counts the SMS segments the payload needs and gives
	 * 0 when it cannot be sent.
	 */
	public int numberOfSegments(Message message) {
		return 1;
	}

	public void send(Message message) throws IOException, InterruptedIOException {
		if (closed) {
			throw new IOException("Connection closed");
		}
		String to = message.getAddress();
		if (to == null || !to.startsWith("sms://")) {
			throw new IllegalArgumentException("Bad address " + to);
		}
		String rest = to.substring("sms://".length());
		Connection server = rest.indexOf(':') < 0 ? null
				: (Connection) servers.get(rest.substring(rest.indexOf(':') + 1));
		if (server == null) {
			return;
		}
		SmsMessage copy = (SmsMessage) (message instanceof TextMessage ? newMessage(TEXT_MESSAGE, null) : newMessage(BINARY_MESSAGE, null));
		copy.address = "sms://" + System.getProperty("sms.number", "+0");
		copy.timestamp = new Date();
		if (copy instanceof Text) {
			((Text) copy).text = ((TextMessage) message).getPayloadText();
		} else {
			((Binary) copy).data = ((BinaryMessage) message).getPayloadData();
		}
		server.deliver(copy);
	}

	private void deliver(Message message) {
		MessageListener l;
		synchronized (this) {
			inbox.addElement(message);
			notifyAll();
			l = listener;
		}
		if (l != null) {
			l.notifyIncomingMessage(this);
		}
	}

	public synchronized Message receive() throws IOException, InterruptedIOException {
		if (address.length() != 0) {
			throw new IOException("A client connection receives nothing");
		}
		while (inbox.isEmpty()) {
			if (closed) {
				throw new InterruptedIOException("Connection closed");
			}
			try {
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		Message m = (Message) inbox.elementAt(0);
		inbox.removeElementAt(0);
		return m;
	}

	/**
	 * Accepted here on a client or closed connection too, where WMA throws IOException.
	 */
	public synchronized void setMessageListener(MessageListener l) throws IOException {
		listener = l;
	}

	public void close() throws IOException {
		synchronized (this) {
			closed = true;
			notifyAll();
		}
		if (address.length() == 0) {
			servers.remove(port);
		}
	}
}
