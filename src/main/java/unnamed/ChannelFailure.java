package unnamed;

/**
 * A failure report for a channel activity, queued by {@link ChannelManager#addFailure}
 */
public final class ChannelFailure {
	
	/** The channel id */
	public String channelId;
	
	/** The activity of the channel */
	public String activity;
	
	/**
	 * Values are stored as given; null is accepted.
	 */
	public ChannelFailure (final String channelId, final String activity) {
		this.channelId = channelId;
		this.activity = activity;
	}
}
