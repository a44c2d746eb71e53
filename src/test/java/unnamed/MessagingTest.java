/*
 * Starts one client with the emulated contacts list and MMS spool redirected to temporary files,
 * then checks an SMS round trip, the MMS written to the spool, contact search and picking, and
 * installing, starting and deleting a MIDlet suite through the app loader. Results come back
 * either as script variables set by handlers, which are polled, or as files the emulator writes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Client.app;
import static unnamed.Client.run;
import static unnamed.Client.waitFor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.Test;

/** SMS, MMS, contacts and the app loader through the client's services and connectors. */
public class MessagingTest {
	private static File home;
	private static File spool;

	@BeforeClass
	public static void start() throws Exception {
		home = new File(System.getProperty("user.home"));
		File contacts = File.createTempFile("contacts", ".txt");
		// Each line is one contact as pipe-separated field=value pairs; two of the family names
		// start with Sm.
		Files.write(contacts.toPath(), ("name.family=Smith|name.given=Ann|tel.mobile=111\n"
				+ "name.family=Smythe|name.given=Bob|email.work=bob@example.org\n"
				+ "name.family=Jones|name.given=Cy|org=Acme\n").getBytes("UTF-8"));
		// Both properties are set before Client.start so the started client sees these paths.
		System.setProperty("pim.contacts", contacts.getPath());
		spool = Files.createTempDirectory("mms").toFile();
		System.setProperty("mms.spool", spool.getPath());
		Client.start("StartJS: /CA/test/startup.js", "StartXml: /CA/test/click.xml");
	}

	@Test
	public void anSmsToTheOwnPortReachesTheListener() throws Exception {
		run("global.rx = new Connector('sms://:5000'); rx.listen('onsms');");
		// The port opens in the background and reports 309 once it listens.
		waitFor(() -> run("smsCodes").toString().indexOf("309") >= 0);
		// Sent to the same port 5000 that rx listens on, so the client's own listener receives it.
		run("new Connector('sms://+1555:5000').sendMsg({text: 'hello there'}, 'onsms');");
		waitFor(() -> run("smsCodes").toString().indexOf("103") >= 0);
		assertEquals("hello there", run("rx.read()").toString());
		assertTrue(run("rx.from").toString().startsWith("sms://"));
	}

	@Test
	public void anMmsCarriesItsBodyAndAttachment() throws Exception {
		app.getStorage().saveFile("/CA/pic.txt", "picture".getBytes("UTF-8"));
		run("new Connector('mms://+4470').sendMsg({recipient: '+4470', body: 'see this', subject: 'Look', files: [{path: '/CA/pic.txt'}]})");
		// Each sent message gets a directory in the spool; the message file is waited for
		// separately because it may be written after the directory appears.
		waitFor(() -> spool.list() != null && spool.list().length == 1);
		File message = spool.listFiles()[0];
		waitFor(() -> new File(message, "message").exists());
		String header = new String(Files.readAllBytes(new File(message, "message").toPath()), "UTF-8");
		assertTrue(header, header.contains("To: mms://+4470") && header.contains("Subject: Look"));
		// The body is the first part and the attached file the second.
		assertEquals("see this", new String(Files.readAllBytes(new File(message, "part0").toPath()), "UTF-8"));
		assertEquals("picture", new String(Files.readAllBytes(new File(message, "part1").toPath()), "UTF-8"));
	}

	@Test
	public void contactsAreSearchedByFamilyNameAndPicked() throws Exception {
		run("contactsmanager.init('Sm'); global.found = contactsmanager.retrievenext(5);");
		// The prefix Sm matches Smith and Smythe but not Jones; init with no argument below
		// matches all three.
		assertEquals(2, run("found.length").toInt());
		assertEquals("Smith", run("found[0].familyname").toString());
		assertEquals("111", run("found[0].mobilephone").toString());
		run("contactsmanager.init(); global.all = contactsmanager.retrievenext(5);");
		assertEquals(3, run("all.length").toInt());
		run("contactsmanager.selectcontact('onpick')");
		// The picked contact is given as given name then family name.
		waitFor(() -> "Ann Smith".equals(run("picked").toString()));
	}

	private static File suite(String name, String jad) throws Exception {
		File jar = new File(home, ".microemulator/filesystem/c/" + name + ".jar");
		jar.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		// The JAR is closed before its length is read, so MIDlet-Jar-Size matches the file on
		// disk.
		Files.write(new File(jar.getParentFile(), name + ".jad").toPath(),
				(jad + "MIDlet-Jar-Size: " + jar.length() + "\n").getBytes("UTF-8"));
		return jar;
	}

	@Test
	public void theAppLoaderInstallsListsStartsAndDeletesASuite() throws Exception {
		suite("game", "MIDlet-Name: Game\nMIDlet-Vendor: V\nMIDlet-Version: 1.0\nMIDlet-1: Game,,g.Game\n");
		run("installLog = ''; apploader.installmidlet('Game', 'file:///c/game.jad', 'file:///c/game.jar', 'oninstall')");
		waitFor(() -> run("installLog").toString().indexOf("2 ") >= 0);
		assertEquals("0 1 2 ", run("installLog").toString());
		run("global.apps = apploader.getmidlets()");
		assertEquals("Game", run("apps[0].name").toString());
		assertEquals("g.Game", run("apps[0].classname").toString());
		assertEquals("true", run("apploader.startmidlet(apps[0])").toString());
		assertEquals("true", run("apploader.isrunning(apps[0])").toString());
		run("installLog = ''; apploader.deletemidlet('Game', apps[0], 'oninstall')");
		waitFor(() -> run("installLog").toString().indexOf("2 ") >= 0);
		assertEquals("false", run("apploader.isinstalled(apps[0])").toString());
		// This JAD has no MIDlet-Vendor line, and installing it is expected to report -1.
		suite("broken", "MIDlet-Name: Broken\nMIDlet-Version: 1.0\nMIDlet-1: B,,b.B\n");
		run("installLog = ''; apploader.installmidlet('Broken', 'file:///c/broken.jad', 'file:///c/broken.jar', 'oninstall')");
		waitFor(() -> run("installLog").toString().indexOf("-1") >= 0);
	}
}
