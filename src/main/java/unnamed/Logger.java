package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * The "log" service. log.write(mask, object) adds a record (time, mask and the object's
 * properties) to the statistics kept in the record "stats"; the next sync sends them and clears
 * them.
 */
public final class Logger extends AbstractCommandHandler {
	private static final String RECORD = "stats";

	/**
	 * Static: init, write and save use the host of the most recently created Logger.
	 */
	private static AppController host = null;

	/**
	 * One buffer shared by every instance, holding all records not yet sent.
	 */
	private static StringBuffer records = new StringBuffer();

	public Logger(AppController host) {
		Logger.host = host;
	}

	/** Takes up the statistics that an earlier run stored and no sync has sent yet. */
	public static void init() {
		// Replaces the buffer with what was stored. A Logger must be created first, since this
		// reads through its host.
		records = new StringBuffer();
		byte[] stored = host.readFile(RECORD);
		if (stored != null) {
			try {
				records.append(new String(stored, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	public final void execute(Statement statement, AppController context) {
		if ("write".equals(statement.type)) {
			AppController.checkArgs(statement.params, 2, 2, statement);
			write(statement.params[0].toInt(), statement.params[1]);
		} else {
			statement.value = null;
			context.handleError(new ErrorInfo("Invalid/unknown log function: " + statement.type,
					"log." + statement.type, 3));
		}
	}

	/** One line a record: the time in ms, the mask, then name=value pairs or the text. */
	private static synchronized void write(int mask, ScriptValue value) {
		StringBuffer line = new StringBuffer();
		// At time 1000 with mask 4 and an object {a: 1}, the line is "1000 4 a=1".
		line.append(System.currentTimeMillis()).append(' ').append(mask);
		Object object = value.toJavaObject();
		if (object instanceof PropertyObject) {
			PropertyObject properties = (PropertyObject) object;
			for (Enumeration keys = properties.properties.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				line.append(' ').append(key).append('=').append(properties.properties.get(key));
			}
		} else {
			line.append(' ').append(value.toString());
		}
		records.append(line).append('\n');
		// The whole buffer is rewritten on every write, so the cost grows with the number of
		// unsent records.
		save();
	}

	private static void save() {
		try {
			host.writeFile(RECORD, records.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
	}

	/** The statistics to send, or null when there are none. */
	public final synchronized InputStream getStatsStream() {
		if (records.length() == 0) {
			// Null rather than an empty stream when nothing is recorded.
			return null;
		}
		try {
			return new ByteArrayInputStream(records.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public final synchronized void clearStats() {
		records = new StringBuffer();
		// Saving the empty buffer also clears the stored record, so init will not bring the
		// records back.
		save();
	}
}
