/*
 * Forwards HTTP transfer events to an HttpRequest connector as numeric status codes for its script
 * handler, and moves body data between the connection and storage. A response body goes to the
 * connector's output file when it has one, and into its response bytes otherwise. A request body
 * comes from the upload list's files when the request is multipart, and from the POST_BODY
 * attribute otherwise. Received headers are stored as connector parameters, and I/O failures are
 * reported as status 500 instead of being thrown.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class MediaListener implements EventSink {
	public MediaListener(HttpRequest sink, AppController host) {
		this.sink = sink;
		this.host = host;
	}

	public final void onRequestSent() {
		sink.reportStatus(301, 0, 0, host);
	}

	public final void onResponse() {
		sink.reportStatus(303, 0, 0, host);
	}

	public final void onDone() {
		sink.reportStatus(103, 0, 0, host);
	}

	public final void onBodySent() {
		sink.reportStatus(101, 0, 0, host);
	}

	public final void onError(int size) {
		sink.reportStatus(size, 0, 0, host);
	}

	public final void readBody(Adapter target, long size) {
		try {
			// Write the bytes to the output file.
			if (sink.outputPath != null) {
				// The size is cast to int for the storage call, and this listener is passed along
				// so that progress comes back through its callbacks.
				host.getStorage().writeFile(sink.outputPath, target.openInputStream(),
						0, (int) size, -1, true, this);
			} else { // Reading bytes into the response.
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();

				host.getStorage().copyStream(target.openInputStream(),
						0, (int) size, outStream, this);

				// Replaces the connector's response bytes with the whole buffered body.
				sink.responseBytes = outStream.toByteArray();
			}
		} catch (IOException ex) {
			sink.reportStatus(500, 0, 0, host);
		}
	}

	public final void writeBody(Adapter target) {
		String text = null;

		InputStream inStream = null;
		FileEntry entry = null;

		if (target.isMultipart()) {
			Vector entries = sink.uploadList.entries;

			for (int i = 0; i < entries.size(); ++i) {
				entry = (FileEntry)entries.elementAt(i);

				try {
					inStream = host.getStorage().openInputStream(entry.path);

					// A failed file is reported and the loop moves on to the next entry, so one
					// bad file does not stop the remaining parts.
					target.writeFilePart(inStream, entry.name, entry.contentType, entry.path);
				} catch (IOException ex) {
					sink.reportStatus(500, 0, 0, host);
				}
			}
		} else if ((text = sink.getAttribute("POST_BODY")) != null) {
			try {
				// getBytes() with no argument encodes the text in the platform's default encoding.
				target.openOutputStream().write(text.getBytes());
				target.openOutputStream().flush();
			} catch (IOException ex) {
				sink.reportStatus(500, 0, 0, host);
			}
		}
	}

	public final void onBytesSent(int sent) {
		// The third value is the upload list's total size, so the handler gets sent against total,
		// for example 2048 of 8192.
		sink.reportStatus(100, sent, (int) sink.uploadList.totalSize, host);
	}

	public final void onStatusDetail(int size, int param) {
		sink.reportStatus(102, size, param, host);
	}

	/**
	 * Sets the request parameter to the specified value.
	 * 
	 * @param	name	the name of the parameter
	 * @param	pValue	the value of the parameter
	 */
	public final void onHeader(String name, String pValue) {
		if (sink != null) {
			sink.setParameter(name, pValue);
		}
	}

	public final void onHeadersRead() {
		sink.reportStatus(106, 0, 0, host);
	}

	private HttpRequest sink = null;

	private AppController host = null;
}
