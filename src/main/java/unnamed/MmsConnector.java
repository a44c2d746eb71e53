package unnamed;

import java.util.Vector;

/** Connects via MMS. */
public final class MmsConnector extends Connector2 {
	private MmsSession session = null;

	private AppController host = null;

	public MmsConnector(String url, AppController host) {
		this.host = host;

		protocol = "MMS";

		this.url = fixUrl(url);

		// The session reports events back through onEvent and onFailure on this connector.
		session = host.createMmsSession();
		session.attach(this);
	}

	public final void send(FileUploadList listener, String target) {
		this.target = target;

		byte[] data = null;
		FileEntry entry = null;
		String path = null;
		String contentType = null;

		Vector entries = listener.entries;

		ParsedNode structure = new ParsedNode();

		try {
			String text;

			// Get the body text if there is one.
			if ((text = listener.getAttribute("body")) != null) {
				// Encoded in UTF-8, as the part is labelled.
				data = text.getBytes("UTF-8");

				structure.addChild(new MmsPart(data, "text/plain",
						text, text, "UTF-8"));
			}

			// Get the subject if there is one.
			if ((text = listener.getAttribute("subject")) != null) {
				structure.name = text;
			}

			// Get the recipient if there is one.
			if ((text = listener.getAttribute("recipient")) != null) {
				structure.value = text;
			}

			// Get the attached files
			for (int i = 0; i < entries.size(); ++i) {
				entry = (FileEntry)entries.elementAt(i);

				// A missing attachment aborts the whole message; no partial message is sent.
				if ((data = host.getStorage().readBytes(
						entry.path)) == null) {
					throw new Exception("File data could not be found "
							+ "with path: " + entry.path);
				}

				// Cleared each pass so a previous entry's name is not carried into this one.
				path = null;

				if (entry.name != null) {
					path = entry.name;
				}

				if (entry.contentType != null) {
					contentType = entry.contentType;
				} else {
					contentType = host.getStorage().getMimeType(
							entry.path);
				}

				MmsPart part = null;

				if (path != null) {
					part = new MmsPart(data, contentType,
							path, entry.path, null);
				} else {
					// Without a display name, the storage path serves as both the name and the
					// location.
					part = new MmsPart(data, contentType,
							entry.path, entry.path, null);
				}

				structure.addChild(part);
			}

			// Send the message.
			session.send(structure);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure is reported with status 501 and the session is closed.
			reportStatus(501, 0, 0, host);

			cancel(false);
		}
	}

	// Overrides implementation of Connector2.
	public final void cancel(boolean removeFile) {
		if (session != null) {
			try {
				session.close();
			} catch (Exception ex) { }
		}
	}

	/**
	 * Removes a third slash that follows the protocol prefix of the URL.
	 */
	private static String fixUrl(String url) {
		try {
			if (url.charAt("mms://".length()) == '/') {
				return "mms://" + url.substring(
						"mms://".length() + 1);
			}
		} catch (StringIndexOutOfBoundsException ex) {
		}

		return url;
	}

	public final void onFailure(byte reason) {
		switch (reason) {
			// Only reason -1 is reported; other failure codes are ignored.
			case -1:
				reportStatus(500,
						0, 0, host);
			break;
		}
	}

	public final void onEvent(byte event) {
		// Events 0, 1 and 2 map to status 100, 101 and 310; others are ignored.
		switch (event) {
			case 0:
				reportStatus(100, 0, 0, host);
			break;

			case 1:
				reportStatus(101, 0, 0, host);
			break;

			case 2:
				reportStatus(310, 0, 0, host);
			break;
		}
	}
}
