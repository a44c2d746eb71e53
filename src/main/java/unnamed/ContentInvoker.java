package unnamed;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.ResponseListener;

/**
 * Sends a content handler request (JSR 211) on behalf of the application; the answer reaches the
 * listener.
 */
public final class ContentInvoker {

	/**
	 * Invokes the handler for url, or for the handler id, with the action, content type and
	 * arguments given (any of them may be null). A failure is reported as a file error.
	 */
	public static void invokeByFunction(String id, String action, String url, String type,
			AppController sender, ResponseListener listener, String[] args) {
		try {
			// A response is required, so the handler's answer reaches the listener.
			Invocation invocation = new Invocation(url, type, id, true, action);
			if (args != null) {
				invocation.setArgs(args);
			}
			Registry registry = Registry.getRegistry(MidletApp.mainClassName);
			// The listener is set before invoke, so a quick response is not missed.
			registry.setListener(listener);
			registry.invoke(invocation);
		} catch (Exception e) {
			sender.handleError(new ErrorInfo("Could not invoke the content handler: " + e.getMessage(),
					"contenthandler." + action, 5));
		}
	}
}
