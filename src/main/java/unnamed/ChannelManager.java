package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * Script module for channel documents and failure reports. The state is static, so it is shared by
 * every instance.
 */
public class ChannelManager implements StateListener {
	
	/** The loaded channels document */
	public static Channel channelsDocument = null;
	
	/** The queued channel failure reports */
	private static Vector failures = new Vector ();

	public final void onStateChanged (final Statement cmd, final AppController context) {
		
		if (cmd.type.equals ("getroot")) {
			
			AppController.checkArgs (cmd.params, 0, 0, cmd);
			
			// Load channels.xml into channelsDocument
			loadChannels (context);
			
			// loadChannels sets the document to null on any failure, including when the parsed
			// document is not a Channel.
			if (channelsDocument == null)
				cmd.value.setNull ();
			else
				cmd.value.setObject (channelsDocument);
		
		} else if (cmd.type.equals ("commit")) {
			
			AppController.checkArgs (cmd.params, 0, 1, cmd);
			
			String scriptType = null;
			
			if (cmd.params.length > 0)
				scriptType = cmd.params [0].toString ();
			
			// Send the queued failure reports
			boolean requested = commitFailures (context, scriptType);
			
			cmd.value.setBoolean (requested);
			
		} else if (cmd.type.equals ("rollback")) {
			
			AppController.checkArgs (cmd.params, 0, 0, cmd);
			
			// Drops the queued reports without sending them.
			failures.removeAllElements ();
			
		} else if (cmd.type.equals ("listfailures")) {
			
			AppController.checkArgs (cmd.params, 0, 0, cmd);
			
			// Attempt to load the documents from channelResponse.xml and return null if not found
			NodeList document;
			
			if ((document = loadResponse (context)) == null)
				cmd.value.setNull ();
			else
				cmd.value.setObject (document);
			
		} else {
			cmd.value = null;
			context.handleError (new ErrorInfo ("Invalid/unknown channelmanager function: " + cmd.type,
					"channelmanager." + cmd.type, 3));
		}
		
	}
	
	/**
	 * Adds a request for each queued failure and commits them
	 * @param scriptType The value passed on to the commit
	 * @return True if requests were committed, false if there were no failures
	 */
	private boolean commitFailures (final AppController context, final String scriptType) {
		
		// With nothing queued, no commit is made and false is returned.
		if (failures.size () == 0)
			return false;
		
		String url = null;
		
		for (int i = 0; i < failures.size (); i ++) {
			
			ChannelFailure failure = null;
			
			// Construct the query with the failure as the query keys
			if ((failure = (ChannelFailure) failures.elementAt (i)) != null) {

				url = buildQueryString (failure.channelId, failure.activity);
				
				// Null entries are skipped.
				context.getSyncQueue ().addPending (url, 1);
				
			}
			
		}
		
		// The reports are sent once: the queue is cleared, as by rollback.
		failures.removeAllElements ();
		
		context.getSyncQueue ().startUpload (scriptType);
		
		return true;
		
	}
	
	public static String buildQueryString (final String channelId, final String activity) {
		// The values are inserted without escaping, so '&' or '=' in an id changes the query.
		return "application=channelManager&channelId=" + channelId + "&activity=" + activity;
	}
	
	public final String toString () {
		return "channelmanager";
	}

	public final void onClosed () {
	}

	/**
	 * Queues a failure report for the provided channel activity
	 * @param channelId The channel id
	 * @param activity The activity of the channel
	 */
	public static void addFailure (final String channelId, final String activity) {
		failures.addElement (new ChannelFailure (channelId, activity));
	}

	public static void loadChannels (final AppController context) {

		// Attempt to load the documents from channels.xml
		try {
			// A ClassCastException for a parsed document that is not a Channel is caught and gives
			// null.
			channelsDocument = (Channel) loadDocument (context, "/CH/channels.xml");
		} catch (final Exception e) {
			channelsDocument = null;
		}
		
	}

	/**
	 * Attempts to load channelResponse.xml into a Document
	 */
	public static NodeList loadResponse (final AppController context) {

		return loadDocument (context, "/CA/var/channelResponse.xml");

	}

	/**
	 * Attempts to load an XML document
	 * @param filepath The full path to the document
	 * @return A Document instance, or null if it could not be constructed
	 */
	private static NodeList loadDocument (final AppController context, final String filepath) {

		NodeList document = null;
		final DocumentLoader loader = context.getResourceLoader ();
		ByteArrayInputStream is;

		try {
			
			is = new ByteArrayInputStream (context.getStorage ().readBytes (filepath));
			
			document = loader.parse (is);

			// A failing close is ignored; the parsed document is still returned.
			try {
				is.close ();
			} catch (final Exception e) {}

		} catch (final Exception e) {
			document = null;
		}

		return document;

	}

}
