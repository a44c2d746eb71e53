package unnamed;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

/**
 * Finds the page that the MIDlet was launched to open: a content handler request (JSR 211) for
 * the MIDlet's own class, whose URL becomes the start page.
 */
public final class StartPageLoader {
	private final AppController host;

	public StartPageLoader(AppController host) {
		this.host = host;
	}

	/** A navigator.next request for the requested page, or null when none was requested. */
	public final Statement load() {
		try {
			// Throws when the class is not a registered content handler; the catch turns that into
			// no start page.
			ContentHandlerServer server = Registry.getServer(MidletApp.mainClassName);
			Invocation request = server.getRequest(false);
			if (request != null) {
				// The request is finished before its URL is read, so a request without a URL still
				// ends and gives null.
				server.finish(request, Invocation.OK);
				if (request.getURL() != null) {
					return new Statement("navigator", "next", new ScriptValue[] { new ScriptValue(request.getURL()) });
				}
			}
		} catch (Exception e) {
			// Not registered as a content handler: no page was requested.
		}
		return null;
	}
}
