package unnamed;

/**
 * &lt;Video&gt; element display item.
 * 
 */
public final class VideoWidget extends UiComponent {
	public VideoWidget(AppController host) {
		super(host);

		// Any failure looking up the multimedia service leaves player null; the paint and playback
		// helpers check for that.
		try {
			player = (MultimediaPlayer)host.getService("multimedia");

			if (player != null) {
				player.display = this;
			}
		} catch (Exception ex) {}
	}

	public final void paintContent(GraphicsContext gc, int drawX, int drawY) {
		// While the player is ready, nothing is painted here, so the widget's background does not
		// cover the video.
		if ((player != null) && player.isReady()) {
			return;
		} else {
			paintBackground(gc, drawX, drawY);
		}
	}

	/**
	 * Getting the node also starts playback when autostart is set.
	 */
	public final Widget getNode() {
		if (autostart) {
			startPlayback();
		}

		return this;
	}

	private void startPlayback() {
		// A ready player is only resumed; otherwise it is closed and a new "playvideo" statement
		// is built.
		if ((player != null) && player.isReady()) {
			setPlaying(true);
		} else {
			closePlayer();

			ScriptValue[] args = new ScriptValue[11];

			// The player gets positions that include the parent's offset, not the widget's local x
			// and y.
			int offsetX = 0;
			int offsetY = 0;

			if (parent != null) {
				offsetX = parent.getOffsetX();
				offsetY = parent.getOffsetY();
			}

			// Argument order is fixed: source, x, y, width, height, loop, content type, volume,
			// callback, rotation, visibility.
			args[0] = new ScriptValue(source);
			args[1] = new ScriptValue(x + offsetX);
			args[2] = new ScriptValue(y + offsetY);
			args[3] = new ScriptValue(width);
			args[4] = new ScriptValue(height);
			args[5] = new ScriptValue(loop);
			args[6] = new ScriptValue(contentType);
			args[7] = new ScriptValue(volume);
			args[8] = new ScriptValue(callback);
			args[9] = new ScriptValue(rotation);

			if (visible) {
				args[10] = ScriptValue.getTrue();
			} else {
				args[10] = ScriptValue.getFalse();
			}

			Statement statement = new Statement("multimedia",
					"playvideo", args);

			if (player != null) {
				player.onStateChanged(statement, host);
			}
		}
	}

	private void closePlayer() {
		if (player != null) {
			player.onClosed();
		}

		if (parent != null) {
			parent.notifyParent(this, width, height);
		}
	}

	private void setPlaying(boolean isPlaying) {
		if (player != null) {
			player.setPlaying(isPlaying);

			// Ready is kept as the opposite of playing, so pausing marks the player ready again.
			player.setReady(!isPlaying);
		}
	}

	private void toggleFullscreen() {
		if (player != null) {
			player.setFullScreen();
		}
	}

	private boolean isFullscreen() {
		if (player != null) {
			return player.dirty;
		} else {
			return false;
		}
	}

