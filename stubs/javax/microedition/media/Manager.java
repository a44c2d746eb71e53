// Stand-in for MMAPI's Manager (JSR 135): MicroEmulator's returns no player for a locator and
// none for video. It comes before MicroEmulator on the class path. Its players read their
// source (file:// through FileConnection, http(s):// through HttpConnection, or a stream), know
// the duration and picture size from the data, and play as a device with no speaker would.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class Manager {
	private static final String[][] TYPES = { { ".wav", "audio/x-wav" }, { ".mid", "audio/midi" },
			{ ".midi", "audio/midi" }, { ".mp3", "audio/mpeg" }, { ".amr", "audio/amr" }, { ".au", "audio/basic" },
			{ ".3gp", "video/3gpp" }, { ".mp4", "video/mp4" }, { ".mpg", "video/mpeg" } };

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null) {
			throw new IllegalArgumentException("locator is null");
		}
		if (!locator.startsWith("file://") && !locator.startsWith("http://") && !locator.startsWith("https://")) {
			throw new MediaException("Unsupported locator " + locator);
		}
		String type = null;
		String path = locator.toLowerCase();
		for (int i = 0; i < TYPES.length; i++) {
			if (path.endsWith(TYPES[i][0])) {
				type = TYPES[i][1];
			}
		}
		return new DataPlayer(locator, type);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null) {
			throw new IllegalArgumentException("stream is null");
		}
		DataPlayer player = new DataPlayer(null, type);
		player.data = DataPlayer.readAll(stream);
		return player;
	}

	/** Opens a locator; for HTTP the content type comes from the reply. */
	static InputStream open(String locator, String[] type) throws IOException {
		InputConnection connection = (InputConnection) Connector.open(locator, Connector.READ);
		if (connection instanceof HttpConnection && type[0] == null) {
			type[0] = ((HttpConnection) connection).getType();
		}
		return connection.openInputStream();
	}
}
