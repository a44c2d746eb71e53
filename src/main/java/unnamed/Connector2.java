package unnamed;

/**
 * Represents a connection to a URL.
 * 
 */
public abstract class Connector2 extends ContentSource {
	/** The name of the protocol for error output reporting. */
	public String protocol;

	/** The script handler that receives status updates. */
	public String target;

	/**
	 * The URL with which the connector connects.
	 */
	public String url;

	/** Whether the connector is busy. */
	public boolean busy = false;

	/** The path of the output file, if any. */
	public String outputPath = null;

	/** Whether the connection has finished. */
	public boolean finished = false;

	/** The number of retries. */
	public byte retryCount = 0;

	/**
	 * The cache of the status callback arguments. It is re-used
	 * to reduce the number of objects that are allocated.
	 */
	public ScriptValue[] statusArgs = null;

	/** Initializes a new connection to the specified url. */
	public static Connector2 open(String url, AppController host) {
		// Instantiates the subclass object for the protocol.
		if (url.startsWith("file://")) {
			return new FileResource(url, host);
		} else if (url.startsWith("http")) {
			// Any URL starting with "http" goes here, which includes https.
			return new HttpRequest(url, host, host.createHttpClient());
		} else if (url.startsWith("sms://")) {
			return new SmsConnection(url, host);
		} else if (url.startsWith("mms://")) {
			return new MmsConnector(url, host);
		} else {
			// Only file, http/https, sms and mms prefixes are accepted; anything else throws.
			throw new ErrorException(new ErrorInfo(
					"Unsupported connector protocol: " + url, "", 3));
		}
	}

	/**
	 * <p>
	 * Reads all data from the connection and returns it.
	 * Unsupported unless a subclass overrides this method.
	 * </p>
	 * 
	 * @return	the array of raw byte data from the stream
	 */
	public byte[] read() {
		throw new ErrorException(new ErrorInfo(
				"read(): Unsupported operation for " + protocol + " connector",
				"", 3));
	}

	/**
	 * <p>
	 * Writes the specified bytes to the connection.
	 * </p>
	 * 
	 * <p>
	 * Unsupported unless a subclass overrides this method.
	 * </p>
	 * 
	 * @param	data	the data to write
	 * @param	isXml	<code>true</code> if the bytes represent an XML string
	 */
	public void write(byte[] data, boolean isXml) {
		throw new ErrorException(new ErrorInfo(
				"write(): Unsupported operation for " + protocol + " connector",
				"", 3));
	}

	/**
	 * <p>
	 * Sends a message.
	 * </p>
	 * 
	 * <p>
	 * Unsupported unless a subclass overrides this method.
	 * </p>
	 * 
	 * @param	listener	the upload listener
	 */
	public void send(FileUploadList listener, String target) {
		throw new ErrorException(new ErrorInfo(
				"sendMsg(object): Unsupported operation for " + protocol + " connector",
				"", 3));
	}

	/**
	 * Cancels the open connection operation.
	 * 
	 * @param	removeFile	<code>true</code> if the file in the FileConnection
	 * 						should be removed
	 */
	public abstract void cancel(boolean removeFile);

	/**
	 * Sends a status update for the connection to the target handler.
	 */
	public final void reportStatus(int code, int size, int size2, AppController host) {
		// Status is sent only when a handler name is set and the page has that handler; otherwise
		// updates are dropped.
		if ((target != null) && host.getPageEngine().hasFunction(target)) {
			// The four argument values are made once and overwritten on every report, so a handler
			// must not keep them after its call.
			if (statusArgs == null) {
				statusArgs = new ScriptValue[] { new ScriptValue(), new ScriptValue(),
						new ScriptValue(), new ScriptValue() };
			}

			statusArgs[0].setInt(code);
			statusArgs[1].setInt(size);
			statusArgs[2].setInt(size2);
			// The fourth argument is always the session id, so a handler can tell connections
			// apart.
			statusArgs[3].setInt(id);

			host.getPageEngine().callFunction(target, statusArgs);
		}
	}

	/**
	 * Listens for new connections and reports them to the handler.
	 * 
	 * @param	target	the handler with which to report connections
	 */
	public void listen(String target) {
		throw new ErrorException(new ErrorInfo(
				"listen(): Unsupported operation for " + protocol + " connector",
				"", 3));
	}

	// Overrides ContentSource implementation.
	public void setParameter(String name, String value) {
		super.setAttribute(name, value);

		// The comparison result is discarded, so FORCE_FILE has no effect here beyond being
		// stored.
		if (getAttribute("FORCE_FILE") != null) {
			"true".equals(getAttribute("FORCE_FILE"));
		}
	}
}
