/*
 * Keeps one static table that loadStrings fills and getString reads. loadStrings must run first;
 * before it, and for any absent key, getString gives an empty string rather than null.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Global UI strings. Built-in defaults can be overridden by the entries of
 * the "/language.desc" resource.
 * 
 */
public final class LocaleStrings
{
	/**
	 * Month names are stored under month0 to month11, so month0 is January.
	 */
	private final static String[] MONTH_NAMES = { "January", "February",
		"March", "April", "May", "June", "July", "August", "September",
		"October", "November", "December" };
	/**
	 * The order starts at Saturday, so key day0 maps to Saturday and day6 to Friday.
	 */
	private final static String[] DAY_NAMES = { "Saturday", "Sunday", "Monday",
		"Tuesday", "Wednesday", "Thursday", "Friday" };
	private static Hashtable strings = null;
	
	public final static void loadStrings(final AppController context)
	{
		// Each call starts from a fresh table, so overrides from an earlier load are dropped
		// before the defaults and file entries go back in.
		strings = new Hashtable();
		putDefaults();
		byte[] langFile = null;
		try
		{
			langFile = context.getStorage().readBytes("/language.desc");
		}
		catch (final IOException ex)
		{
			// A read failure is only printed; the defaults stay in place.
			ex.printStackTrace();
		}
		if (langFile != null)
			parseLanguageFile(langFile);
	}
	
	//the language file is UTF-8 text with one key=value entry per line
	private final static void parseLanguageFile(final byte[] langFile)
	{
		String fileStr = null;
		try
		{
			fileStr = new String(langFile, "UTF-8");
		}
		catch (final UnsupportedEncodingException e)
		{
			// If UTF-8 is unavailable the file is skipped and only the defaults remain.
			return;
		}
		int lineStart = 0;
		int lineEnd = fileStr.indexOf("\n");
		// Each newline-terminated line goes to parseLine. When the last newline is the file's
		// final character, lineStart reaches the length and the loop ends without searching again.
		// For "a=1\nb=2" the loop parses "a=1", the next search returns -1, and the tail "b=2" is
		// parsed after the loop. An empty file parses nothing.
		while (lineEnd > -1 && lineStart < fileStr.length())
		{
			final String line = fileStr.substring(lineStart, lineEnd);
			parseLine(line);
			lineStart = lineEnd + "\n".length();
			if (lineStart < fileStr.length())
				lineEnd = fileStr.indexOf("\n", lineStart);
		}
		if (lineStart < fileStr.length())
		{
			//last line without a trailing newline
			final String line = fileStr.substring(lineStart);
			parseLine(line);
		}
	}
	
	private final static void parseLine(final String line)
	{
		int eqSign = -1;
		// Splits at the first '=' only, so "x=a=b" stores key "x" with value "a=b". Text is not
		// trimmed, lines without '=' are ignored, and a repeated key overwrites the earlier value.
		if ((eqSign = line.indexOf("=")) > -1)
		{
			final String key = line.substring(0, eqSign);
			final String value = line.substring(eqSign + "=".length());
			strings.put(key, value);
		}
	}
	
	private final static void putDefaults()
	{
		strings.put("please_wait", "Please wait...");
		strings.put("loading_video", "Loading video...");
		strings.put("loading_audio", "Loading audio...");
		strings.put("one_moment", "One moment...");
		strings.put("loading", "Loading...");
		strings
				.put(
						"permissions",
						"You need to set access permissions for reading and writing user data to 'Always Allow' or 'Never Ask' before using this application.");
		strings.put("complete", "Complete");
		strings.put("connecting", "Connecting");
		strings.put("reading", "Reading");
		strings.put("requesting", "Requesting");
		strings.put("error", "Error");
		strings.put("host_not_found", "Host not found.");
		strings.put("connection_error", "Connection has broken or timeout.");
		strings.put("network_error", "Unspecified network error.");
		strings.put("connection_permision_error",
				"The application has no permission to open the connection.");
		strings.put("incoming_SMS", "Incoming SMS");
		strings.put("file_system_error", "File system error");
		strings
				.put("unexpected_file_copy_command",
						"Unexpected file copy command");
		strings.put("invalid_XML_syntax", "Invalid XML syntax");
		strings
				.put(
						"permissions_text",
						"You cannot use the application until the correct permissions have been set. To do this, pop up the \"More\" menu for this application, and for 'Read user data' and 'Write user data' select 'Never ask'.");
		strings.put("permissions_title", "File Access");
		strings.put("alert_update_button", "Update");
		strings.put("alert_exit__button", "Exit");
		strings.put("alert_back_button", "Back");
		strings.put("alert_reset_button", "Reset");
		strings.put("alert_update_text", "Would you like to update?");
		strings
				.put("alert_reset_text",
						"A fatal error has occurred. Would you like to reset to initial settings?");
		strings.put("alert_title_text", "Error");
		strings.put("alert_error_text", "Error occured in the client");
		strings.put("updating_title", "Recovering");
		strings.put("updating_after_error",
				"The client is recovering. Please wait!");
		
		for (int i = 0; i < 12; i++)
			strings.put("month" + i, MONTH_NAMES[i]);
		for (int i = 0; i < 7; i++)
			strings.put("day" + i, DAY_NAMES[i]);
	}
	
	public final static String getString(final String key)
	{
		// The try turns the NullPointerException from a table that was never loaded into an empty
		// string.
		String ret;
		try
		{
			ret = (String) strings.get(key);
		}
		catch (final Exception x)
		{
			ret = "";
		}
		if (ret == null)
			ret = "";
		return ret;
	}
}
