// Stand-in for JSR 211 content handlers (javax.microedition.content), which no package registry
// serves. The requests that reach an application: those invoked with its class name as ID, and
// at start the URL in the system property "content.request", if set.
package javax.microedition.content;

import java.util.Vector;

public final class ContentHandlerServer {
	private final Vector requests = new Vector();

	ContentHandlerServer() {
		String launch = System.getProperty("content.request");
		if (launch != null) {
			queue(new Invocation(launch, null, null, false, "open"));
		}
	}

	synchronized void queue(Invocation request) {
		request.status = Invocation.ACTIVE;
		requests.addElement(request);
		notifyAll();
	}

	/** The next request, waiting for one only when wait is set. */
	public synchronized Invocation getRequest(boolean wait) {
		while (wait && requests.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				return null;
			}
		}
		if (requests.isEmpty()) {
			return null;
		}
		Invocation request = (Invocation) requests.elementAt(0);
		requests.removeElementAt(0);
		return request;
	}

	public boolean finish(Invocation invocation, int status) {
		if (status != Invocation.OK && status != Invocation.CANCELLED && status != Invocation.ERROR) {
			throw new IllegalArgumentException("status " + status);
		}
		invocation.status = status;
		// This is always false here; in JSR 211, true asks the application to exit first.
		return false;
	}
}
