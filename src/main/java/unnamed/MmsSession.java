package unnamed;

import java.io.IOException;

/**
 * The MMS sender that an mms:// connector drives; it reports back to the attached connector
 * through onEvent and onFailure.
 */
public abstract class MmsSession {
	/**
	 * Null until attach is called; send and close report through it once attached.
	 */
	public MmsConnector listener = null;

	/**
	 * Replaces any connector attached before, so later events go only to the new one.
	 */
	public final void attach(MmsConnector connector) {
		listener = connector;
	}

	public abstract void send(ParsedNode message) throws IOException;

	public abstract void close() throws IOException;
}
