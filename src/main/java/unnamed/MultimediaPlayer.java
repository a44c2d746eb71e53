package unnamed;

/**
 * Base for media players driven by script commands. onStateChanged dispatches a command,
 * readParameters and initFromCommand fill the fields, and subclasses supply the platform player.
 */
public abstract class MultimediaPlayer implements StateListener {

	/** The URL of the media element */
	public String sourceUrl = null;
	
	/** Mime type of the file */
	public String mimeType = null;
	
	/**
	 * Set on every onStateChanged call; readParameters and initFromCommand read storage through
	 * it, so they need a prior command.
	 */
	public AppController context = null;
	
	/** Name of the script handler that receives the media events */
	public String mediaId = null;
	
	/** The current command being executed */
	public Statement currentCommand = null;
	
	/** Set to true when the media has been stopped */
	public boolean stopped = false;
	
	/** Set to true if the media is playing */
	public boolean playing = false;
	
	/** Ready flag, cleared when the player is closed */
	public boolean ready = false;
	
	/** Receives the final size of the media area */
	public VideoWidget display;
	
	/** Reusable array for sending events */
	public ScriptValue[] eventArgs = null;
	
	/** Natural width and height of the multimedia object (-1 = not known) */
	public int naturalWidth = -1, naturalHeight = -1;
	
	/** Width, height and position of the media item */
	public int width = -1, height = -1, left, top;
	
	/** The number of times the media is looped */
	public int loopCount = 1;
	
	/**
	 * Read from parameter 10 by readParameters; initFromCommand leaves it unchanged.
	 */
	public boolean autoStart = true;
	
	/**
	 * Not read or written by any shown method of this class.
	 */
	public boolean dirty = false;
	
	/** Synchronization offset for playback */
	public int syncOffset = 0;
	
	/**
	 * Matches on a case-sensitive suffix only, so ".MP3" or a URL ending in a query string gives
	 * the empty string. A null URL throws NullPointerException.
	 */
	public static final String getMimeType (final String sourceUrl) {
		
		if (sourceUrl.endsWith (".mid") || sourceUrl.endsWith (".midi"))
			return "audio/midi";
		if (sourceUrl.endsWith (".mp3"))
			return "audio/mpeg";
		if (sourceUrl.endsWith (".wav"))
			return "audio/x-wav";
		if (sourceUrl.endsWith (".3gp"))
			return "video/3gpp";
		if (sourceUrl.endsWith (".mpg") || sourceUrl.endsWith (".mpeg"))
			return "video/mpeg";

		return "";
		
	}
	
	public abstract void setPlaying (final boolean isPlaying);
	
	public abstract void setPosition (final int position);
	
	public abstract int getDuration ();
	
	public abstract void stopPlayer ();
	
	/**
	 * Returns the current volume
	 */
	public abstract int getVolume ();
	
	/**
	 * Sets the volume to the specified value
	 * @param volumeLevel The new volume level
	 */
	public abstract void setVolume (final int volumeLevel);
	
	/**
	 * Sets the object to fullscreen mode.
	 */
	public abstract void setFullScreen ();
	
	/**
	 * Starts playing a video.
	 * @param cmd The command object
	 */
	public abstract void playVideo (final Statement cmd);
	
	/**
	 * Starts playing the media given by the command.
	 */
	public abstract void playMedia (final Statement cmd);
	
	/**
	 * Releases the player.
	 */
	public abstract void close ();
	
	/**
	 * Closes the player and resets the state flags
	 */
	public final void onClosed () {
		
		// Subclass cleanup runs first; the flags are reset even though close may already have
		// changed them.
		close ();
		
		stopped = true;
		playing = false;
		ready = false;
		
	}
	
	/**
	 * Sets the width and resizes the media element
	 */
	public final void setWidth (final int widthValue) {
		
		width = widthValue;
		
		try {
			
			// Natural size is needed to derive the other dimension. Without it only the field is
			// stored and setSize is never called.
			ensureNaturalSize ();
			
			if (naturalWidth > 0 && naturalHeight > 0) {
				
				 // Derive a missing dimension from the natural aspect ratio
				if (widthValue > 0) {
					
					// Both dimensions are given, so the aspect ratio is not enforced.
					if (height > 0)
						width = widthValue;
					else
						height = width * naturalHeight / naturalWidth;
					
				}
				else {
					
					// With natural 320x240 and height 120, width becomes 120*320/240 = 160.
					if (height > 0)
						width = height * naturalWidth / naturalHeight;
					else {
						width = naturalWidth;
						height = naturalHeight;
					}
			
				}
				
				// Exceptions from setSize are caught below and only printed. The fields keep the
				// derived values even if the resize failed.
				setSize (width, height);

			}
		
		} catch (final Exception e) {
			// Catching here means a bad size never reaches the script as an error.
			System.out.println ("Error changing dimensions: " + e.getMessage ());
		}
		
	}
	
