package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Channel client. Manages subscription to a Channel on the server
 * and the channel's persistent sync properties.
 */
public final class Channel extends NodeCollection {
	/**
	 * Shared by all channels and loaded lazily; keys have the form id.name.
	 */
	private static Hashtable syncProperties = null;
	private boolean locked = false;
	
	/**
	 * Constructs a new Channel.
	 * @param context the application controller
	 */
	public Channel(AppController context) {
		super(context);
	}

	public final Widget getNode() {
		// Reading the node during parsing locks it; attributes set up to this point are kept.
		locked = true;
		return this;
	}
	
	/**
	 * Subscribes to or unsubscribes from the channel, or sets/clears/gets persistent sync properties.
	 */
	public final void execute(Statement statement) {
		if (statement.type.equals("subscribe")) {
			String id = ((ScriptValue)(properties.get("id"))).toString();
			// In mode 4 the request is recorded as a failure and not sent to the server.
			if (context.getMode() == 4) {
				ChannelManager.addFailure(id, "subscribeToChannel");
			} else {
				ChannelService.request(id, "subscribeToChannel");
			}
		} else if (statement.type.equals("unsubscribe")) {
			String id = ((ScriptValue)(properties.get("id"))).toString();
			if (context.getMode() == 4) {
				ChannelManager.addFailure(id, "unsubscribeFromChannel");
			} else {
				ChannelService.request(id, "unsubscribeFromChannel");
			}
		} else if (statement.type.equals("setsyncproperty")) {
			if (statement.params.length > 1) { // need a name and a value
				loadSyncProperties(context); // loads from storage once then caches in memory
				// assemble the name of the property
				String id = ((ScriptValue)(properties.get("id"))).toString();
				// For id "news" and name "lang" the key becomes "news.lang". Every change is
				// written to storage at once.
				syncProperties.put(new StringBuffer().append(id).append(".")
						.append(statement.params[0].toString()).toString(), statement.params[1].toString());
				saveSyncProperties(context);
			}
		} else if (statement.type.equals("clearsyncproperty")) {
			if (statement.params.length > 0) { // need at least one param
				loadSyncProperties(context); // loads from storage once then caches in memory
				// assemble the name of the property
				String id = ((ScriptValue)(properties.get("id"))).toString();
				syncProperties.remove(new StringBuffer().append(id).append(".")
						.append(statement.params[0].toString()).toString());
				saveSyncProperties(context);
			}
		} else if (statement.type.equals("getsyncproperty")) {
			if (statement.params.length > 0) { // need at least one param
				loadSyncProperties(context); // loads from storage once then caches in memory
				// assemble the name of the property
				String id = ((ScriptValue)(properties.get("id"))).toString();
				String val;
				if ((val = (String)syncProperties.get(
						new StringBuffer().append(id).append(".")
						.append(statement.params[0].toString()).toString())) == null) {
					// A missing property reads as an empty string, never null.
					val = "";
				}
				statement.value.setString(val);
			}
		}
	}
	
	/**
	 * Extends NodeCollection setProperty function to account for the 'locked'
	 * flag; once the channel has been built, properties are no longer changed.
	 * @param name the name of the property
	 * @param value the value of the property
	 */
	public final void setProperty(String name, ScriptValue value) {
		// once locked, set attempts are ignored
		if (!locked) {
			super.setProperty(name, value);
		}
	}
	
	/**
	 * Extends getProperty function to account for channel subscriptions.
	 * @param name the name of the property
	 * @param value the value of the property
	 */
	public final boolean getProperty(String name, ScriptValue value) {
		// test for subscribed
		if ("subscribed".equals(name)) {
			boolean invert = false;
			ScriptValue val;
			if ((val = (ScriptValue)properties.get(name)) == null) {
				// switch val to unsubscribed attribute instead
				val = (ScriptValue)properties.get("unsubscribed");
				invert = true; // will invert the unsubscribed value
			}
			if (val == null) {
				value.setBoolean(false);
			} else {
				// When only unsubscribed is present the value is inverted; when neither is present
				// the result is false.
				value.setBoolean(invert ^ val.toBoolean());
			}
			return true;
		} else {
			return super.getProperty(name, value);
		}
	}
	
	/**
	 * Retrieves the type of the Channel.
	 * @return the name of the channel
	 */
	public final String getType() {
		return ((ScriptValue)(properties.get("name"))).toString();
	}
	
	/**
	 * No-op, cannot remove Channel children.
	 * @param name is ignored
	 * @return null
	 */
	public final Widget removeByName(String name) {
		return null; // can't remove channel children
	}
	
	/**
	 * No-op, cannot remove Channel children.
	 * @param index is ignored
	 * @return null
	 */
	public final Widget removeAt(int index) {
		return null; // can't remove channel children
	}
	
	/**
	 * No-op, cannot clear Channels.
	 */
	public final void clear() {
		// no-op; can't delete channel children
	}
	
	/**
	 * Gets name of this component; Channel.
	 */
	public final String getName() {
		return "Channel";
	}
	
	/**
	 * Loads only on first use. If nothing is stored, an empty table is cached and the storage is
	 * not read again.
	 */
	private static void loadSyncProperties(AppController context) {
		if (syncProperties == null) {
			syncProperties = new Hashtable();
			// load the stored properties, one key=value per line
			String propertiesSerial = null;
			if ((propertiesSerial = context.getSetting("sync_props")) == null) {
				return;
			}
			int i = 0;
			final int length = propertiesSerial.length();
			int nl;
			// Lines without '=' are skipped, and only the first '=' splits the key from the value,
			// so values may contain '='.
			while (i < length && (nl = propertiesSerial.indexOf('\n', i)) != -1) {
				String line;
				int eq;
				if ((eq = (line = propertiesSerial.substring(i, nl)).indexOf('=')) > -1) {
					syncProperties.put(line.substring(0, eq), line.substring(eq + 1));
				}
				i = nl + 1;
			}
			// if there is a property line at the last line
			String line;
			int eq;
			// Handles a final line that has no trailing newline.
			if (i < length && (eq = (line = propertiesSerial.substring(i)).indexOf('=')) > -1) {
				syncProperties.put(line.substring(0, eq), line.substring(eq + 1));
			}
		}
	}
	
	private static void saveSyncProperties(AppController context) {
		if (syncProperties != null) {
			StringBuffer out = new StringBuffer();
			Enumeration keys = syncProperties.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				String value = (String)syncProperties.get(key);
				// Keys and values that contain '\n' or '=' will not read back the same way.
				out.append(key).append('=').append(value).append('\n');
			}
			try {
				context.writeFile("sync_props", out.toString().getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				// Falls back to the platform default encoding if UTF-8 is reported as unsupported.
				context.writeFile("sync_props", out.toString().getBytes());
			}
		}
	}
}
