package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Client.app;
import static unnamed.Client.element;
import static unnamed.Client.run;
import static unnamed.Client.waitFor;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** A page with every element, drawn and used through keys, touch and commands. */
public class UiTest {
	private static ScreenCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		Client.start("StartJS: /CA/test/startup.js", "StartXml: /CA/test/ui.xml");
		canvas = (ScreenCanvas) app.getScreen().canvas;
	}

	private static String focused() {
		return run("this.getfocuseditemname()").toString();
	}

	@Test
	public void everyElementIsBuiltAndDrawn() throws Exception {
		String[][] expected = { { "title", "TextLabel" }, { "b1", "ButtonElement" }, { "field", "ScreenImpl" },
				{ "line", "LineShape" }, { "rect", "RoundRect" }, { "oval", "Ellipse" }, { "img", "ImageElement" },
				{ "tick", "TickerItem" }, { "box", "ScrollContainer" }, { "lst", "LayoutContainer" },
				{ "grd", "FlowGridLayout" }, { "car", "ScrollLayout" }, { "sk", "SoftkeyElement" }, { "menu", "PageMenu" },
				{ "store", "StoreFrontButton" }, { "wrap", "WrappingList" }, { "nfc", "NonFocusingCarousel" },
				{ "included", "TextLabel" } };
		for (String[] e : expected) {
			assertNotNull(e[0], element(e[0]));
			assertEquals(e[0], e[1], element(e[0]).getClass().getSimpleName());
		}
		assertEquals(16, element("i2").y);
		waitFor(() -> app.getScreen().icon != null);
		int[] pixel = new int[1];
		// The green rectangle is drawn into the screen buffer.
		waitFor(() -> {
			app.getScreen().icon.image.getRGB(pixel, 0, 1, 15, 70, 1, 1);
			return (pixel[0] & 0xffffff) == 0x00ff00;
		});
	}

	@Test
	public void arrowKeysMoveFocusAndFireRunsOnclick() throws Exception {
		run("clicked = ''; ui.b1.focus()");
		canvas.keyPressed(-4);
		waitFor(() -> "ui.b2".equals(focused()));
		canvas.keyPressed(-5);
		waitFor(() -> "b2".equals(run("clicked").toString()));
	}

	@Test
	public void theSoftkeyAndTheMenuRunTheirScripts() throws Exception {
		run("clicked = ''");
		canvas.keyPressed(-6);
		waitFor(() -> "softkey".equals(run("clicked").toString()));
		MenuItemBase item = (MenuItemBase) ((PageMenu) element("menu")).findChild("item");
		assertNotNull(item.onClickHandler);
		canvas.commandAction(item.onClickHandler, canvas);
		assertEquals("menuitem", run("clicked").toString());
	}

	@Test
	public void aListSelectionGivesTheKeyOfTheItemChosen() throws Exception {
		String[] chosen = new String[1];
		new Thread(() -> chosen[0] = run("dialog.listselection('Colour', 'Blue', 'r:Red,b:Blue')").toString()).start();
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		waitFor(() -> display.getCurrent() instanceof List);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5);
		waitFor(() -> "b".equals(chosen[0]));
	}

	@Test
	public void anInputTakesMultiTapText() throws Exception {
		run("ui.field.focus()");
		for (int key : new int[] { '4', '4', '3', '3' }) {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
			Thread.sleep(100);
		}
		waitFor(() -> "he".equals(run("ui.field.value").toString()));
	}

	@Test
	public void aDragScrollsAContainer() throws Exception {
		ScrollContainer box = (ScrollContainer) element("box");
		int before = box.scrollTop;
		canvas.pointerPressed(40, 135);
		canvas.pointerDragged(40, 120);
		canvas.pointerDragged(40, 102);
		canvas.pointerReleased(40, 102);
		waitFor(() -> box.scrollTop > before);
		assertTrue(box.scrollTop <= box.contentHeight);
	}

	@Test
	public void imagesLoadFromStorageAndTransform() throws Exception {
		java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(raw);
		out.writeInt(4);
		out.writeInt(2);
		for (int i = 0; i < 8; i++) {
			out.writeInt(i < 4 ? 0xffff0000 : 0xff0000ff);
		}
		app.getStorage().saveFile("/CA/pic.raw", raw.toByteArray());
		ImageHolder image = app.getStorage().getResource("/CA/pic.raw?w=8&h=6&rotate=90", null, 1);
		assertEquals(8, image.getWidth());
		assertEquals(6, image.getHeight());
		int[] pixel = new int[1];
		// Turned clockwise, the red top row becomes the right-hand column.
		image.image.getRGB(pixel, 0, 1, 7, 0, 1, 1);
		assertEquals(0xff0000, pixel[0] & 0xffffff);
		assertTrue(image == app.getStorage().getResource("/CA/pic.raw?w=8&h=6&rotate=90", null, 1));
	}
}