	/**
	 * Sets the height and resizes the media element
	 */
	public final void setHeight (final int heightValue) {
		
		height = heightValue;
		
		try {
			
			ensureNaturalSize ();
			
			if (naturalWidth > 0 && naturalHeight > 0) {
				
				 // Derive a missing dimension from the natural aspect ratio
				if (heightValue > 0) {
					
					// Mirrors setWidth with the roles of width and height swapped.
					if (width > 0)
						height = heightValue;
					else
						width = height * naturalWidth / naturalHeight;
					
				}
				else {
					
					// With natural 320x240 and width 160, height becomes 160*240/320 = 120.
					if (width > 0)
						height = width * naturalHeight / naturalWidth;
					else {
						width = naturalWidth;
						height = naturalHeight;
					}
			
				}
				
				setSize (width, height);

			}
		
		} catch (final Exception e) {
			System.out.println ("Error changing dimensions: " + e.getMessage ());
		}
		
	}
	
	public final void setLeft (final int left) {
	
		// The player is moved before the field is updated, so the new left is combined with the
		// current top.
		setLocation (left, top);
		this.left = left;
		
	}
	
	public final void setTop (final int top) {
		
		// Mirrors setLeft: new top with the current left.
		setLocation (left, top);
		this.top = top;
		
	}
	
	/**
	 * Ensures that the natural size fields hold the natural media size
	 */
	public final void ensureNaturalSize () {
		
		// Retrieve the size the first time
		if (naturalWidth <= 0 || naturalHeight <= 0) {
			
			// Exceptions from the subclass getters are swallowed and the values are normalised
			// below. A getter that throws leaves the earlier value in place.
			try {
				naturalWidth = getNaturalWidth ();
				naturalHeight = getNaturalHeight ();
			} catch (final Exception e) {}
			
			// Any non-positive result is stored as -1 so that "not known" has a single value and
			// the lookup is retried on the next call.
			if (naturalWidth <= 0)
				naturalWidth = -1;
			if (naturalHeight <= 0)
				naturalHeight = -1;
			
		}
		
	}
	
	/**
	 * @return Returns the natural width of the multimedia object
	 */
	public abstract int getNaturalWidth ();
	
	public abstract int getNaturalHeight ();
	
	public abstract void setLocation (final int left, final int top);
	
	public abstract void setSize (final int newWidth, final int newHeight) throws Exception;
	
	public abstract void setLoopCount (final int loopCountValue);
	
	public abstract void setVisible (final boolean visible);
	
	public String toString () {
		return "multimedia";
	}
	
	public boolean isReady () {
		return ready;
	}
	
	public void setReady (final boolean isReady) {
		ready = isReady;
	}
	
	public boolean isPlaying () {
		return playing;
	}
	
	public final void changeVolume (final int volumeLevel) {
		setVolume (volumeLevel);
	}
	
	/**
	 * Stores the context and command before dispatch, and clears stopped for every command,
	 * including stop, which sets it again through onClosed.
	 */
	public final void onStateChanged (final Statement cmd, final AppController context) {
		
		this.context = context;
		
		currentCommand = cmd;
		stopped = false;
		
		if (cmd.type.equals ("play")) {
			
			// play accepts 2 to 5 parameters; playvideo is passed on without an argument check.
			AppController.checkArgs (cmd.params, 2, 5, cmd);
			
			playMedia (cmd);
		
		} else if (cmd.type.equals ("playvideo")) {
			
			playVideo (cmd);
		
		} else if (cmd.type.equals ("fullscreen")) {
		
			/* Go to fullscreen mode */
			AppController.checkArgs (cmd.params, 0, 0, cmd);
			
			setFullScreen ();
		
		} else if (cmd.type.equals ("setvolume")) {
		
			/* Set volume level */
			AppController.checkArgs (cmd.params, 1, 1, cmd);
			
			setVolume (cmd.params [0].toInt ());
		
		} else if (cmd.type.equals ("getvolume")) {
			
			/* Return the volume level */
			AppController.checkArgs (cmd.params, 0, 0, cmd);
				
			cmd.value.setInt (getVolume ());
		
		} else if (cmd.type.equals ("pause")) {
			/* Pause the activity */
			AppController.checkArgs (cmd.params, 0, 0, cmd);
		
			// A failed pause is ignored; resume below lets its exceptions propagate.
			try {
				setPlaying (false);
			} catch (final Exception e) {
				// pausing may fail; ignored
			}
			
		} else if (cmd.type.equals ("resume")) {
			/* Resume the activity */
			AppController.checkArgs (cmd.params, 0, 0, cmd);

			setPlaying (true);
			
		} else if (cmd.type.equals ("stop")) {
			AppController.checkArgs (cmd.params, 0, 0, cmd);
			
			/* Stop the player and close it */
			stopPlayer ();
			
			// Called after stopPlayer, so the subclass stop runs before close and the flag reset.
			onClosed ();
			
		} else if (cmd.type.equals ("getduration")) {

			/* Get the duration of the media */
			AppController.checkArgs (cmd.params, 0, 0, cmd);
			
			cmd.value.setInt (getDuration ());
			
		} else if (cmd.type.equals ("setposition")) {

			AppController.checkArgs (cmd.params, 1, 1, cmd);
		
			setPosition (cmd.params [0].toInt ());
			
		} else {
			// A null value marks the call as having no result before the error is reported with
			// severity 3.
			cmd.value = null;
			context.handleError (new ErrorInfo ("Invalid/unknown multimedia function: " + cmd.type,
					"multimedia." + cmd.type, 3));
		}
		
	}
	
