package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Client.app;
import static unnamed.Client.waitFor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** With file storage not granted and PromptForPermissions set, the client asks and does not start. */
public class PermissionTest {
	@Test
	public void theFilePermissionAlertStaysUntilDismissWhichEndsTheClient() throws Exception {
		// MicroEmulator has no private folder, so no root is found while the prompt is pending.
		Client.launch("UseFileSystem: true", "PromptForPermissions: true", "PermissionsPrompt: Allow file access");
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Display display = Display.getDisplay(midlet);
		waitFor(() -> app.getPageEngine() != null);
		// A fixed wait gives the alert time to show after the engine exists.
		Thread.sleep(500);
		assertTrue(display.getCurrent() instanceof Alert);
		Alert alert = (Alert) display.getCurrent();
		assertEquals("Allow file access", alert.getString());
		// No page is shown and the sync stays pending while permission is unanswered.
		assertNull(app.getScreen().listener);
		assertTrue(app.hasPendingSync());
		// Dismisses the alert through the display access, as a key press would.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
		// The context is null once the MIDlet has been destroyed.
		waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
	}
}
