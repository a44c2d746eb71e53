package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.gardatro.midp.Main;

/** Test helper: starts the client (the MIDlet com.gardatro.midp.Main) in MicroEmulator without a window. */
public final class Client {
	/**
	 * One client per JVM: each launch replaces this, and the static helpers below all act on it.
	 */
	public static MidletApp app;

	/** Starts the MIDlet with the shipped JAD plus the given "Name: value" lines, and waits for a page. */
	public static MidletApp start(String... settings) throws Exception {
		launch(settings);
		// listener is the page shown; a page counts as ready only when it is set and neither
		// rendering nor loading.
		waitFor(() -> app.getScreen().listener != null && !app.isRendering() && !app.isLoadingPage());
		return app;
	}

	/** Starts the MIDlet without waiting for a page. */
	public static MidletApp launch(String... settings) throws Exception {
		// The shipped JAD is copied first and the settings are appended after it.
		File jad = File.createTempFile("client", ".jad");
		jad.deleteOnExit();
		FileOutputStream out = new FileOutputStream(jad);
		InputStream shipped = Client.class.getResourceAsStream("/client.jad");
		for (int b; (b = shipped.read()) != -1;) {
			out.write(b);
		}
		for (String line : settings) {
			// The shipped JAD must end with a line break, or the first setting joins its last
			// line.
			out.write((line + "\n").getBytes("UTF-8"));
		}
		out.close();
		// Headless context: NoUiDisplayComponent opens no window, and platformRequest refuses
		// every request.
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				// Resources come from the test classpath.
				return Client.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		Common common = new Common(context);
		List<String> params = new ArrayList<String>();
		// Record stores are kept in memory rather than on disk.
		params.add("--rms");
		params.add("memory");
		// The system class loader loads the MIDlet with the test's own classes, so the cast of
		// host to MidletApp below matches.
		params.add("--appclassloader");
		params.add("system");
		params.add(Main.class.getName());
		params.add("--propertiesjad");
		params.add(jad.getAbsolutePath());
		common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		MIDletBridge.setMicroEmulator(common);
		common.initMIDlet(true);
		// Reads Main's private field "host" by reflection; renaming that field breaks every test.
		Field host = Main.class.getDeclaredField("host");
		host.setAccessible(true);
		app = (MidletApp) host.get(MIDletBridge.getCurrentMIDlet());
		return app;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to ten seconds for the condition. */
	public static void waitFor(Condition condition) throws Exception {
		// Ten-second deadline, polled every 20 ms; an exception from holds() ends the wait at
		// once.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out");
			}
			Thread.sleep(20);
		}
	}

	/** The element of that name on the page shown, or null while none is or a page is loading. */
	public static UiComponent element(String name) {
		Page page = app.getScreen().listener;
		// Null while a page is rendering or loading, so callers poll it with waitFor.
		return page == null || app.isRendering() || app.isLoadingPage() ? null : page.findDescendant(name);
	}

	/** Runs script text as a handler of the current page and gives its value. */
	public static ScriptValue run(String script) {
		ChangeListener handler = app.createAction("test", -1, 0, new ScriptValue(script), app.getScreen().listener);
		// The cast requires the handler to yield a ScriptValue.
		return (ScriptValue) app.getPageEngine().invoke(handler, app.getScreen().listener);
	}
}
