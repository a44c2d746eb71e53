/*
 * Tests of one client started without extra settings, which opens /CA/index.xml; scripts sent with
 * Client.run drive the navigator and read the page. Pages are built in the background, so after
 * each navigator call the test waits until an element of the expected page exists. Errors are read
 * back from global.lastError, lastErrorCode and lastErrorLocation. Tests that leave the start page
 * return to it at their end, so the next test starts there again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Client.app;
import static unnamed.Client.run;
import static unnamed.Client.waitFor;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The client starts, navigates and reports errors. */
public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Client.start();
	}

	private static String title() {
		return run("ui.title.text").toString();
	}

	@Test
	public void startsOnTheStartPageAndGoesForwardAndBackWithFocus() throws Exception {
		assertEquals("/CA/index.xml", app.currentPage);
		assertEquals("Welcome", title());
		// Focus is set by script and read back by name with its ui. prefix.
		run("ui.next.focus()");
		assertEquals("ui.next", run("this.getfocuseditemname()").toString());
		run("navigator.next('/CA/page2.xml')");
		waitFor(() -> Client.element("back") != null);
		assertEquals("Second page", title());
		run("navigator.back()");
		waitFor(() -> Client.element("next") != null);
		assertEquals("/CA/index.xml", app.currentPage);
		// The returned page is also built in the background, so the restored focus on ui.next is
		// waited for as well.
		waitFor(() -> "ui.next".equals(run("this.getfocuseditemname()").toString()));
	}

	@Test
	public void executefocusedClicksTheFocusedElementAndRefreshReloads() throws Exception {
		// executefocused acts on ui.next, which leads to page2.
		run("ui.next.focus(); navigator.executefocused()");
		waitFor(() -> Client.element("back") != null);
		// The title is changed only in the shown page; refresh reloads it, so Second page comes
		// back.
		run("ui.title.text = 'changed'");
		run("navigator.refresh()");
		// Both conditions are needed: the old title element would fail only the text check while
		// the page is being rebuilt.
		waitFor(() -> Client.element("title") != null && "Second page".equals(title()));
		run("navigator.back()");
		waitFor(() -> Client.element("next") != null);
	}

	@Test
	public void aMissingPageGivesFileCannotBeOpenedToErrorCallback() throws Exception {
		run("navigator.next('/CA/missing.xml')");
		waitFor(() -> "File cannot be opened".equals(run("global.lastError").toString()));
		// The location is the page still shown.
		assertEquals("/CA/index.xml", run("global.lastErrorLocation").toString());
		assertEquals(5, run("global.lastErrorCode").toInt());
	}

	@Test
	public void aPageWhoseRootIsNoPageGivesCode4WithThePageAsLocation() throws Exception {
		// The file parses but its root is not a page, so the error is code 4 and its location is
		// the failing file, unlike a missing file, whose location is the page still shown.
		app.getStorage().saveFile("/CA/notpage.xml", "<label name='x' text='not a page' />".getBytes());
		run("global.lastError = ''; navigator.next('/CA/notpage.xml')");
		// indexOf > 0 requires the words after the start of the message.
		waitFor(() -> run("global.lastError").toString().indexOf("not SKML page") > 0);
		assertEquals("/CA/notpage.xml", run("global.lastErrorLocation").toString());
		assertEquals(4, run("global.lastErrorCode").toInt());
		run("navigator.back()");
		waitFor(() -> Client.element("next") != null);
	}

	@Test
	public void anErrorAfterAKeyPressBringsTheUpdateAlertWhoseBackGoesBackOnePage() throws Exception {
		run("navigator.next('/CA/page2.xml')");
		waitFor(() -> Client.element("back") != null);
		((ScreenCanvas) app.getScreen().canvas).keyPressed(53);
		// With updateOnError on, an error after the key press brings an alert instead of only a
		// report.
		app.updateOnError = true;
		// The script runs on another thread so this thread stays free to wait for the alert and
		// answer it.
		new Thread(() -> run("navigator.bogus()")).start();
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		waitFor(() -> display.getCurrent() instanceof Alert);
		// Turned off at once so later errors in this class bring no alert.
		app.updateOnError = false;
		assertTrue(((Alert) display.getCurrent()).getString().indexOf("navigator function: bogus") > 0);
		// cancelCommand is a private static field of MidpDialogs; it is read by reflection and
		// sent through the emulator's display as if the user chose it.
		Field back = MidpDialogs.class.getDeclaredField("cancelCommand");
		back.setAccessible(true);
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) back.get(null), display.getCurrent());
		waitFor(() -> Client.element("next") != null);
	}

	@Test
	public void backByNoStepsStaysOnThePage() throws Exception {
		run("navigator.next('/CA/page2.xml')");
		waitFor(() -> Client.element("back") != null);
		// back(0) must neither report an error nor stop the script: lastError stays empty and the
		// statement after it runs.
		run("global.lastError = ''; global.after = 0; navigator.back(0); global.after = 1;");
		assertEquals("", run("global.lastError").toString());
		assertEquals(1, run("global.after").toInt());
		assertEquals("/CA/page2.xml", app.currentPage);
		run("navigator.back()");
		waitFor(() -> Client.element("next") != null);
	}

	@Test
	public void anUnknownNavigatorFunctionStopsTheScriptWithCode3() throws Exception {
		// The unknown function ends the script at once, so after stays 0.
		run("global.after = 0; navigator.fly(); global.after = 1;");
		assertEquals("Invalid/unknown navigator function: fly", run("global.lastError").toString());
		assertEquals(3, run("global.lastErrorCode").toInt());
		assertEquals(0, run("global.after").toInt());
	}

	@Test
	public void aStoredSettingOverridesTheJad() throws Exception {
		// getSetting first gives the start setting; once writeFile stores a value under the same
		// name, that value is returned.
		assertTrue(app.getSetting("StartXml").equals("/CA/index.xml"));
		app.writeFile("StartXml", "/CA/page2.xml".getBytes());
		assertEquals("/CA/page2.xml", app.getSetting("StartXml"));
	}
}
