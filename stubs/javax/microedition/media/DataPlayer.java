// Stand-in for MMAPI (JSR 135) players, which MicroEmulator lacks: a player over the bytes of its
// source that runs the MMAPI states and clock, as a device with no speaker would. The duration
// comes from WAV and MP4/3GP headers and MIDI sequences (else it is unknown and playing goes on
// until stopped); MP4/3GP video also gives its picture size.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

final class DataPlayer implements Player, VolumeControl, VideoControl {
	private final String locator;
	private String type;
	byte[] data;
	private int state = UNREALIZED;
	private long duration = TIME_UNKNOWN;
	private int width, height;
	private long mediaTime = 0, startedAt;
	private int loops = 1, loopsLeft;
	private int level = 100;
	private boolean muted;
	private int displayMode = -1;
	private boolean visible, fullScreen;
	private final Vector listeners = new Vector();
	private Thread clock;

	DataPlayer(String locator, String type) {
		this.locator = locator;
		this.type = type;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Listeners hear of events on the thread that caused them, in order. */
	private void event(String event, Object data) {
		Vector copy = (Vector) listeners.clone();
		for (int i = 0; i < copy.size(); i++) {
			((PlayerListener) copy.elementAt(i)).playerUpdate(this, event, data);
		}
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("Player is closed");
		}
	}

	public synchronized void realize() throws MediaException {
		checkOpen();
		if (state != UNREALIZED) {
			return;
		}
		if (data == null) {
			boolean network = locator.startsWith("http");
			if (network) {
				event(PlayerListener.BUFFERING_STARTED, new Long(0));
			}
			try {
				String[] found = { type };
				InputStream in = Manager.open(locator, found);
				data = readAll(in);
				in.close();
				type = found[0];
			} catch (IOException e) {
				throw new MediaException("Cannot read " + locator + ": " + e.getMessage());
			}
			if (network) {
				event(PlayerListener.BUFFERING_STOPPED, new Long(0));
			}
		}
		duration = readDuration();
		state = REALIZED;
	}

	private static int int32(byte[] b, int i, boolean big) {
		return big ? (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff)
				: (b[i + 3] & 0xff) << 24 | (b[i + 2] & 0xff) << 16 | (b[i + 1] & 0xff) << 8 | (b[i] & 0xff);
	}

	private static int find(byte[] b, String tag) {
		for (int i = 0; i + 4 <= b.length; i++) {
			if (b[i] == tag.charAt(0) && b[i + 1] == tag.charAt(1) && b[i + 2] == tag.charAt(2) && b[i + 3] == tag.charAt(3)) {
				return i;
			}
		}
		return -1;
	}

	private long readDuration() throws MediaException {
		byte[] b = data;
		if (b.length >= 12 && find(b, "RIFF") == 0 && find(b, "WAVE") == 8) {
			int byteRate = 0;
			for (int i = 12; i + 8 <= b.length;) {
				int size = int32(b, i + 4, false);
				if (find(new byte[] { b[i], b[i + 1], b[i + 2], b[i + 3] }, "fmt ") == 0) {
					byteRate = int32(b, i + 16, false);
				} else if (find(new byte[] { b[i], b[i + 1], b[i + 2], b[i + 3] }, "data") == 0 && byteRate > 0) {
					return Math.min(size, b.length - i - 8) * 1000000L / byteRate;
				}
				i += 8 + size + (size & 1);
			}
			throw new MediaException("Invalid WAV data");
		}
		if (find(b, "MThd") == 0) {
			try {
				return javax.sound.midi.MidiSystem.getSequence(new ByteArrayInputStream(b)).getMicrosecondLength();
			} catch (Exception e) {
				throw new MediaException("Invalid MIDI data");
			}
		}
		int mvhd = find(b, "mvhd");
		if (mvhd > 0 && mvhd + 24 <= b.length) {
			int tkhd = find(b, "tkhd");
			if (tkhd > 0 && tkhd + 88 <= b.length) {
				width = int32(b, tkhd + 80, true) >>> 16;
				height = int32(b, tkhd + 84, true) >>> 16;
			}
			long scale = int32(b, mvhd + 16, true) & 0xffffffffL;
			long units = int32(b, mvhd + 20, true) & 0xffffffffL;
			return scale == 0 ? TIME_UNKNOWN : units * 1000000L / scale;
		}
		return TIME_UNKNOWN;
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		synchronized (this) {
			prefetch();
			if (state == STARTED) {
				return;
			}
			if (duration != TIME_UNKNOWN && mediaTime >= duration) {
				mediaTime = 0;
			}
			loopsLeft = loops;
			state = STARTED;
			startedAt = System.currentTimeMillis();
			clock = new Thread() {
				public void run() {
					tick(this);
				}
			};
			clock.start();
		}
		event(PlayerListener.STARTED, new Long(getMediaTime()));
	}

