/*
 * Tests of content sync against a ContentServer running in this process on a temporary folder. The
 * folder is filled before the client starts; the server is built with port 0, and its actual port,
 * read with getPort, goes into the SKServer setting. A sync clears syncLog, calls sync.dosync with
 * the callback name cb, and waits until the log holds 5:0 and sync.isupdating() is false. Results
 * are read from syncLog, from client storage and from the folder, and the server is stopped after
 * all tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Content sync against the stand-in content server. */
public class SyncTest {
	private static File folder;
	private static ContentServer server;

	@BeforeClass
	public static void start() throws Exception {
		folder = Files.createTempDirectory("content").toFile();
		write("CA/hello.txt", "hi");
		write("CA/gone.txt", "soon gone");
		write("packages/pkg/CA/extra.txt", "from a package");
		// One root with channel 7, not subscribed, and text with an escaped ampersand, used by the
		// subscription test.
		write("CH/channels.xml", "<channel name=\"root\" id=\"0\"><channel id=\"7\" name=\"news\" subscribed=\"false\"/>"
				+ "Sport &amp; weather</channel>");
		server = new ContentServer(folder, 0);
		server.start();
		Client.start("StartJS: /CA/test/startup.js", "StartXml: /CA/test/click.xml",
				"SKServer: http://127.0.0.1:" + server.getPort() + "/", "SKServlet: sync");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static void write(String name, String text) throws Exception {
		File f = new File(folder, name);
		// Parent folders are made first, so nested names such as packages/pkg/CA/extra.txt can be
		// written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	private static String stored(String name) throws Exception {
		return new String(app.getStorage().readBytes(name), "UTF-8");
	}

	private static String sync() throws Exception {
		run("syncLog = ''; sync.dosync('cb')");
		waitFor(() -> run("syncLog").toString().indexOf("5:0") >= 0 && !run("sync.isupdating()").toBoolean());
		return run("syncLog").toString();
	}

	@Test
	public void syncDownloadsChangesAndDeletes() throws Exception {
		String log = sync();
		assertTrue(log, log.indexOf("1:0") >= 0);
		assertEquals("hi", stored("/CA/hello.txt"));
		assertEquals("soon gone", stored("/CA/gone.txt"));
		// Nothing changed on the server, so the second sync must not log 1:0.
		log = sync();
		assertFalse("up to date: " + log, log.indexOf("1:0") >= 0);
		// One file changed and one deleted on the server; the next sync must update the first in
		// storage and remove the second.
		write("CA/hello.txt", "hello again");
		new File(folder, "CA/gone.txt").delete();
		sync();
		assertEquals("hello again", stored("/CA/hello.txt"));
		assertFalse(app.getStorage().exists("/CA/gone.txt"));
		// A partial file left from an earlier sync goes into the manifest, and the sync still ends.
		app.getStorage().saveFile("/CA/half.txt_partial", "ha".getBytes("UTF-8"));
		sync();
		// Deleted so the partial file does not reach later syncs.
		app.getStorage().deleteFile("/CA/half.txt_partial");
	}

	private static void waitForLog() throws Exception {
		waitFor(() -> run("syncLog").toString().indexOf("5:0") >= 0 && !run("sync.isupdating()").toBoolean());
	}

	@Test
	public void grabpackageWritesThePackagesFiles() throws Exception {
		// A missing local package is a local file error, and the next download still runs.
		run("syncLog = ''; sync.grabpackage('file:///CA/none.pkg', 'cb')");
		// Only the 0:-3 entry is waited for, not the end of a sync.
		waitFor(() -> run("syncLog").toString().indexOf("0:-3") >= 0);
		// The package comes over http from the server's package path, whose files are under
		// packages/pkg in the folder.
		run("syncLog = ''; sync.grabpackage('http://127.0.0.1:" + server.getPort() + "/package/pkg', 'cb')");
		waitForLog();
		assertEquals("from a package", stored("/CA/extra.txt"));
	}

	@Test
	public void additemAndSendUploadAFileThatComesBackApplied() throws Exception {
		app.getStorage().saveFile("/CA/up.txt", "uploaded".getBytes("UTF-8"));
		// additem queues the stored file and send uploads it; the server writes it into its
		// folder.
		run("syncLog = ''; sync.additem('/CA/up.txt', 0); sync.send('cb')");
		waitForLog();
		assertEquals("uploaded", new String(Files.readAllBytes(new File(folder, "CA/up.txt").toPath()), "UTF-8"));
		assertTrue("applied: " + run("syncLog"), run("syncLog").toString().indexOf("1:0") >= 0);
	}

	@Test
	public void subscribingToAChannelAndCommittingReachesTheServer() throws Exception {
		// A sync runs first so the client has the channel list.
		sync();
		// item(0) of the root is channel 7, its only child in channels.xml.
		run("syncLog = ''; var news = channelmanager.getroot().item(0); news.subscribe(); channelmanager.commit('cb')");
		waitForLog();
		String subscriptions = new String(Files.readAllBytes(new File(folder, "subscriptions.txt").toPath()), "UTF-8");
		assertTrue(subscriptions, subscriptions.indexOf("channelId=7&activity=subscribeToChannel") >= 0);
		// The reports went once, and the text of a channel stays whole.
		assertEquals("false", run("channelmanager.commit('cb')").toString());
		// The &amp; in channels.xml comes back from getxml as a plain &.
		assertTrue(run("channelmanager.getroot().getxml()").toString().indexOf(">Sport & weather<") > 0);
	}

	@Test
	public void anHttpConnectorCallsItsHandlerWithTheBody() throws Exception {
		// The connector is kept in global.http so it can still be read after this script ends;
		// onhttp is the handler named for its replies.
		run("httpCodes = ''; global.http = new Connector('http://127.0.0.1:" + server.getPort() + "/package/pkg'); http.sendMsg({}, 'onhttp')");
		waitFor(() -> run("httpCodes").toString().indexOf("103") >= 0);
		assertTrue(run("http.read()").toString().startsWith("xor none"));
	}
}
