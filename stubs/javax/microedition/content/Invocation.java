// Stand-in for JSR 211 content handlers (javax.microedition.content), which no package registry
// serves.
package javax.microedition.content;

public final class Invocation {
	public static final int INIT = 1;
	public static final int ACTIVE = 2;
	public static final int OK = 5;
	public static final int CANCELLED = 6;
	public static final int ERROR = 7;

	private final String url, type, id, action;
	private String[] args = new String[0];
	int status = INIT;

	/**
	 * The responseRequired argument is ignored in this stub, unlike JSR 211, which keeps it for
	 * getResponseRequired.
	 */
	public Invocation(String url, String type, String ID, boolean responseRequired, String action) {
		this.url = url;
		this.type = type;
		this.id = ID;
		this.action = action;
	}

	public String getURL() {
		return url;
	}

	public String getType() {
		return type;
	}

	public String getID() {
		return id;
	}

	public String getAction() {
		return action;
	}

	public String[] getArgs() {
		return args;
	}

	public void setArgs(String[] args) {
		this.args = args == null ? new String[0] : args;
	}

	public int getStatus() {
		return status;
	}
}
