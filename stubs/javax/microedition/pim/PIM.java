// Stand-in for JSR 75 PIM (javax.microedition.pim), which no package registry serves.
// The contact list is read from a text file named by the system property "pim.contacts"
// (default: contacts.txt in the MicroEmulator folder of the user's home), one contact a line,
// fields separated by '|': name.family=, name.given=, name.other=, name.prefix=, name.suffix=,
// org=, tel=, email=, where tel and email may carry attributes as tel.mobile=, tel.home=,
// tel.work=, tel.fax=, tel.other=, email.home=, email.work=, email.other=.
// A template matches a contact when each of its values starts (ignoring case) a value of the
// same field, or the same element of the name, with at least the template's attributes.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;

	private static final PIM instance = new PIM();

	private static final String[] NAME_KEYS = { "family", "given", "other", "prefix", "suffix" };
	private static final String[] ATTR_KEYS = { "fax", "home", "mobile", "other", "work" };
	private static final int[] ATTRS = { Contact.ATTR_FAX, Contact.ATTR_HOME, Contact.ATTR_MOBILE,
			Contact.ATTR_OTHER, Contact.ATTR_WORK };

	public static PIM getInstance() {
		return instance;
	}

	/**
	 * The mode argument is ignored here, so every mode gives this read-only list; JSR 75 rejects a
	 * mode that is not one of its constants with IllegalArgumentException.
	 */
	public PIMList openPIMList(int type, int mode) throws PIMException {
		if (type != CONTACT_LIST) {
			throw new PIMException("Only the contact list is supported");
		}
		File file = new File(System.getProperty("pim.contacts",
				System.getProperty("user.home") + "/.microemulator/contacts.txt"));
		Vector contacts = new Vector();
		if (file.exists()) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				try {
					String line;
					while ((line = in.readLine()) != null) {
						if (line.trim().length() > 0) {
							contacts.addElement(parse(line));
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new PIMException("Cannot read " + file + ": " + e.getMessage());
			}
		}
		return new StoredContacts(contacts);
	}

	private static StoredContact parse(String line) {
		StoredContact contact = new StoredContact();
		String[] name = new String[NAME_KEYS.length];
		boolean hasName = false;
		String[] pairs = line.split("\\|");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = pairs[i].substring(0, eq).trim();
			String value = pairs[i].substring(eq + 1).trim();
			String field = key.indexOf('.') < 0 ? key : key.substring(0, key.indexOf('.'));
			String sub = key.indexOf('.') < 0 ? "" : key.substring(key.indexOf('.') + 1);
			if (field.equals("name")) {
				for (int n = 0; n < NAME_KEYS.length; n++) {
					if (NAME_KEYS[n].equals(sub)) {
						name[n] = value;
						hasName = true;
					}
				}
			} else {
				int attr = Contact.ATTR_NONE;
				for (int a = 0; a < ATTR_KEYS.length; a++) {
					if (ATTR_KEYS[a].equals(sub)) {
						attr = ATTRS[a];
					}
				}
				int id = field.equals("tel") ? Contact.TEL : field.equals("email") ? Contact.EMAIL
						: field.equals("org") ? Contact.ORG : -1;
				if (id != -1) {
					contact.addString(id, attr, value);
				}
			}
		}
		if (hasName) {
			contact.addStringArray(Contact.NAME, Contact.ATTR_NONE, name);
		}
		return contact;
	}

	static boolean startsWith(String value, String prefix) {
		return value != null && value.toLowerCase().startsWith(prefix.toLowerCase());
	}

	/** One value of a field: its attributes and a String or String[]. */
	static final class Value {
		final int attributes;
		final Object data;

		Value(int attributes, Object data) {
			this.attributes = attributes;
			this.data = data;
		}
	}

	static final class StoredContact implements Contact {
		final Hashtable fields = new Hashtable();

		private Vector values(int field) {
			Vector v = (Vector) fields.get(new Integer(field));
			if (v == null) {
				fields.put(new Integer(field), v = new Vector());
			}
			return v;
		}

		/**
		 * This stub stores any field id and a null value without a check, where JSR 75 refuses an
		 * unsupported field or a null value with an exception.
		 */
		public void addString(int field, int attributes, String value) {
			values(field).addElement(new Value(attributes, value));
		}

		public void addStringArray(int field, int attributes, String[] value) {
			values(field).addElement(new Value(attributes, value.clone()));
		}

		/**
		 * An unknown field gives 0 here, rather than the IllegalArgumentException of JSR 75.
		 */
		public int countValues(int field) {
			Vector v = (Vector) fields.get(new Integer(field));
			return v == null ? 0 : v.size();
		}

		private Value value(int field, int index) {
			if (index < 0 || index >= countValues(field)) {
				throw new IndexOutOfBoundsException("No value " + index + " in field " + field);
			}
			return (Value) values(field).elementAt(index);
		}

		/**
		 * Reading a String[] field such as NAME with getString fails here with ClassCastException,
		 * where JSR 75 throws IllegalArgumentException for a field of another type.
		 */
		public String getString(int field, int index) {
			return (String) value(field, index).data;
		}

		public String[] getStringArray(int field, int index) {
			return (String[]) value(field, index).data;
		}

		public int getAttributes(int field, int index) {
			return value(field, index).attributes;
		}

		boolean matches(StoredContact template) {
			for (Enumeration e = template.fields.keys(); e.hasMoreElements();) {
				Integer field = (Integer) e.nextElement();
				Vector wanted = (Vector) template.fields.get(field);
				for (int w = 0; w < wanted.size(); w++) {
					if (!hasValue(field.intValue(), (Value) wanted.elementAt(w))) {
						return false;
					}
				}
			}
			return true;
		}

		private boolean hasValue(int field, Value wanted) {
			for (int i = 0; i < countValues(field); i++) {
				Value have = value(field, i);
				if ((have.attributes & wanted.attributes) != wanted.attributes) {
					continue;
				}
				if (wanted.data instanceof String[]) {
					String[] want = (String[]) wanted.data, got = (String[]) have.data;
					boolean all = true;
					for (int n = 0; n < want.length && all; n++) {
						all = want[n] == null || (n < got.length && startsWith(got[n], want[n]));
					}
					if (all) {
						return true;
					}
				} else if (startsWith((String) have.data, (String) wanted.data)) {
					return true;
				}
			}
			return false;
		}
	}

	static final class StoredContacts implements ContactList {
		private final Vector contacts;
		private boolean open = true;

		StoredContacts(Vector contacts) {
			this.contacts = contacts;
		}

		public Contact createContact() {
			return new StoredContact();
		}

		public int stringArraySize(int field) {
			return field == Contact.NAME ? NAME_KEYS.length : 0;
		}

		public boolean isSupportedField(int field) {
			return field == Contact.NAME || field == Contact.TEL || field == Contact.EMAIL || field == Contact.ORG;
		}

		public boolean isSupportedArrayElement(int field, int element) {
			return field == Contact.NAME && element >= 0 && element < NAME_KEYS.length;
		}

		public Enumeration items() throws PIMException {
			checkOpen();
			return contacts.elements();
		}

		/**
		 * An item that is not a StoredContact fails here with ClassCastException, where JSR 75
		 * throws IllegalArgumentException for an item not of this list's type.
		 */
		public Enumeration items(PIMItem matchingItem) throws PIMException {
			checkOpen();
			Vector found = new Vector();
			for (int i = 0; i < contacts.size(); i++) {
				StoredContact c = (StoredContact) contacts.elementAt(i);
				if (c.matches((StoredContact) matchingItem)) {
					found.addElement(c);
				}
			}
			return found.elements();
		}

		public void close() throws PIMException {
			checkOpen();
			open = false;
		}

		private void checkOpen() throws PIMException {
			if (!open) {
				throw new PIMException("The list is closed");
			}
		}
	}
}