	/** Runs while the player plays: at its duration each loop ends with END_OF_MEDIA, the last stops. */
	private void tick(Thread self) {
		while (true) {
			String ended = null;
			synchronized (this) {
				if (clock != self || state != STARTED) {
					return;
				}
				if (duration != TIME_UNKNOWN && getMediaTime() >= duration) {
					ended = PlayerListener.END_OF_MEDIA;
					if (loopsLeft == -1 || --loopsLeft > 0) {
						mediaTime = 0;
						startedAt = System.currentTimeMillis();
					} else {
						mediaTime = duration;
						state = PREFETCHED;
						clock = null;
					}
				}
			}
			if (ended != null) {
				event(ended, new Long(duration));
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void stop() throws MediaException {
		synchronized (this) {
			checkOpen();
			if (state != STARTED) {
				return;
			}
			mediaTime = getMediaTime();
			state = PREFETCHED;
			clock = null;
		}
		event(PlayerListener.STOPPED, new Long(mediaTime));
	}

	public synchronized void deallocate() {
		checkOpen();
		if (state == STARTED) {
			mediaTime = getMediaTime();
			clock = null;
		}
		if (state >= PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		synchronized (this) {
			if (state == CLOSED) {
				return;
			}
			state = CLOSED;
			clock = null;
		}
		event(PlayerListener.CLOSED, null);
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			throw new IllegalStateException("Player is not realized");
		}
		mediaTime = Math.max(0, duration == TIME_UNKNOWN ? now : Math.min(now, duration));
		startedAt = System.currentTimeMillis();
		return mediaTime;
	}

	public synchronized long getMediaTime() {
		if (state == STARTED) {
			long now = mediaTime + (System.currentTimeMillis() - startedAt) * 1000L;
			return duration == TIME_UNKNOWN ? now : Math.min(now, duration);
		}
		return mediaTime;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return duration;
	}

	public String getContentType() {
		return type;
	}

	/**
	 * Unlike MMAPI, which throws IllegalStateException when the player is started or closed, this
	 * stub takes a new count in any state, and a started player uses it only from its next start.
	 */
	public void setLoopCount(int count) {
		if (count == 0) {
			throw new IllegalArgumentException("loop count 0");
		}
		loops = count;
	}

	public void addPlayerListener(PlayerListener listener) {
		if (listener != null) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	private boolean isVideo() {
		return type != null && type.startsWith("video/");
	}

	public Control[] getControls() {
		return isVideo() ? new Control[] { this, this } : new Control[] { this };
	}

	public Control getControl(String name) {
		if (name.endsWith("VolumeControl")) {
			return this;
		}
		return name.endsWith("VideoControl") && isVideo() ? this : null;
	}

	public void setMute(boolean mute) {
		muted = mute;
		event(PlayerListener.VOLUME_CHANGED, this);
	}

	public boolean isMuted() {
		return muted;
	}

	public int setLevel(int newLevel) {
		level = Math.max(0, Math.min(100, newLevel));
		event(PlayerListener.VOLUME_CHANGED, this);
		return level;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Returns null for both modes in this stub, whereas MMAPI returns the GUI object that shows
	 * the video for USE_GUI_PRIMITIVE.
	 */
	public Object initDisplayMode(int mode, Object arg) {
		if (displayMode != -1) {
			throw new IllegalStateException("Display mode already set");
		}
		if (mode != USE_GUI_PRIMITIVE && mode != USE_DIRECT_VIDEO) {
			throw new IllegalArgumentException("display mode " + mode);
		}
		displayMode = mode;
		return null;
	}

	/**
	 * Ignores the location in this stub; a real VideoControl moves the video on the canvas.
	 */
	public void setDisplayLocation(int x, int y) {
	}

	/**
	 * Checks the size but keeps nothing in this stub, where MMAPI scales the shown video.
	 */
	public void setDisplaySize(int w, int h) throws MediaException {
		if (w <= 0 || h <= 0) {
			throw new IllegalArgumentException("size " + w + "x" + h);
		}
	}

	/**
	 * Only stored in this stub: nothing is drawn, where a real VideoControl switches the video to
	 * full screen.
	 */
	public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
		fullScreen = fullScreenMode;
	}

	public int getSourceWidth() {
		return width;
	}

	public int getSourceHeight() {
		return height;
	}

	/**
	 * Only stored in this stub; a real VideoControl shows or hides the video.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
