package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * The "apploader" service on a plain MIDP device: pages such as tel: and installs go to the
 * platform (MIDlet.platformRequest); it knows no other suites. Device loaders extend it.
 * Script functions: openpage(url), installmidlet(name, jad, jar[, callback]), getmidlets(),
 * startmidlet(app), stopmidlet(app), deletemidlet(name, app[, callback]), isinstalled(app),
 * isrunning(app), getstatusflags(). Install and delete progress goes to the callback as
 * (name, status, percent).
 */
public class AppManagerBase implements StateListener {
	public AppController host;

	/**
	 * The callback of the latest installmidlet or deletemidlet. Each call replaces it, and it is
	 * null when that call named none.
	 */
	private String callback = null;

	public final void onStateChanged(Statement cmd, AppController context) {
		// Set on every call before dispatching, so openPage and reportProgress use the context of
		// the statement being handled.
		host = context;
		String type = cmd.type;
		if ("openpage".equals(type)) {
			AppController.checkArgs(cmd.params, 1, 1, cmd);
			cmd.value.setBoolean(openPage(cmd.params[0].toString()));
		} else if ("installmidlet".equals(type)) {
			AppController.checkArgs(cmd.params, 3, 4, cmd);
			// Set before installMidlet runs, so the progress it reports reaches this call's
			// callback.
			callback = cmd.params.length > 3 ? cmd.params[3].toString() : null;
			installMidlet(cmd.params[0].toString(), cmd.params[1].toString(), cmd.params[2].toString());
		} else if ("getmidlets".equals(type)) {
			AppController.checkArgs(cmd.params, 0, 0, cmd);
			cmd.value.assign(getMidlets());
		} else if ("startmidlet".equals(type)) {
			AppController.checkArgs(cmd.params, 1, 1, cmd);
			cmd.value.assign(startMidlet(widget(cmd)));
		} else if ("stopmidlet".equals(type)) {
			AppController.checkArgs(cmd.params, 1, 1, cmd);
			cmd.value.assign(stopMidlet(widget(cmd)));
		} else if ("deletemidlet".equals(type)) {
			AppController.checkArgs(cmd.params, 2, 3, cmd);
			callback = cmd.params.length > 2 ? cmd.params[2].toString() : null;
			deleteMidlet(cmd.params[0].toString(), (Widget) cmd.params[1].toJavaObject());
		} else if ("isinstalled".equals(type)) {
			AppController.checkArgs(cmd.params, 1, 1, cmd);
			cmd.value.setBoolean(isInstalled(widget(cmd)));
		} else if ("isrunning".equals(type)) {
			AppController.checkArgs(cmd.params, 1, 1, cmd);
			cmd.value.setBoolean(isRunning(widget(cmd)));
		} else if ("getstatusflags".equals(type)) {
			AppController.checkArgs(cmd.params, 0, 0, cmd);
			cmd.value.setInt(getStatusFlags());
		} else {
			// An unknown function leaves no result and is reported through the context rather than
			// thrown.
			cmd.value = null;
			context.handleError(new ErrorInfo("Invalid/unknown apploader function: " + type, "apploader." + type, 3));
		}
	}

	private static Widget widget(Statement cmd) {
		return (Widget) cmd.params[0].toJavaObject();
	}

	/** Hands the URL (a page, tel:, a JAD) to the platform. */
	public boolean openPage(String url) {
		try {
			// Only ConnectionNotFoundException counts as failure. The boolean that platformRequest
			// returns is not looked at.
			host.getMidlet().platformRequest(url);
			return true;
		} catch (ConnectionNotFoundException e) {
			return false;
		}
	}

	public void installMidlet(String suiteName, String jadFile, String jarFile) {
		reportProgress(suiteName, 0, 0);
		// True only means the platform took the request, so done (2, 100%) is reported at once,
		// right after start (0).
		if (openPage(host.getStorage().resolvePath(jadFile))) {
			reportProgress(suiteName, 2, 100);
		} else {
			reportProgress(suiteName, -1, 0);
		}
	}

	public ScriptValue getMidlets() {
		return ScriptValue.newArray(0);
	}

	public ScriptValue startMidlet(Widget midlet) {
		return ScriptValue.getFalse();
	}

	public ScriptValue stopMidlet(Widget midlet) {
		return ScriptValue.getFalse();
	}

	public void deleteMidlet(String suiteName, Widget midlet) {
		// This loader knows no suites, so every delete reports failure (-1).
		reportProgress(suiteName, -1, 0);
	}

	public boolean isInstalled(Widget midlet) {
		return false;
	}

	public boolean isRunning(Widget midlet) {
		return false;
	}

	public int getStatusFlags() {
		return 0;
	}

	/** Status 0 start, 1 installing, 2 done (100%), -1 failure, -2 I/O error. */
	public final void reportProgress(String suiteName, int status, int progress) {
		// Progress is dropped when no callback was given or the page does not define it.
		if (callback != null && host.getPageEngine().hasFunction(callback)) {
			host.getPageEngine().callFunction(callback, new ScriptValue[] { new ScriptValue(suiteName),
					new ScriptValue(status), new ScriptValue(progress) });
		}
	}

	public final String toString() {
		return "apploader";
	}

	public final void onClosed() {
	}
}
