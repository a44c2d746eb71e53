/*
 * Checks that exiting through navigator.exit writes a /chksums record holding the same checksum
 * the storage reported for a freshly saved file.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Client.app;
import static unnamed.Client.run;
import static unnamed.Client.waitFor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitSavesTheChecksums() throws Exception {
		Client.start();
		app.getStorage().saveFile("/CA/note.txt", "hello".getBytes());
		int sum = app.getStorage().getChecksum("/CA/note.txt").intValue();
		run("navigator.exit()");
		waitFor(() -> app.getStorage().exists("/chksums"));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(app.getStorage().readBytes("/chksums")));
		boolean found = false;
		// The record is read as pairs of a UTF name and an int checksum, ended by an empty name.
		for (String name; (name = in.readUTF()).length() > 0;) {
			int saved = in.readInt();
			if (name.equals("/CA/note.txt")) {
				assertEquals(sum, saved);
				found = true;
			}
		}
		assertTrue(found);
	}
}
