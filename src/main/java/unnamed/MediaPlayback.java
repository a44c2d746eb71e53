/*
 * Plays audio or video through the MMAPI Player for script commands and reports progress and state
 * back with sendEvent. playMedia and playVideo first close any earlier playback and register this
 * object as the "multimedia" service. They then create a Player from a network URL or a stored
 * file, and prepare realizes it, prefetches it, sets looping, sets up the video display when
 * playing is set, and starts it. A one-second timer reports position and duration, and
 * playerUpdate turns player events into script events. close tears all of this down and runs
 * before each new playback and on end, error and close events.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class MediaPlayback extends MultimediaPlayer implements PlayerListener {

    private Player player;
    private boolean playing2 = false;
    private VideoControl videoControl;
    private int volume = 100;
    /**
     * Static, so the stream opened for a stored file is shared by all instances. close releases it
     * and sets it back to null.
     */
    private static InputStream stream = null;
    private Timer timer;
    /**
     * Last position, in milliseconds, sent by the timer. It lets an update go out only when the
     * position changes.
     */
    private long mediaTime;

    public final void playerUpdate(Player player, String event, Object eventData) {
        long pos;
        // With loopCount 0 or less, end-of-media is ignored, because prepare set the player to
        // loop forever. Otherwise each end counts one loop down. At zero the position is read in
        // milliseconds before close discards the player, e.g. 93500000 microseconds gives 93500.
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            if (loopCount <= 0) {
                return;
            }
            if (loopCount > 0) {
                --loopCount;
            }
            if (loopCount == 0) {
                pos = player.getMediaTime() / 1000L;
                close();
                playing2 = false;
                if (player != null) {
                    sendEvent(7, "0", pos, pos);
                }
            }
        } else if (event.equals(PlayerListener.STARTED)) {
            // playing2 makes STARTED report once per playback and hide the loading message. A
            // restart after setPlaying(false) does not clear it, so no second start event is sent.
            if (!playing2) {
                sendEvent(1, "0", 0L, 0L);
                context.showMessage(false, null);
                playing2 = true;
            }
        } else if (event.equals(PlayerListener.CLOSED)) {
            // A player closed from elsewhere still goes through close, so the timer, video control
            // and stream are released.
            close();
            playing2 = false;
        } else if (event.equals(PlayerListener.BUFFERING_STARTED)) {
            sendEvent(4, "0", 0L, 0L);
        } else if (event.equals(PlayerListener.BUFFERING_STOPPED)) {
            sendEvent(5, "0", 0L, 0L);
        } else if (event.equals(PlayerListener.ERROR)) {
            sendEvent(6, eventData.toString(), 0L, 0L);
            playing2 = false;
        }
    }

    public final void setPlaying(boolean playing) {
        if (player != null) {
            try {
                // State 300 is Player.PREFETCHED and 400 is Player.STARTED. Start needs ready,
                // which is cleared on start and set on stop, so repeated calls with the same flag
                // do nothing.
                int state = player.getState();
                if (playing && state == 300 && ready) {
                    ready = false;
                    try {
                        // A prefetch failure is ignored so start still runs. A MediaException from
                        // start or stop is dropped below.
                        player.prefetch();
                    } catch (Exception _e) {
                    }
                    player.start();
                } else if (!playing && state == 400) {
                    ready = true;
                    player.stop();
                }
            } catch (MediaException _e) {
            }
        }
    }

    public final void playMedia(Statement statement) {
        // Closing first means an earlier player, timer and stream never outlive the new request.
        close();
        context.registerService("multimedia", this);
        try {
            initFromCommand(statement);
            context.showMessage(true, LocaleStrings.getString("loading_audio"));
            try {
                player = createPlayer(sourceUrl, mimeType, this);
            } catch (OutOfMemoryError error) {
                close();
                sendEvent(6, new StringBuffer()
                                .append("File ").append(sourceUrl)
                                .append(" is too big. There is not enough free memory to play this file.")
                                .toString(), 0L,
                        0L);
            }
            if (player == null) {
                context.showMessage(false, null);
                return;
            }
            // prepare also starts the player, so the position timer begins after playback has
            // begun.
            player = prepare(player, loopCount);
            startPositionTimer();
        } catch (Exception error) {
            error.printStackTrace();
            close();
            sendEvent(6, error.getMessage(), 0L, 0L);
        }
    }

    public final void playVideo(Statement statement) {
        close();
        context.registerService("multimedia", this);
        readParameters(statement);
        try {
            context.showMessage(true, "Loading video");
            // playing is set before prepare so that prepare sets up the VideoControl. Clearing
            // ready afterwards keeps setPlaying(true) from restarting the player until a stop sets
            // it again.
            playing = true;
            player = createPlayer(sourceUrl, mimeType, this);
            player = prepare(player, loopCount);
            ready = false;
            startPositionTimer();
        } catch (MediaException error) {
            close();
            sendEvent(6, error.getMessage(), 0L, 0L);
        }
    }

    public final void setVolume(int volume) {
        VolumeControl volumeControl;
        // The level is applied only when a player exists, the current command has at least one
        // parameter and the player offers a VolumeControl. It is clamped to 0..100 first, so 150
        // becomes 100 and -5 becomes 0.
        if (player != null && currentCommand.params.length >= 1 &&
                (volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl")) != null) {
            this.volume = volume;
            if (this.volume > 100) {
                this.volume = 100;
            } else if (this.volume < 0) {
                this.volume = 0;
            }
            volumeControl.setLevel(this.volume);
        }
    }

    public final int getVolume() {
        VolumeControl volumeControl;
        // Reads the live level when a VolumeControl is available, and otherwise the last stored
        // value, which starts at 100.
        if (player != null && (volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl")) != null) {
            return volumeControl.getLevel();
        }
        return volume;
    }

    public final void stopPlayer() {
        if (player == null) {
            return;
        }
        try {
            // A stop error is ignored so onClosed still runs.
            player.stop();
        } catch (Exception _e) {
        }
        onClosed();
    }

    public final int getDuration() {
        // Duration in milliseconds from the microseconds that Player reports, available only while
        // started. Otherwise it returns -1.
        if (player != null && player.getState() == 400) {
            return (int) (player.getDuration() / 1000L);
        }
        return -1;
    }

    public final void setPosition(int position) {
        // position is in milliseconds. The call is ignored without a player, with a negative
        // duration or when the player is not started.
        if (player == null || player.getDuration() < 0L || player.getState() != 400) {
            return;
        }
        try {
            // Both sides are in microseconds, e.g. 120000 ms becomes 120000000, which is above a
            // 90000000 duration and so fails.
            if (player.getDuration() < position * 1000) {
                throw new MediaException(new StringBuffer()
                        .append("The new position is bigger than the duration. Device duration: ")
                        .append(player.getDuration())
                        .append(" set duration: ").append(currentCommand.params[0].toInt() * 1000)
                        .toString());
            }
            player.setMediaTime(position * 1000);
        } catch (MediaException error) {
            // A failed seek ends playback through onClosed, sends event 6 and is rethrown as an
            // ErrorException for the script.
            if (player != null) {
                onClosed();
            }
            sendEvent(6, error.getMessage(), 0L, 0L);
            throw new ErrorException(new ErrorInfo(new StringBuffer()
                    .append("Error during setposition: ").append(error.getMessage()).toString(), "", 3));
        }
    }

    private void startPositionTimer() {
        // An existing Timer is reused. close cancels and discards it, so each playback gets a
        // fresh one. The task runs at once and then every second.
        if (timer == null) {
            timer = new Timer();
        }
        TimerTask task = new TimerTask() {
            public final void run() {
                long pos;
                // An update is sent only when the millisecond position changed since the last
                // tick. When the reported duration is below the position, the position is sent as
                // the duration.
                if ((pos = player.getMediaTime() / 1000L) != mediaTime) {
                    long duration;
                    if ((duration = player.getDuration() / 1000L) != -1L
                            && duration < pos) {
                        duration = pos;
                    }
                    sendEvent(0, "0", pos, duration);
                    mediaTime = pos;
                }
                // While a playvideo command is current, each tick re-applies a backlight level of
                // 100 through DeviceControl.
                if (currentCommand.type.equals("playvideo")) {
                    DeviceControl.setLights(0, 100);
                }
            }
        };
        timer.schedule(task, 0L, 1000L);
    }

    private Player prepare(Player player, int loopCount) throws MediaException {
        // A cancelled playback and a missing player both become a MediaException, which the
        // callers report as event 6.
        if (stopped) {
            throw new MediaException("Playback cancelled");
        }
        if (player == null) {
            throw new MediaException("Could not create player");
        }
        player.realize();
        player.prefetch();
        // A positive count loops that many times. Zero or less loops without end (-1), which is
        // why playerUpdate ignores end-of-media then.
        if (loopCount > 0) {
            player.setLoopCount(loopCount);
        } else {
            player.setLoopCount(-1);
        }
        this.loopCount = loopCount;
        // Video setup runs only when playing is set, as playVideo does.
        if (playing) {
            videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
            if (videoControl != null) {
                Canvas canvas = (Canvas) context.getScreen().canvas;
                try {
                    // The display mode flags depend on the rotation angle
                    switch (syncOffset) {
                        case 90:
                            videoControl.initDisplayMode(81, canvas);
                            break;
                        case 180:
                            videoControl.initDisplayMode(49, canvas);
                            break;
                        case 270:
                            videoControl.initDisplayMode(97, canvas);
                            break;
                        default:
                            syncOffset = 0;
                            videoControl.initDisplayMode(1, canvas);
                            break;
                    }
                } catch (IllegalArgumentException _e) {
                    // A display mode the device rejects falls back to mode 1 with angle 0.
                    syncOffset = 0;
                    videoControl.initDisplayMode(1, canvas);
                }
                // A negative left or top places the video at the origin.
                if (left >= 0 && top >= 0) {
                    videoControl.setDisplayLocation(left, top);
                } else {
                    videoControl.setDisplayLocation(0, 0);
                }
                ensureNaturalSize();
                // A missing dimension keeps the natural aspect ratio, e.g. width 176 with a
                // natural size of 320x240 gives height 176*240/320 = 132. With neither dimension
                // given, the source size is used.
                if (width > 0 && height > 0) {
                    videoControl.setDisplaySize(width, height);
                } else if (width > 0) {
                    videoControl.setDisplaySize(width, width * naturalHeight / naturalWidth);
                } else if (height > 0) {
                    videoControl.setDisplaySize(height * naturalWidth / naturalHeight, height);
                } else {
                    videoControl.setDisplaySize(videoControl.getSourceWidth(), videoControl.getSourceHeight());
                }
                // The video becomes visible at once only when autoStart is set.
                videoControl.setVisible(autoStart);
            }
        }
        context.showMessage(false, null);
        player.start();
        return player;
    }

    private Player createPlayer(String url, String mimeType, PlayerListener listener) throws MediaException {
        try {
            try {
                // Network URLs go straight to Manager, and anything else is resolved through
                // storage. Without a MIME type, Manager is tried on the resolved path first. If
                // that fails, the type is derived from the path and the file is opened as a
                // stream.
                if (url.startsWith("http") || url.startsWith("https") || url.startsWith("rtsp")) {
                    player = Manager.createPlayer(url);
                } else {
                    String resolved = context.getStorage().resolvePath(url);
                    if (mimeType == null || mimeType.trim().length() == 0) {
                        try {
                            player = Manager.createPlayer(resolved);
                            return player;
                        } catch (Exception error) {
                            mimeType = getMimeType(resolved);
                        }
                    }
                    stream = context.getStorage().openStream(resolved);
                    player = Manager.createPlayer(stream, mimeType);
                }
            } finally {
                // The listener is attached whenever a player exists, even if a later step threw.
                if (player != null) {
                    player.addPlayerListener(listener);
                }
            }
        } catch (Exception error) {
            // Every failure here becomes a MediaException carrying the original message.
            error.printStackTrace();
            throw new MediaException(error.getMessage());
        }
        return player;
    }

    public final void close() {
        // Each step clears its field, so close can run again safely on an empty object. Exceptions
        // from the video, timer or player steps are dropped, yet the stream is still closed and
        // System.gc requested in finally.
        try {
            if (videoControl != null) {
                videoControl.setVisible(false);
                videoControl = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (player != null) {
                player.removePlayerListener(this);
                player.close();
                player = null;
            }
        } catch (Exception _e) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            } catch (IOException _e) {
            }
            System.gc();
        }
        if (context != null) {
            context.showMessage(false, null);
        }
        // The paint flag is reset only after video playback, which sets playing.
        if (playing) {
            context.getScreen().setPaintFlag(false);
        }
        if (context != null) {
            context.unregisterService("multimedia");
        }
    }

    public final void setVisible(boolean visible) {
        if (videoControl != null) {
            autoStart = visible;
            videoControl.setVisible(visible);
        }
    }

    public final boolean isReady() {
        return ready;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final boolean isPlaying() {
        return playing;
    }

    /**
     * Each call toggles full screen, with dirty tracking the current mode. A MediaException leaves
     * the flag unchanged.
     */
    public final void setFullScreen() {
        if (videoControl != null) {
            try {
                if (!dirty) {
                    videoControl.setDisplayFullScreen(true);
                    dirty = true;
                } else {
                    videoControl.setDisplayFullScreen(false);
                    dirty = false;
                }
            } catch (MediaException _e) {
            }
        }
    }

    public final void setLoopCount(int loopCount) {
        // The value goes into syncOffset, the angle that prepare switches on to pick a display
        // mode.
        syncOffset = loopCount;
    }

    public final int getNaturalHeight() {
        // Returns -1 until a video control exists, and likewise in getNaturalWidth.
        if (videoControl != null) {
            return videoControl.getSourceHeight();
        }
        return -1;
    }

    public final int getNaturalWidth() {
        if (videoControl != null) {
            return videoControl.getSourceWidth();
        }
        return -1;
    }

    public final void setSize(int width, int height) throws Exception {
        if (videoControl != null) {
            videoControl.setDisplaySize(width, height);
        }
    }

    public final void setLocation(int x, int y) {
        if (videoControl != null) {
            videoControl.setDisplayLocation(x, y);
        }
    }
}
