package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Client.app;
import static unnamed.Client.waitFor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** With file storage not granted and PromptForPermissions set, the client asks and does not start. */
public class PermissionTest {
	@Test
	public void theFilePermissionAlertIsShownInsteadOfTheStartPage() throws Exception {
		Client.launch("UseFileSystem: true", "PromptForPermissions: true", "AppDirectory: app/", "PermissionsPrompt: Allow file access");
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		waitFor(() -> display.getCurrent() instanceof Alert);
		assertEquals("Allow file access", ((Alert) display.getCurrent()).getString());
		Thread.sleep(500);
		assertNull(app.getScreen().listener);
		assertTrue(app.hasPendingSync());
	}
}
