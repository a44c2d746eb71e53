package unnamed;

/**
 * The channelmanager service outside mode 4: subscriptions go to the server at once, and the
 * channels document is kept in channelsDocument until a sync clears it.
 */
public final class ChannelService implements StateListener {

	/** The channels document, loaded on the first getroot after a sync. */
	public static Channel channelsDocument = null;

	/**
	 * Static and set only by onStateChanged, so request() needs at least one statement handled
	 * first and uses the latest context.
	 */
	private static AppController host = null;

	private final ChannelManager manager = new ChannelManager();

	public final void onStateChanged(final Statement cmd, final AppController context) {
		host = context;
		if (cmd.type.equals("getroot")) {
			AppController.checkArgs(cmd.params, 0, 0, cmd);
			// Shared by all instances. While loading leaves it null, every getroot tries to load
			// again.
			if (channelsDocument == null) {
				ChannelManager.loadChannels(context);
				channelsDocument = ChannelManager.channelsDocument;
			}
			if (channelsDocument == null)
				cmd.value.setNull();
			else
				cmd.value.setObject(channelsDocument);
		} else {
			manager.onStateChanged(cmd, context);
		}
	}

	/** Sends a channel request to the server now. */
	public static void request(final String channelId, final String activity) {
		host.getSyncQueue().addPending(ChannelManager.buildQueryString(channelId, activity), 1);
		host.getSyncQueue().startUpload(null);
	}

	public final String toString() {
		return "channelmanager";
	}

	public final void onClosed() {
	}
}
