/*
 * Runs a sync against a local ContentServer serving a folder that holds CA/news.txt, with the
 * client set to sync into _tmp files and copy them later. The first sync must leave only
 * news.txt_tmp and upload the logged statistics; copyfiles then puts the file in place.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Client.app;
import static unnamed.Client.run;
import static unnamed.Client.waitFor;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import contentserver.ContentServer;

/** Sync through _tmp files and the journal, copied later; the log's statistics go with a sync. */
public class JournalTest {
	private static File folder;
	private static ContentServer server;

	@BeforeClass
	public static void start() throws Exception {
		folder = Files.createTempDirectory("content").toFile();
		new File(folder, "CA").mkdirs();
		Files.write(new File(folder, "CA/news.txt").toPath(), "fresh".getBytes("UTF-8"));
		// Port 0 lets the system choose a free port, which getPort reports for the SKServer
		// setting.
		server = new ContentServer(folder, 0);
		server.start();
		Client.start("StartJS: /CA/test/startup.js", "StartXml: /CA/test/click.xml", "SyncWithTemp: true",
				"CopyFilesLater: true", "SKServer: http://127.0.0.1:" + server.getPort() + "/", "SKServlet: sync");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void syncWritesTempFilesThatCopyfilesPutsInPlace() throws Exception {
		run("log.write(7, {text: 'opened'}); syncLog = ''; sync.dosync('cb')");
		// Waits both for 5:0 in the callback log and for the sync to stop updating before storage
		// is checked.
		waitFor(() -> run("syncLog").toString().indexOf("5:0") >= 0 && !run("sync.isupdating()").toBoolean());
		assertEquals("fresh", new String(app.getStorage().readBytes("/CA/news.txt_tmp"), "UTF-8"));
		assertNull(app.getStorage().readBytes("/CA/news.txt"));
		assertEquals("true", run("sync.iscontentready()").toString());
		assertTrue(app.getStorage().exists("/sync_files"));
		String stats = new String(Files.readAllBytes(new File(folder, "stats.log").toPath()), "UTF-8");
		assertTrue(stats, stats.indexOf(" 7 text=opened") > 0);
		// After the sync the logger is expected to hold no statistics stream.
		assertNull(app.getLogger().getStatsStream());
		run("syncLog = ''; sync.copyfiles('cb')");
		// copyfiles is checked without waiting: its callback log and the moved file must already
		// be there.
		assertTrue(run("syncLog").toString().indexOf("5:0") >= 0);
		assertEquals("fresh", new String(app.getStorage().readBytes("/CA/news.txt"), "UTF-8"));
		assertFalse(app.getStorage().exists("/CA/news.txt_tmp"));
		assertEquals("false", run("sync.iscontentready()").toString());
	}
}
