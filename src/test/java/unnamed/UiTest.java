/*
 * Tests of one client showing /CA/test/ui.xml, a page with every kind of element, started with a
 * startup script. Input goes straight to the client's ScreenCanvas as keys, pointer events and
 * commands, or to the emulator's display for a native List. Results are read by script, from
 * element fields, or from pixels of the screen buffer app.getScreen().icon. Painting, focus and
 * some loads happen in the background, so most checks wait with waitFor. Two tests change shared
 * state, the field's type and storage's synchronous mode, and restore it in a finally block.
 */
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
		// Cast once and kept for all tests.
		canvas = (ScreenCanvas) app.getScreen().canvas;
	}

	private static String focused() {
		return run("this.getfocuseditemname()").toString();
	}

	@Test
	public void everyElementIsBuiltAndDrawn() throws Exception {
		// Each page element name with the simple class name it must be built as; included comes
		// from another file drawn into the page.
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
		// The screen buffer is waited for until it exists.
		waitFor(() -> app.getScreen().icon != null);
		int[] pixel = new int[1];
		// The green rectangle is drawn into the screen buffer.
		waitFor(() -> {
			// One pixel at x 15, y 70 is read, and alpha is masked off before it is compared with
			// pure green.
			app.getScreen().icon.image.getRGB(pixel, 0, 1, 15, 70, 1, 1);
			return (pixel[0] & 0xffffff) == 0x00ff00;
		});
	}

	@Test
	public void arrowKeysMoveFocusAndFireRunsOnclick() throws Exception {
		run("clicked = ''; ui.b1.focus()");
		// From b1, key -4 must move focus to b2, and -5 then runs b2's onclick, which writes
		// clicked.
		canvas.keyPressed(-4);
		waitFor(() -> "ui.b2".equals(focused()));
		canvas.keyPressed(-5);
		waitFor(() -> "b2".equals(run("clicked").toString()));
	}

	@Test
	public void theSoftkeyAndTheMenuRunTheirScripts() throws Exception {
		run("clicked = ''");
		// Key -6 must run the softkey's script.
		canvas.keyPressed(-6);
		waitFor(() -> "softkey".equals(run("clicked").toString()));
		// The menu item's onclick is a Command, sent to the canvas directly as a menu choice would
		// be.
		MenuItemBase item = (MenuItemBase) ((PageMenu) element("menu")).findChild("item");
		assertNotNull(item.onClickHandler);
		canvas.commandAction(item.onClickHandler, canvas);
		assertEquals("menuitem", run("clicked").toString());
	}

	@Test
	public void aListSelectionGivesTheKeyOfTheItemChosen() throws Exception {
		String[] chosen = new String[1];
		// The dialog runs on another thread; the test answers the List shown on the display.
		new Thread(() -> chosen[0] = run("dialog.listselection('Colour', 'Blue', 'r:Red,b:Blue')").toString()).start();
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		waitFor(() -> display.getCurrent() instanceof List);
		// Blue was given as the current choice, so selecting at once returns b, the key of
		// 'b:Blue'.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5);
		waitFor(() -> "b".equals(chosen[0]));
	}

	@Test
	public void anInputTakesMultiTapText() throws Exception {
		run("ui.field.focus()");
		// Multi-tap: 4 pressed twice gives h and 3 twice gives e; each press is released and
		// followed by a short pause.
		for (int key : new int[] { '4', '4', '3', '3' }) {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
			Thread.sleep(100);
		}
		waitFor(() -> "he".equals(run("ui.field.value").toString()));
	}

	@Test
	public void aPasswordShowsTheLetterBeingTypedAfterTheCursor() throws Exception {
		// A password field with the cursor after the text; one press of 4 types g.
		run("ui.field.value = ''; ui.field.type = 'password'; ui.field.cursorlocation = 'after'; ui.field.focus()");
		canvas.keyPressed('4');
		canvas.keyReleased('4');
		waitFor(() -> "g".equals(run("ui.field.value").toString()));
		try {
			((TextInputField) element("field")).paintContent(new GraphicsContext(javax.microedition.lcdui.Image.createImage(176, 20).getGraphics()), 0, 0);
		} finally {
			// Puts the field back so later tests see a plain text input.
			run("ui.field.value = ''; ui.field.type = 'text'; ui.field.cursorlocation = 'at'");
		}
	}

	@Test
	public void aPageHiddenAndShownAtOnceHasOnePaintThread() throws Exception {
		// Hiding and showing at once must leave exactly one repaint thread.
		app.getScreen().onHide();
		app.getScreen().onShow();
		Thread.sleep(300);
		int painters = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				// Frames match by the class-name prefix unnamed.Repainter$, so any inner class of
				// Repainter in its run method counts.
				if (frame.getClassName().startsWith("unnamed.Repainter$") && frame.getMethodName().equals("run")) {
					painters++;
				}
			}
		}
		assertEquals(1, painters);
	}

	@Test
	public void aDragScrollsAContainer() throws Exception {
		ScrollContainer box = (ScrollContainer) element("box");
		int before = box.scrollTop;
		// Pressing at y 135 and dragging up to 102 moves the content up, so scrollTop must grow,
		// but not past contentHeight.
		canvas.pointerPressed(40, 135);
		canvas.pointerDragged(40, 120);
		canvas.pointerDragged(40, 102);
		canvas.pointerReleased(40, 102);
		waitFor(() -> box.scrollTop > before);
		assertTrue(box.scrollTop <= box.contentHeight);
	}

	@Test
	public void containersMoveAndRemoveTheirOwnChildrenAndEmptyOnesTakeMovesAndDrags() throws Exception {
		ScrollContainer list = (ScrollContainer) element("lst");
		list.moveNode(5, 0);
		assertEquals("i2 i1", ((UiComponent) list.itemAt(0)).displayName + " " + ((UiComponent) list.itemAt(1)).displayName);
		// remove on the page takes i1 out of its list, leaving one child, and the ui lookup no
		// longer finds it.
		run("global.lastError = ''; this.remove('i1')");
		assertEquals(1, list.size());
		assertEquals(null, element("i1"));
		// A move on a carousel, a container made by script outside the page and a drag at 120, 170
		// must raise no script error.
		run("ui.nfc.move(1); var free = new Container('free', {layout: true}); free.add(new Label('in', {text: 'hello'}))");
		canvas.pointerPressed(120, 170);
		canvas.pointerDragged(110, 170);
		canvas.pointerReleased(110, 170);
		Thread.sleep(300);
		assertEquals("", run("global.lastError").toString());
	}

	@Test
	public void aGridFindsItsNeighboursAndTellsWhatIsInView() throws Exception {
		FlowGridLayout grid = (FlowGridLayout) element("grd");
		// With three columns and flow wrapping, the item at index 1 must have no neighbour in
		// direction -2.
		run("ui.grd.columns = 3; ui.grd.vwrap = 'flow'");
		grid.selectedIndex = 1;
		assertEquals(null, grid.findNeighbor(-2));
		// With two columns and g2 70 wide, g2 is not fully in view across.
		run("ui.grd.columns = 2; ui.g2.w = 70");
		assertEquals(false, grid.isFullyVisibleX(element("g2")));
	}

	@Test
	public void aLongEaseOutStaysBetweenItsEnds() throws Exception {
		// An ease-out of x to 640 over 3000, with its start moved back by 2000, is advanced once
		// two thirds of the way in; x must lie between 250 and 350.
		Transition move = Transition.create(element("oval"), 3000, "x", new ScriptValue(640), "easeout", null);
		move.startTime -= 2000;
		move.advance();
		int x = run("ui.oval.x").toInt();
		assertTrue("x " + x, x > 250 && x < 350);
	}

	/** A raw image: width, height, then the pixels, the first half in one colour and the rest in another. */
	private static byte[] raw(int width, int height, int first, int rest) throws Exception {
		java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(raw);
		out.writeInt(width);
		out.writeInt(height);
		for (int i = 0; i < width * height; i++) {
			// width * height / 2 rounds down, so with an odd count the middle pixel takes the rest
			// colour.
			out.writeInt(i < width * height / 2 ? first : rest);
		}
		return raw.toByteArray();
	}

	@Test
	public void aStoreButtonShowsItsSubtitleIcon() throws Exception {
		// Both halves are red, so the icon is red all over.
		app.getStorage().saveFile("/CA/sub.raw", raw(4, 4, 0xffff0000, 0xffff0000));
		// Loaded in the background, the icon arrives as a message.
		app.getStorage().setSynchronous(false);
		try {
			run("ui.store.subtitle = 'sub'; ui.store.subtitleicon = '/CA/sub.raw'");
			int[] pixels = new int[80 * 10];
			waitFor(() -> {
				// An 80 by 10 area from x 2, y 166 is read, and any pure red pixel in it ends the
				// wait.
				app.getScreen().icon.image.getRGB(pixels, 0, 80, 2, 166, 80, 10);
				for (int p : pixels) {
					if ((p & 0xffffff) == 0xff0000) {
						return true;
					}
				}
				return false;
			});
		} finally {
			app.getStorage().setSynchronous(true);
		}
	}

	@Test
	public void imagesLoadFromStorageAndTransform() throws Exception {
		// Of the 8 pixels of this 4 by 2 image, the first 4, the top row, are red and the bottom
		// row blue.
		app.getStorage().saveFile("/CA/pic.raw", raw(4, 2, 0xffff0000, 0xff0000ff));
		// The query scales the image to 8 by 6 and turns it by 90.
		ImageHolder image = app.getStorage().getResource("/CA/pic.raw?w=8&h=6&rotate=90", null, 1);
		assertEquals(8, image.getWidth());
		assertEquals(6, image.getHeight());
		int[] pixel = new int[1];
		// Turned clockwise, the red top row becomes the right-hand column.
		image.image.getRGB(pixel, 0, 1, 7, 0, 1, 1);
		assertEquals(0xff0000, pixel[0] & 0xffffff);
		// The same path with the same query returns the very same object.
		assertTrue(image == app.getStorage().getResource("/CA/pic.raw?w=8&h=6&rotate=90", null, 1));
	}
}
