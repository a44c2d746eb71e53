package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks the entries of a package: after the "xor none\n" header, records in the sync reply's
 * format, each followed by its data. An entry is read only when the data of the one before it
 * has been taken from the same stream.
 */
public final class EntryEnumerator implements Enumeration {
	private final InputStream in;
	private ServerResponse next = null;

	public EntryEnumerator(InputStream in) {
		this.in = in;
	}

	/** Reads and checks the header. */
	public final void readHeader() throws IOException {
		StringBuffer header = new StringBuffer();
		for (int i = 0; i < ServerResponse.headerLength; i++) {
			header.append((char) in.read());
		}
		if (!"xor none\n".equals(header.toString())) {
			throw new IOException("Invalid package header");
		}
	}

	public final boolean hasMoreElements() {
		if (next == null) {
			try {
				// A read error is treated like the end: no more entries, and the exception is not
				// passed on.
				next = ServerResponse.readResponse(in);
			} catch (IOException e) {
				next = null;
			}
		}
		return next != null;
	}

	/** A ResourceLocator with the entry's name, its data size as count and checksum as index. */
	public final Object nextElement() {
		if (!hasMoreElements()) {
			throw new NoSuchElementException();
		}
		// The locator reads from the shared stream. Its size bytes must be consumed before
		// hasMoreElements is called again.
		ResourceLocator locator = new ResourceLocator(in, next.name, next.size);
		locator.checksum = next.checksum;
		// Cleared so that the next hasMoreElements reads the following record.
		next = null;
		return locator;
	}
}
