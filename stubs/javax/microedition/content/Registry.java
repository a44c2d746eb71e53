// Stand-in for JSR 211 content handlers (javax.microedition.content), which no package registry
// serves. One registry an application class. invoke() hands a request whose ID names an
// application to that application's server; the built-in handler answers "select" on
// "searchoptions:" with a contact of the PIM stand-in's list: the one at the index in the system
// property "content.select.index" (default 0), as "<given> <family>", or CANCELLED when there is
// none. Answers reach the listener on another thread.
package javax.microedition.content;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

public final class Registry {
	private static final Hashtable registries = new Hashtable();
	private static final Hashtable servers = new Hashtable();

	private ResponseListener listener;
	private final Vector responses = new Vector();

	private Registry() {
	}

	public static synchronized Registry getRegistry(String classname) {
		Registry registry = (Registry) registries.get(classname);
		if (registry == null) {
			registries.put(classname, registry = new Registry());
		}
		return registry;
	}

	public static synchronized ContentHandlerServer getServer(String classname) throws ContentHandlerException {
		if (classname == null) {
			throw new ContentHandlerException("No content handler for null");
		}
		ContentHandlerServer server = (ContentHandlerServer) servers.get(classname);
		// Any class name gets a server here; JSR 211 throws ContentHandlerException when none is
		// registered for it.
		if (server == null) {
			servers.put(classname, server = new ContentHandlerServer());
		}
		return server;
	}

	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	/**
	 * This returns false in every case, where JSR 211 may return true to ask the caller to exit.
	 */
	public boolean invoke(final Invocation invocation) throws ContentHandlerException {
		if (invocation.getID() != null) {
			getServer(invocation.getID()).queue(invocation);
			return false;
		}
		if (!"select".equals(invocation.getAction()) || !"searchoptions:".equals(invocation.getURL())) {
			throw new ContentHandlerException("No content handler for " + invocation.getURL());
		}
		invocation.status = Invocation.ACTIVE;
		new Thread() {
			public void run() {
				selectContact(invocation);
				synchronized (Registry.this) {
					responses.addElement(invocation);
				}
				if (listener != null) {
					listener.invocationResponseNotify(Registry.this);
				}
			}
		}.start();
		return false;
	}

	private static void selectContact(Invocation invocation) {
		try {
			PIMList list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			int wanted = Integer.parseInt(System.getProperty("content.select.index", "0"));
			int i = 0;
			for (Enumeration e = list.items(); e.hasMoreElements(); i++) {
				Contact contact = (Contact) e.nextElement();
				if (i == wanted) {
					String[] name = contact.countValues(Contact.NAME) > 0 ? contact.getStringArray(Contact.NAME, 0) : new String[5];
					String chosen = ((name[Contact.NAME_GIVEN] == null ? "" : name[Contact.NAME_GIVEN] + " ")
							+ (name[Contact.NAME_FAMILY] == null ? "" : name[Contact.NAME_FAMILY])).trim();
					invocation.setArgs(new String[] { "accept_event", chosen });
					invocation.status = Invocation.OK;
					list.close();
					return;
				}
			}
			list.close();
			invocation.status = Invocation.CANCELLED;
		} catch (Exception e) {
			invocation.status = Invocation.ERROR;
		}
	}

	/** The next answered invocation, or null when none is waiting and wait is not set. */
	public synchronized Invocation getResponse(boolean wait) {
		while (wait && responses.isEmpty()) {
			try {
				wait(100);
			} catch (InterruptedException e) {
				return null;
			}
		}
		if (responses.isEmpty()) {
			return null;
		}
		Invocation response = (Invocation) responses.elementAt(0);
		responses.removeElementAt(0);
		return response;
	}
}
