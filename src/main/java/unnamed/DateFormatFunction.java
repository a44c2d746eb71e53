/*
 * Formats a point in time by replacing pattern letters with calendar fields and with localized
 * month and day names. The constructor fills the static name tables that formatDate reads, so an
 * instance must be built before any formatting. execute turns its arguments into a pattern and an
 * optional time, and replaceAll performs each substitution.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Formats the current or a given time by a date pattern
 */

public final class DateFormatFunction {

	/**
	 * Indexed by Calendar.MONTH, 0 to 11; shared by all instances and refilled by every
	 * construction.
	 */
	private static String[] monthNames = null;
	/**
	 * Indexed by DAY_OF_WEEK modulo 7, so Saturday sits at index 0 and Sunday at 1.
	 */
	private static String[] dayNames = null;

	public DateFormatFunction() {
		monthNames = new String[12];
		dayNames = new String[7];

		for (int i = 0; i < 12; i++) {
			monthNames[i] = LocaleStrings.getString("month" + i);
		}
		for (int i = 0; i < 7; i++) {
			dayNames[i] = LocaleStrings.getString("day" + i);
		}
	}

	/**
	 * Pads to two characters: 7 gives "07", 12 stays "12".
	 */
	private static String twoDigits(int i) {
		if (i < 10) {
			return "0" + i;
		} else {
			return "" + i;
		}
	}
	
	/**
	 * For "a-b-" with "-" and "+", matches at 1 and 3 give "a+b+"; the tail copy is skipped
	 * because from has reached the length.
	 */
	private static String replaceAll(String original,String search,String replacement){
		StringBuffer result=new StringBuffer();
		int olen=original.length();
		int from=0,to=-1;
		to=original.indexOf(search);
		while (to!=-1){
			result.append(original.substring(from,to));
			result.append(replacement);
			from=to+search.length();
			if ( from< olen){
				to=original.indexOf(search,from);
			} else {
				to=-1;
			}
		}
		if (from< olen){
			result.append(original.substring(from));
		}
		return result.toString();
	}

	private String formatPattern(String pattern) {
		return formatDate(-1, pattern);
	}

	private String formatDate(long millis, String pattern) {
		Calendar c = Calendar.getInstance();
		
		// Any negative value, not only -1, keeps the calendar at the current time.
		if (millis>-1){
			c.setTime(new Date(millis));
		}
		
		String result = pattern;

		// Names hide behind placeholders, longest first, so the MM and M steps cannot consume
		// them; they are filled in last so letters inside the names are never read as pattern
		// letters.
		result=replaceAll(result,"MMMM","ZZZZ");
		result=replaceAll(result,"EEEE","XXXX");
		result=replaceAll(result,"MMM","ZZZ");
		result=replaceAll(result,"EEE","XXX");
		
		// Longer tokens are replaced before their shorter forms: yyyy before yy, MM before M, dd
		// before d.
		if (result.indexOf("yyyy") > -1) {
			result = replaceAll(result,"yyyy",c.get(Calendar.YEAR) + "");
		}
		if (result.indexOf("yy") > -1) {
			result = replaceAll(result,"yy",(c.get(Calendar.YEAR) + "").substring(2, 4));
		}
		if (result.indexOf("MM") > -1) {
			result = replaceAll(result,"MM",twoDigits(c.get(Calendar.MONTH) + 1));
		}
		if (result.indexOf("HH") > -1) {
			result = replaceAll(result,"HH",twoDigits(c.get(Calendar.HOUR_OF_DAY)));
		}
		if (result.indexOf("dd") > -1) {
			result = replaceAll(result,"dd",twoDigits(c.get(Calendar.DATE)));
		}
		if (result.indexOf("mm") > -1) {
			result = replaceAll(result,"mm",twoDigits(c.get(Calendar.MINUTE)));
		}
		if (result.indexOf("ss") > -1) {
			result = replaceAll(result,"ss",twoDigits(c.get(Calendar.SECOND)));
		}
		if (result.indexOf("aa") > -1) {
			result = replaceAll(result,"aa",
					c.get(Calendar.AM_PM) == Calendar.PM ? "pm" : "am");
		}
		if (result.indexOf("M") > -1) {
			result = replaceAll(result,"M",(c.get(Calendar.MONTH) + 1) + "");
		}
		if (result.indexOf("d") > -1) {
			result = replaceAll(result,"d",c.get(Calendar.DATE) + "");
		}
		if (result.indexOf("h") > -1) {
			// HOUR runs 0 to 11, so 0 becomes 12 for both midnight and noon.
			String hour = c.get(Calendar.HOUR) + "";
			if (hour.equals("0")) {
				hour = "12";
			}
			result = replaceAll(result,"h",hour);
		}
		if (result.indexOf("ZZZZ") > -1) {
			result = replaceAll(result,"ZZZZ",this.monthNames[c.get(Calendar.MONTH)]);
		}
		if (result.indexOf("XXXX") > -1) {
			int day = c.get(Calendar.DAY_OF_WEEK);
			if (day >= 7) {
				day = day % 7;
			}
			result = replaceAll(result,"XXXX",this.dayNames[day]);
		}
		if (result.indexOf("ZZZ") > -1) {
			String month = this.monthNames[c.get(Calendar.MONTH)];
			if (month.length() > 3) {
				month = month.substring(0, 3);
			} 
			result = replaceAll(result,"ZZZ",month);
		}
		if (result.indexOf("XXX") > -1) {
			int day = c.get(Calendar.DAY_OF_WEEK);
			if (day >= 7) {
				day = day % 7;
			}
			String name = dayNames[day];
			if (name.length()>3){
				name=name.substring(0,3);
			}
			result = replaceAll(result,"XXX",name);
		}

		return result;
	}

	/**
	 * executes the function with the given arguments
	 * 
	 * @param params
	 *            the arguments for the function invocation
	 * @return the formatted date as a <code>ScriptValue</code>
	 */
	public final ScriptValue execute(ScriptValue[] params) {
		// params[1] is seconds, scaled to milliseconds; a NumberFormatException, or any count
		// other than one or two, yields the empty string.
		String format = params[0].toString();
		if (params.length == 2) {
			try {
				return new ScriptValue(this.formatDate(params[1].toInt() * 1000L,
						format));
			} catch (NumberFormatException nfe) {
			}
		} else if (params.length == 1) {
			return new ScriptValue(this.formatPattern(format));
		}
		return new ScriptValue("");
	}
}
