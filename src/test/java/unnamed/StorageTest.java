/*
 * Tests of a client storing files on the emulator's file system: read and write permissions are
 * granted first, then the client starts with UseFileSystem and app/ as its folder. Saved files are
 * checked through the storage and on disk, and month names are checked against /language.desc.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Client.app;
import static unnamed.Client.run;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

/** File storage (UseFileSystem) and the strings of /language.desc. */
public class StorageTest {
	@BeforeClass
	public static void start() throws Exception {
		MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.read", 1);
		MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.write", 1);
		Client.start("UseFileSystem: true", "AppDirectory: app/");
	}

	@Test
	public void filesGoToTheApplicationFolderOfTheFileSystem() throws Exception {
		assertTrue(app.getStorage() instanceof FileManager);
		app.getStorage().saveFile("/CA/data.txt", "on disk".getBytes("UTF-8"));
		assertEquals("on disk", new String(app.getStorage().readBytes("/CA/data.txt"), "UTF-8"));
		// The emulator keeps the c root under .microemulator in the home folder, and AppDirectory
		// puts the file inside app.
		File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/app/CA/data.txt");
		assertEquals("on disk", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertEquals("Welcome", run("ui.title.text").toString());
	}

	@Test
	public void languageDescOverridesTheBuiltInStrings() {
		assertEquals("Janvier", LocaleStrings.getString("month0"));
		// Time 0 falls in January 1970, so the overridden month name shows.
		assertEquals("Janvier 1970", run("formatdate('MMMM yyyy', 0)").toString());
	}
}