	/**
	 * Expects at least 11 parameters; index 7 is never read. Missing entries throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public final void readParameters (final Statement cmd) {
		
		/* Parameters:
		 * 	 0. the source URL of the multimedia resource
		 * 	 1. the left position of the player
		 * 	 2. the top position of the player
		 * 	 3. the width of the player
		 * 	 4. the height of the player
		 * 	 5. the loop count
		 * 	 6. the MIME type of the file
		 * 	 8. the event handler name
		 * 	 9. the synchronization offset
		 * 	10. the auto start flag
		 */
		
		sourceUrl = context.getStorage ().resolvePath (cmd.params [0].toString ());
		
		try {
			// The catch blocks keep the previous field value if a NumberFormatException is raised.
			left = cmd.params [1].intValue;
		} catch (final NumberFormatException e) {}
		
		try {
			top = cmd.params [2].intValue;
		} catch (final NumberFormatException e) {}
		
		try {
			width = cmd.params [3].intValue;
		} catch (final NumberFormatException e) {}
		
		try {
			height = cmd.params [4].intValue;
		} catch (final NumberFormatException e) {}
		
		try {
			loopCount = cmd.params [5].intValue;
			// A negative count becomes 1 (play once); zero becomes -1.
			if (loopCount < 0)
				loopCount = 1;
			if (loopCount == 0)
				loopCount = -1;
		} catch (final NumberFormatException e) {}
		
		mimeType = cmd.params [6].toString ();
		
		mediaId = cmd.params [8].toString ();
		
		try {
			syncOffset = cmd.params [9].intValue;
		} catch (final NumberFormatException e) {}
		
		autoStart = cmd.params [10].toBoolean ();
		
	}
	
	/**
	 * Resets mediaId, loopCount and mimeType before reading the optional parameters, so values
	 * from an earlier command never carry over.
	 */
	public final void initFromCommand (final Statement cmd) {
		
		final int paramCount = cmd.params.length;
		
		// play($url$, [$loopCount$,] [$mimeType$,] [$eventHandler$,] [$flag$])
		
		// Get URL for resource
		sourceUrl = context.getStorage ().resolvePath (cmd.params [0].toString ());
		
		// Event handler
		mediaId = null;
		
		// Loop count
		loopCount = 1;
		
		mimeType = null;
		
		try {
			
			if (paramCount > 1) {
				
				// A loop count below 1 is stored as -1. A non-numeric value keeps the default of
				// 1.
				loopCount = cmd.params [1].toInt ();
				
				if (loopCount < 1)
					loopCount = -1;
				
			}
			
		} catch (final NumberFormatException e) {}
		
		if (paramCount > 2) {
			
			mimeType = cmd.params [2].toString ();
			
			if (paramCount > 3)
				mediaId = cmd.params [3].toString ();
			
			// The flag is converted, but the result is not stored.
			if (paramCount > 4)
				cmd.params [4].toBoolean ();
			
		}
		
	}
	
	/**
	 * Sends a media event to the script.
	 * @param time Time/position on playback
	 * @param message Descriptive message about the event
	 */
	public final void sendEvent (final int eventCode, final String message, final long time, final long duration) {
		
		// Events are only sent when a handler name is set and the page defines that function.
		if (mediaId != null && context.getPageEngine ().hasFunction (mediaId)) {
			
			// The four argument objects are created once and reused for every event. A callee that
			// keeps the array will see later events overwrite it.
			if (eventArgs == null)
				eventArgs = new ScriptValue [] {
					new ScriptValue (),
					new ScriptValue (),
					new ScriptValue (),
					new ScriptValue ()
				};
	
			eventArgs [0].setInt (eventCode);
			eventArgs [1].setString (message);
			// Time and duration are narrowed to int, so values beyond the int range wrap around.
			eventArgs [2].setInt ((int) time);
			eventArgs [3].setInt ((int) duration);
			
			context.getPageEngine ().callFunction (mediaId, eventArgs);
			
		}
		
	}

	/**
	 * Sets both dimensions. A value of zero or less is derived from the
	 * natural size; the resulting size is passed to the display.
	 */
	public final synchronized void setDimensions (final int width, final int height) {
		
		// Reset old values for forcing resize
		this.width = -1;
		// Both fields are cleared so that neither setter treats the old opposite dimension as
		// given.
		this.height = -1;
		
		// Height is applied first and width second, so width has the final say in the ratio. The
		// height field is given back its requested value in between, so that a height derived by
		// setHeight is derived again from the width. For natural 320x240, setDimensions(160, 0)
		// ends at 160x120.
		setHeight (height);
		this.height = height;
		setWidth (width);
		display.resize (this.width, this.height);
		
	}

}
