/*
 * Exercises the device, multimedia and QA script services against one client started once for the
 * whole class. Script text runs through Client.run, and results are checked either in the returned
 * value or directly in the client's storage. Inputs such as sound, video and text files are
 * written through ResourceStore first, and asynchronous effects are polled with waitFor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Client.app;
import static unnamed.Client.element;
import static unnamed.Client.run;
import static unnamed.Client.waitFor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The device, multimedia and QA services, and the video element. */
public class DeviceTest {
	@BeforeClass
	public static void start() throws Exception {
		// Set before the client starts so the emulated device reports this locale and battery
		// level; fr-FR gives language fr and country FR below.
		System.setProperty("microedition.locale", "fr-FR");
		System.setProperty("sensor.battery_charge", "64");
		Client.start("StartJS: /CA/test/startup.js", "StartXml: /CA/test/click.xml");
	}

	private static String text(String script) {
		return run(script).toString();
	}

	@Test
	public void deviceInformationAndFiles() throws Exception {
		assertEquals("fr", text("device.getlanguagecode()"));
		assertEquals("FR", text("device.getcountrycode()"));
		app.getStorage().saveFile("/CA/docs/a.txt", "a".getBytes());
		assertEquals("true", text("device.fileexists('/CA/docs/a.txt')"));
		run("device.copyfile('/CA/docs/a.txt', '/CA/docs/b.txt'); device.movefile('/CA/docs/a.txt', '/CA/docs/c.txt')");
		// After the copy and the move only b.txt and c.txt remain, and the listing is expected to
		// hold four entries with the folder path at index 1.
		String listed = text("device.listfiles('/CA/docs/', '*').length") + " " + text("device.listfiles('/CA/docs/', '*')[1]");
		assertEquals("4 /CA/docs/", listed);
		assertTrue(app.getStorage().exists("/CA/docs/b.txt"));
		assertFalse(app.getStorage().exists("/CA/docs/a.txt"));
		run("device.deletefile('/CA/docs/b.txt')");
		assertFalse(app.getStorage().exists("/CA/docs/b.txt"));
		assertTrue(run("device.getdiskfreespace()").toInt() > 0);
		assertEquals(64, run("device.getbatterystatus('onbattery')").toInt());
		// The battery variable is filled in asynchronously, so it is polled rather than read once.
		waitFor(() -> run("battery").toInt() == 64);
	}

	/**
	 * Reads a little-endian 32-bit int starting at index i, the byte order of the BMP header
	 * fields.
	 */
	private static int intAt(byte[] b, int i) {
		return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
	}

	/** A WAV of the given length in ms: 8 kHz, 8 bits, mono. */
	private static byte[] wav(int ms) throws Exception {
		// At 8000 one-byte samples per second each millisecond is 8 bytes, so 300 ms gives 2400
		// data bytes. DataOutputStream writes big-endian, hence the reverseBytes calls for the
		// little-endian RIFF fields, and 36 is the header length after the first size field.
		int size = 8 * ms;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + size));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(size));
		out.write(new byte[size]);
		return bytes.toByteArray();
	}

	@Test
	public void aStoredWavPlaysTwiceToItsEndWithItsHandlerCodes() throws Exception {
		app.getStorage().saveFile("/CA/beep.wav", wav(300));
		run("mediaCodes = ''; multimedia.play('/CA/beep.wav', 2, 'audio/x-wav', 'onmedia')");
		assertEquals(300, run("multimedia.getduration()").toInt());
		// Polls until code 7 has been reported and then requires the first reported code to be 1.
		waitFor(() -> text("mediaCodes").indexOf("7") >= 0);
		assertTrue(text("mediaCodes"), text("mediaCodes").startsWith("1 "));
	}

	@Test
	public void aVideoElementStartsAndStops() throws Exception {
		// An MP4 whose movie lasts 1 s and whose track is 320 by 240.
		java.nio.ByteBuffer mp4 = java.nio.ByteBuffer.allocate(160);
		// Box names and values go at fixed offsets in a zero-filled 160-byte buffer: a timescale
		// of 1000 and a duration of 1000 give the 1 s movie, and the track size is 16.16 fixed
		// point, so 320 << 16 stands for 320.
		mp4.putInt(8).put("ftyp".getBytes()).position(20);
		mp4.put("mvhd".getBytes()).position(36);
		mp4.putInt(1000).putInt(1000).position(60);
		mp4.put("tkhd".getBytes()).position(140);
		mp4.putInt(320 << 16).putInt(240 << 16);
		app.getStorage().saveFile("/CA/clip.mp4", mp4.array());
		run("navigator.next('/CA/test/video.xml')");
		waitFor(() -> element("clip") != null);
		run("ui.clip.play()");
		waitFor(() -> run("ui.clip.isPlaying()").toBoolean());
		// A width alone keeps the track's aspect ratio.
		MultimediaPlayer player = (MultimediaPlayer) app.getService("multimedia");
		player.setDimensions(160, 0);
		// With the 320 by 240 track, 160 * 240 / 320 gives the expected height of 120.
		assertEquals(160 + "x" + 120, player.width + "x" + player.height);
		run("ui.clip.stop()");
		waitFor(() -> !run("ui.clip.isPlaying()").toBoolean());
	}

	@Test
	public void screenHashesTellAChangedScreenAndTheScreenGoesToBmp() throws Exception {
		run("qatest.open('/CA/qa/'); qatest.screencapture(); qatest.calculatehash('a')");
		assertEquals("true", text("qatest.screencapture(); qatest.comparehash('a')"));
		run("this.bgcolor = 0xff0000");
		// Gives the page time to repaint in red before the next capture, which must then differ
		// from hash a.
		Thread.sleep(500);
		assertEquals("false", text("qatest.screencapture(); qatest.comparehash('a')"));
		// A hash name of 128 characters or more is read back after close and open.
		String name = new String(new char[130]).replace('\0', 'n');
		run("qatest.calculatehash('" + name + "'); qatest.close(); qatest.open('/CA/qa/')");
		assertEquals("true", text("qatest.screencapture(); qatest.comparehash('" + name + "')"));
		run("qatest.exportasbmp('shot.bmp')");
		byte[] bmp = app.getStorage().readBytes("/CA/qa/shot.bmp");
		assertEquals('B', bmp[0]);
		assertEquals('M', bmp[1]);
		// The header's file size and image size match the file.
		assertEquals(bmp.length, intAt(bmp, 2));
		// 54 is the 14-byte file header plus the 40-byte info header, so the image size field must
		// hold the rest of the file.
		assertEquals(bmp.length - 54, intAt(bmp, 34));
	}
}
