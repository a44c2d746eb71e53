/*
 * Tests ResourceStore on its record store backing, with one client for the class. Covered are
 * stream writes, replacing files together with their checksums, reading the index back through a
 * fresh ScreenController, folder listing and deletion, input checks and the image cache. Results
 * are checked on the storage directly, except that deletedir is run through script.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Client.app;
import static unnamed.Client.run;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Files in the record store (the default storage), and the image cache. */
public class RecordStoreTest {
	private static ResourceStore storage;

	@BeforeClass
	public static void start() throws Exception {
		Client.start("StartJS: /CA/test/startup.js", "StartXml: /CA/test/click.xml");
		storage = app.getStorage();
	}

	private static String text(String name) throws Exception {
		return new String(storage.readBytes(name), "UTF-8");
	}

	@Test
	public void streamsCreateFilesAndARenameOutlivesARestart() throws Exception {
		OutputStream out = storage.createOutputStream("/CA/streamed.txt");
		out.write("streamed".getBytes("UTF-8"));
		out.close();
		assertEquals("streamed", text("/CA/streamed.txt"));
		// createOutputStream starts the file and openOutputStream appends to it, as the combined
		// text shows.
		out = storage.openOutputStream("/CA/streamed.txt");
		out.write(" on".getBytes("UTF-8"));
		out.close();
		assertEquals("streamed on", text("/CA/streamed.txt"));

		storage.saveFile("/CA/news.txt", "old".getBytes("UTF-8"));
		storage.saveFile("/CA/news.txt_partial", "new".getBytes("UTF-8"));
		int sum = storage.getChecksum("/CA/news.txt_partial").intValue();
		assertTrue(storage.replaceFile("/CA/news.txt_partial", "/CA/news.txt"));
		assertEquals(sum, storage.getChecksum("/CA/news.txt").intValue());
		// A restart reads the index back from the store.
		ScreenController restarted = new ScreenController(app);
		assertEquals("new", new String(restarted.readBytes("/CA/news.txt"), "UTF-8"));
		// The source name must be gone after the reload too, not just its data moved.
		assertFalse(restarted.exists("/CA/news.txt_partial"));

		storage.removeChecksum("/CA/streamed.txt");
		assertTrue(storage.replaceFile("/CA/streamed.txt", "/CA/moved.txt"));
		assertEquals("streamed on", text("/CA/moved.txt"));
	}

	@Test
	public void aFileAfterAnOddRecordIsItsOwnData() throws Exception {
		// A one-byte record is added directly to the dlData store, outside ResourceStore, before
		// the file is created; the reload below must still find the file's own data.
		RecordStore store = RecordStore.openRecordStore("dlData", true);
		store.addRecord(new byte[] { 1 }, 0, 1);
		store.closeRecordStore();
		assertTrue(storage.createFile("/CA/odd.txt"));
		// An empty record reads as null.
		assertNull(storage.readBytes("/CA/odd.txt"));
		storage.saveFile("/CA/odd.txt", "odd".getBytes("UTF-8"));
		assertEquals("odd", new String(new ScreenController(app).readBytes("/CA/odd.txt"), "UTF-8"));
	}

	@Test
	public void directoriesListAllTheirSubfoldersAndDeleteOnlyTheirFiles() throws Exception {
		storage.saveFile("/CA/d/a/x.txt", "x".getBytes());
		storage.saveFile("/CA/d/b/y.txt", "y".getBytes());
		storage.saveFile("/CA/dd.txt", "kept".getBytes());
		// Subfolders are listed by name with a trailing slash.
		String[] children = storage.listChildren("/CA/d/", "*");
		Arrays.sort(children);
		assertEquals("[a/, b/]", Arrays.toString(children));
		storage.saveFile("/CA/d/a/x.txt.txt", "xx".getBytes());
		// The pattern *.txt matches both names, including the one with a double extension.
		children = storage.listChildren("/CA/d/a/", "*.txt");
		Arrays.sort(children);
		assertEquals("[x.txt, x.txt.txt]", Arrays.toString(children));
		assertEquals("true", run("device.deletedir('/CA/d')").toString());
		assertFalse(storage.exists("/CA/d/a/x.txt"));
		assertFalse(storage.exists("/CA/d/b/y.txt"));
		// dd.txt shares the prefix /CA/d but lies outside the folder, so deletedir must keep it.
		assertEquals("kept", text("/CA/dd.txt"));
	}

	/**
	 * The timeout fails the test if writeFile keeps waiting for bytes the stream never delivers.
	 */
	@Test(timeout = 5000)
	public void aShortStreamNamesAndLocatorsFollowTheStoreRules() throws Exception {
		try {
			// The stream holds 3 bytes but a length of 10 is asked for, so the write must end in
			// IOException.
			storage.writeFile("/CA/short.txt", new ByteArrayInputStream("abc".getBytes()), 0, 10, -1);
			fail("a stream 7 bytes short was written");
		} catch (IOException e) {
		}
		// A name with no extension gets the generic binary type.
		assertEquals("application/octet-stream", storage.getMimeType("/CA/README"));
		assertEquals("host/x.txt", storage.stripProtocol("https://host/x.txt"));
	}

	@Test
	public void theImageCacheKeepsToItsCapacityAndServesTheLoader() throws Exception {
		ResourceCache cache = storage.getCache();
		cache.clear();
		cache.addResource("small", new ImageHolder(10, 10, new int[100]));
		// This image alone fills the whole capacity, so with small already cached it is not kept.
		cache.addResource("full", new ImageHolder(1000, ResourceCache.capacity / 1000, new int[ResourceCache.capacity]));
		cache.addResource("next", new ImageHolder(10, 10, new int[100]));
		assertNull(cache.get("full"));

		storage.saveFile("/CA/dot.raw", new byte[] { 0, 0, 0, 1, 0, 0, 0, 1, -1, 0, 0, -1 });
		storage.getResource("/CA/dot.raw", null, 1);
		ImageLoader loader = storage.loader;
		// Loading the same path twice must return the identical object, served from the cache.
		assertTrue(loader.loadImage("/CA/dot.raw", null) == loader.loadImage("/CA/dot.raw", null));
	}
}