	private boolean isPlaying() {
		if (player != null) {
			if (player.isPlaying() && !player.isReady()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/** Applies specified property. */
	public final boolean applyAttribute(String name, ScriptValue value) {
		// Without a player, as the playback helpers do, only the widget's own fields change.
		if ("visible".equals(name)) {
			if (value.toBoolean()) {
				visible = true;
				if (player != null)
					player.setVisible(true);
			} else {
				visible = false;
				if (player != null)
					player.setVisible(false);
			}
		} else if ("x".equals(name)) {
			setXAttribute(value);
			if (player != null)
				player.setLeft(x);
		} else if ("y".equals(name)) {
			setYAttribute(value);
			if (player != null)
				player.setTop(y);
		} else if ("h".equals(name)) {
			hasFixedHeight = true;
			setHeightAttribute(value);

			// The player may adjust the requested size, so the widget takes back the size the
			// player reports.
			if (hasFixedHeight && player != null) {
				player.setHeight(height);

				height = player.height;
				width = player.width;
			}
		} else if ("w".equals(name)) {
			hasFixedWidth = true;
			setWidthAttribute(value);

			if (hasFixedWidth && player != null) {
				player.setWidth(width);

				height = player.height;
				width = player.width;
			}
		} else if ("volume".equals(name)) {
			volume = value.toInt();
			applyVolume();
		} else if ("src".equals(name)) {
			source = value.toString();

			// Changing the source or type restarts playback only if something is already playing.
			if (player != null && player.isPlaying()) {
				player.setReady(false);
				startPlayback();
			}
		} else if ("contentType".equals(name)) {
			contentType = value.toString();

			if (player != null && player.isPlaying()) {
				player.setReady(false);
				startPlayback();
			}
		} else if ("callback".equals(name)) {
			callback = value.toString();
		} else if ("loop".equals(name)) {
			loop = value.toInt();
		} else if ("rotate".equals(name)) {
			rotation = value.toInt();

			if (player != null)
				player.setLoopCount(rotation);
		} else if ("autostart".equals(name)) {
			autostart = value.toBoolean();
		} else if ("bordercolor".equals(name)) {
			// This attribute is reported as undeclared instead of being passed to the base class.
			reportUndeclaredAttribute(name);
		} else {
			// Handle the standard item attributes.
			return super.applyAttribute(name, value);
		}

		return true;
	}

	/** Returns the named property. */
	public final boolean applySubclassAttribute(String name, ScriptValue dest) {
		if ("volume".equals(name)) {
			dest.setInt(volume);
		} else if ("src".equals(name)) {
			dest.setString(source);
		} else if ("contentType".equals(name)) {
			dest.setString(contentType);
		} else if ("w".equals(name)) {
			// Width and height are read from the player, which may differ from the widget's own
			// fields; without a player they are the widget's.
			dest.setInt(player != null ? player.width : width);
		} else if ("h".equals(name)) {
			dest.setInt(player != null ? player.height : height);
		} else if ("autostart".equals(name)) {
			dest.setBoolean(autostart);
		} else {
			return false;
		}

		return true;
	}

	public final void execute(Statement statement) {
		if ("play".equals(statement.type)) {
			startPlayback();
		} else if ("pause".equals(statement.type)) {
			setPlaying(false);
		} else if ("resume".equals(statement.type)) {
			setPlaying(true);
		} else if ("stop".equals(statement.type)) {
			closePlayer();
		} else if ("fullscreen".equals(statement.type)) {
			// Make the player go fullscreen.
			toggleFullscreen();
		} else if ("isFullscreen".equals(statement.type)) {
			statement.value.setBoolean(isFullscreen());
		} else if ("isPlaying".equals(statement.type)) {
			statement.value.setBoolean(isPlaying());
		} else {
			super.execute(statement);
		}
	}

	private void applyVolume() {
		if (player != null)
			player.changeVolume(volume);
	}

	public final String getName() {
		return "Video";
	}

	public final void setWidthAttribute(ScriptValue value) {
		super.setWidthAttribute(value);
	}

	public final void setHeightAttribute(ScriptValue value) {
		super.setHeightAttribute(value);
	}

	/** Moves the player to the current position. */
	public final void layoutAgainst(UiComponent parent) {
		super.layoutAgainst(parent);

		syncBounds();
	}

	/** Updates the layout of the item. */
	public final void updateLayout() {
		super.updateLayout();

		syncBounds();
	}

	/** Updates the bounding box of the player. */
	private void syncBounds() {
		int offsetX = 0;
		int offsetY = 0;

		if (parent != null) {
			offsetX = parent.getOffsetX();
			offsetY = parent.getOffsetY();
		}

		// Size is set height first, then width, and the widget then adopts whatever size the
		// player settled on. Without a player the widget keeps its own bounds.
		if (player == null)
			return;
		player.setLeft(x + offsetX);
		player.setTop(y + offsetY);
		player.setHeight(height);
		player.setWidth(width);

		height = player.height;
		width = player.width;
	}

	/** Passes the current size to the player. */
	public final void notifyParentChanged() {
		super.notifyParentChanged();

		if (player != null)
			player.setDimensions(width, height);
	}

	/** Sets the size and asks the parent to lay out the item again. */
	public final void resize(int width, int height) {
		this.width = width;
		this.height = height;

		if (parent != null) {
			// The size is stored first so the parent's next layout uses the new values.
			parent.onChildEvent(this, 3);
		}
	}

	// Attributes.

	/** The video resource to render. */
	private String source = null;
	/** The MIME type for the video resource. */
	private String contentType = null;
	/** The volume level for the video. */
	private int volume = 50;
	/** The callback passed to the player. */
	private String callback = null;
	/** The player itself. */
	private MultimediaPlayer player = null;
	/** If true, the video starts automatically. */
	private boolean autostart = true;
	/** The loop setting passed to the player. */
	private int loop = 1;
	/** The rotation of the player. */
	private int rotation = 0;
}
