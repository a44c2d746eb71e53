package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A class for accessing files stored in the record
 * store. Each file takes two slots: the first holds
 * the file's name, the second its contents.
 * 
 * 01 filename
 * 02 data
 * 03 filename
 * 04 data
 * ...
 * 
 * When a file is deleted, its slots are emptied
 * and reused for later files.
 *
 */
public final class ScreenController extends FileAccessBase {

	/**
	 * Handle to "dlData". Every public operation opens it and closes it again in a finally block,
	 * so it is only open during a call.
	 */
	private RecordStore store = null;
	/**
	 * Maps a normalized file name to the record ID of its name record. The data record always sits
	 * at that ID + 1.
	 */
	private Hashtable index = new Hashtable();
	/**
	 * Record IDs of emptied name records that recycleSlot can hand out again. Each entry frees two
	 * records: the ID and ID + 1.
	 */
	private Vector freeSlots = new Vector();
	private final static byte[] BYTES_NULL = new byte[0];

	/**
	 * Creates a new instance and loads the file index
	 */
	public ScreenController(AppController api) {
		super(api);
		this.loadIndex();
	}

	/**
	 * Write binary data to the RecordStore
	 * 
	 * @param fname
	 *            a <code>String</code> that will be used to identify the data
	 * @param bytes
	 *            the data to save
	 * @param off
	 *            offset in the byte buffer
	 * @param len
	 *            number of bytes to write
	 */
	private final void storeData(String fname, byte[] bytes, int off, int len)
			throws RecordStoreException {
		// Callers may pass the file name in any form. Index keys are normalized, so the lookup
		// must use the same form.
		fname = this.normalizePath(fname);
		try {
			this.openStore();
			int addNew = 0;
			int idx;
			// A negative result means the name is not indexed. The value is passed on to
			// recycleSlot, which returns it unchanged when no slot is free.
			if ((idx = this.findRecordIndex(fname)) < 0) {
				// get a free record, if possible
				idx = this.recycleSlot(fname, idx);
				addNew = 1;
			}
			// idx is a data record ID here. The name record is idx - 1.
			if (idx >= 0) {
				try {
					if (addNew != 0) {
						if (!index.contains(fname)) {
							// update index
							index.put(fname, new Integer(idx - 1));
						}
						// filename into the first record
						store.setRecord(idx - 1, fname.getBytes(), 0, fname
								.length());
					}
					store.setRecord(idx, bytes, off, len);
				} catch (RecordStoreException e) {
					// A failed setRecord is retried once on a freshly reopened store. If the retry
					// also fails, the caller gets its exception.
					try {
						this.reopenStore();
						if (addNew != 0) {
							if (!index.contains(fname)) {
								// update index
								index.put(fname, new Integer(idx - 1));
							}
							// filename into the first record
							store.setRecord(idx - 1, fname.getBytes(), 0, fname
									.length());
						}
						store.setRecord(idx, bytes, off, len);
					} catch (RecordStoreException e2) {
						throw e2;
					}
				}
			} else {
				// No free slot was available, so a new name/data pair is added at the end of the
				// store.
				this.appendEntry(fname, bytes, off, len);
			}
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reuses the most recently freed name record for fname. Returns the ID of its data record,
	 * which is freeSlot + 1. Returns idx unchanged when the list is empty or the write fails.
	 */
	private synchronized int recycleSlot(String fname, int idx) {
		fname = normalizePath(fname);
		try {
			if (!freeSlots.isEmpty()) {
				int freeSlot = ((Integer) freeSlots.lastElement()).intValue();
				// Removes the first entry equal to freeSlot, so a duplicated entry stays in the
				// list.
				freeSlots.removeElement(new Integer(freeSlot));
				byte[] fnBytes = fname.getBytes();

				store.setRecord(freeSlot, fnBytes, 0, fnBytes.length);

				// return index+1 for repeated use
				idx = freeSlot + 1;
			}
		} catch (RecordStoreException e) {
		}
		return idx;
	}

	private synchronized void appendEntry(String fname, byte[] bytes, int off,
			int len) throws RecordStoreException {
		// append new file to index
		fname = normalizePath(fname);

		int pos;
		// Name records must have odd IDs, because loadIndex only scans 1, 3, 5 and so on. If the
		// next ID is even, a one-byte filler record is added first to keep the pair aligned.
		if ((pos = store.getNextRecordID()) % 2 == 0) {
			store.addRecord(new byte[] { 0 }, 0, 1);
			pos++;
		}

		byte[] nameBytes = null;
		try {
			// The name is stored as UTF-8 when the platform supports it, with the default encoding
			// as fallback.
			nameBytes = fname.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			nameBytes = fname.getBytes();
		}

		// filename into the first record
		store.addRecord(nameBytes, 0, nameBytes.length);
		// data into the second record
		store.addRecord(bytes, off, len);
		index.put(fname, new Integer(pos));

	}

	private final int findRecordIndex(String fname) {
		fname = this.normalizePath(fname);
		if (index.containsKey(fname)) {
			// Converts the name record ID into its data record ID, for example 5 becomes 6.
			// Returns -1 for unknown names.
			return ((Integer) index.get(fname)).intValue() + 1;
		}
		return -1;
	}

	private final void openStore() {
		try {
			// Creates the store if it does not exist yet. One failed open is retried once. If both
			// attempts fail, store keeps its previous value.
			store = RecordStore.openRecordStore("dlData", true);
		} catch (RecordStoreException e) {
			try {
				store = RecordStore.openRecordStore("dlData", true);
			} catch (RecordStoreException e2) {
			}
		}
	}

	/**
	 * The store is closed before it is opened again, so the open count stays balanced.
	 */
	private final void reopenStore() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException f) {
			}
		}
		this.openStore();
	}

	/**
	 * Lists the direct subdirectories of a directory
	 * 
	 * @param dirName
	 *            the directory to list
	 * @return the names of the subdirectories, each ending with '/'
	 */
	private final synchronized Vector listSubdirectories(String dirName) {
		Vector result = new Vector();
		try {
			this.openStore();
			// Index keys are compared without the leading '/'.
			if (dirName.charAt(0) == '/') {
				dirName = dirName.substring(1);
			}
			String s, t;
			int pos;
			for (Enumeration e = index.keys(); e.hasMoreElements();) {
				s = (String) e.nextElement();
				if (s.startsWith(dirName)) {
					t = s.substring(dirName.length());
					if (t.charAt(0) == '/') {
						t = t.substring(1);
					}
					
					// Only keys that have another '/' after the prefix count as subdirectories.
					// The part up to and including that '/' is kept, so "a/b/c" under "" yields
					// "a/". Plain files are not listed.
					if ((pos = t.indexOf('/')) > 0) {
						t=t.substring(0,pos+1);
						if (!result.contains(t)) {
							result.addElement(t);
						}
					}
					
				}
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return result;
	}

	public final byte[] readBytes(String fname) {
		// Returns the data record of the file, or null when the name is unknown or both read
		// attempts fail.
		fname = this.normalizePath(fname);
		try {
			this.openStore();
			int idx;
			if ((idx = findRecordIndex(fname)) >= 0) {
				try {
					return store.getRecord(idx);
				} catch (RecordStoreException e) {
					try {
						this.reopenStore();
						return store.getRecord(idx);
					} catch (RecordStoreException e2) {
					}
				}
			}
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return null;
	}

	public final void writeBytes(String fname, byte[] data)
			throws RecordStoreException {
		this.storeData(fname, data, 0, data.length);
	}

	/**
	 * Opens an <code>InputStream</code> to a file.
	 * 
	 * @param fileName
	 *            name of file to read
	 * @return the <code>InputStream</code> containing the file
	 * @throws IOException
	 */
	public final InputStream openInputStream(final String fileName)
			throws IOException {
		final String normalizedFileName = this.normalizePath(fileName);

		InputStream fis = null;
		byte[] fileBytes = null;
		// A file in the record store takes precedence over a resource of the same name. Returns
		// null when neither exists.
		if ((fileBytes = this.readBytes(normalizedFileName)) != null) {
			fis = new ByteArrayInputStream(fileBytes);
		} else if (this.resourceExists(normalizedFileName)) {
			fis = this.getResourceStream(normalizedFileName);
		}

		return fis;
	}

	/**
	 * Opens an <code>OutputStream</code> to a file.
	 * 
	 * @param fileName
	 *            name of file to write
	 * @return the <code>OutputStream</code>, filled with the current contents
	 *         of the file
	 * @throws IOException
	 */
	public final OutputStream openOutputStream(final String fileName)
			throws IOException {
		final String normalizedFileName = this.normalizePath(fileName);
		OutputStream os = null;
		// The stream buffers in memory, seeded with the current contents, and is written to the
		// store when it is closed.
		os = new ByteArrayOutputStream() {
			public void close() throws IOException {
				try {
					writeBytes(normalizedFileName, toByteArray());
				} catch (RecordStoreException e) {
					throw new IOException(e.getMessage());
				}
			}
		};

		byte[] data = null;
		if ((data = this.readBytes(normalizedFileName)) != null) {
			os.write(data);
		}

		return os;
	}

	/**
	 * Normalizes the path and makes it platform independent
	 * 
	 * @param path
	 *            the path string describing the path
	 * @return normalized path, prefixed with the root and, for relative
	 *         paths, the current directory
	 */
	public final String normalizePath(String path) {
		if (path.startsWith("file://")) {
			path = path.substring("file://".length());
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
		}
		if (path.startsWith("/")) {
			return (this.rootPath + path);
		} else {
			return (this.rootPath + this.currentDir + path);
		}
	}

	/**
	 * Rebuilds the file index and the list of free slots from the record store.
	 */
	private final synchronized void loadIndex() {
		try {
			synchronized (freeSlots) {
				freeSlots.removeAllElements();
				index.clear();
				this.openStore();
				int lastID = store.getNextRecordID();
				// Steps over name records only: IDs 1, 3, 5 and so on. An empty name record is a
				// deleted file whose slot can be reused. IDs that no longer exist are skipped.
				for (int i = 1; i < lastID; i++, i++) {
					try {
						if (store.getRecordSize(i) > 0) {
							String fname = new String(store.getRecord(i));
							index.put(fname, new Integer(i));
						} else {
							freeSlots.addElement(new Integer(i));
						}
					} catch (InvalidRecordIDException e) {
					}
				}
			}
		} catch (RecordStoreException e) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Capacity is measured on a throwaway store, which is deleted again afterwards. Returns 0 if
	 * anything fails.
	 */
	private static final long measureFreeSpace(){
		long result=0;
		RecordStore test=null;
		try {
			test=RecordStore.openRecordStore("dlDatatmpRS",true);
			result=test.getSizeAvailable()+test.getSize();
		} catch (Exception e) {
			
		}finally{
			try {
				if (test!=null){test.closeRecordStore();}
				RecordStore.deleteRecordStore("dlDatatmpRS");
			} catch (Exception e) {
			}
		}
		return result;
	}

	/** Free space of the record store in KB; the store has no drives. */
	public final long getFreeSpace(final String drive) {
		return measureFreeSpace() / 1024;
	}

	/**
	 * A method to determine whether there is enough memory free in the record
	 * store to handle the given operation (like saving a given amount of
	 * content).
	 * 
	 * @return true if the amount of available memory is greater than the
	 *         given <code>long requiredBytes</code>.
	 */
	public final boolean hasSpace(final long requiredBytes) {
		long freeBytes=measureFreeSpace();
		// The check is strictly greater. When the measurement fails, the result is false for any
		// non-negative requirement.
		if (freeBytes>requiredBytes){
			return true;
		}

		return false;
	}

	/**
	 * Create the file.
	 * 
	 * @param name
	 *            the name of the file to be created.
	 * @throws IOException
	 */
	public final boolean createFile(final String name) throws IOException {
		final String normalizedFileName = this.normalizePath(name);
		// An existing file is left untouched and false is returned.
		if (!this.isFile(normalizedFileName)) {
			try {
				this.openStore();
				this.appendEntry(normalizedFileName, new byte[0], 0, 0);
			} catch (RecordStoreException e) {
				throw new IOException(
						"Could create file in RecordStore: " + e.getMessage());
			} finally {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Create a file for writing and return the <code>OutputStream</code> to the
	 * file.
	 * 
	 * @param name
	 *            the name of the file to be created.
	 * @return the <code>OutputStream</code> to the created file.
	 * @throws IOException
	 */
	public final OutputStream createOutputStream(final String name)
			throws IOException {
		final String normalizedFileName = this.normalizePath(name);
		this.createFile(normalizedFileName);
		return this.openOutputStream(normalizedFileName);
	}

	/**
	 * Delete a directory and all of its contents from the file system.
	 * 
	 * @param dirName
	 *            the directory to be deleted.
	 * @throws IOException
	 */
	public final boolean deleteDirectory(String dirName) throws IOException {
		Enumeration indexElements = this.index.keys();
		String key;
		Integer nameRecord;
		// The name is normalized like the keys, and ends with '/' so that only the files inside
		// the directory match.
		dirName = this.normalizePath(dirName);
		if (!dirName.endsWith("/")) {
			dirName += "/";
		}
		try {
			this.openStore();
			while (indexElements.hasMoreElements()) {
				key = (String) indexElements.nextElement();
				if (key.startsWith(dirName)) {
					if ((nameRecord = (Integer) this.index.get(key)) != null) {
						this.index.remove(key);
						this.checksums.remove(key);
						int i = nameRecord.intValue();
						synchronized (freeSlots) {
							// The name record ID is recorded as free, matching what loadIndex
							// finds. Both records are emptied, not deleted, so the IDs stay
							// usable.
							freeSlots.addElement(new Integer(i));
							store.setRecord(i, BYTES_NULL, 0, 0);
							store.setRecord(i + 1, BYTES_NULL, 0, 0);
						}
					}
				}
			}
		} catch (RecordStoreException e) {
			return false;
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Delete a file from the file system.
	 * 
	 * @param name
	 *            name of the file to be deleted.
	 * @throws IOException
	 */
	public final boolean deleteFile(String name) throws IOException {
		Integer nameRecord;
		// The name is normalized like every other lookup, so relative names such as the sync
		// journal are found.
		name = this.normalizePath(name);
		if ((nameRecord = (Integer) this.index.get(name)) != null) {
			this.index.remove(name);
			this.checksums.remove(name);
			int i = nameRecord.intValue();
			synchronized (freeSlots) {
				freeSlots.addElement(new Integer(i));
				try {
					this.openStore();
					store.setRecord(i, BYTES_NULL, 0, 0);
					store.setRecord(i + 1, BYTES_NULL, 0, 0);
				} catch (RecordStoreException e) {
				} finally {
					try {
						store.closeRecordStore();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Determine whether the specified file/directory exists in the root.
	 * 
	 * @param fileName
	 *            the name of the file/directory to be checked.
	 * @return true if it exists, false if not.
	 * @throws IOException
	 */
	public final boolean isFile(final String fileName) throws IOException {
		if (this.findRecordIndex(fileName) >= 0) {
			return true;
		} else if (fileName.endsWith("/")) {
			// A directory exists while a file name lies under it.
			String dir = this.normalizePath(fileName);
			for (Enumeration e = this.index.keys(); e.hasMoreElements();) {
				if (((String) e.nextElement()).startsWith(dir)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Appends data from an InputStream to a file on disk.
	 * 
	 * @param path
	 *            the path to the file (with the optional leading "file://" and
	 *            leading '/')
	 * @param is
	 *            the InputStream from which to buffer the content
	 * @param skip
	 *            the number of bytes to skip first
	 * @param totalBytes
	 *            the amount of data to read
	 * @throws IOException
	 */
	public final void writeFile(String path, InputStream is, int skip,
			int totalBytes) throws IOException {
		// The existing contents and the appended data are combined in memory, and the whole file
		// is then rewritten.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		path = this.normalizePath(path);
		this.removeChecksum(path);
		byte[] readBytes = this.readFile(path);
		try {
			if (readBytes != null) {
				os.write(readBytes);
			}
			this.copyStream(is, skip, totalBytes, os);
		} finally {
			try {
				os.close();
			} catch (Exception e) {
			}
		}
		this.saveFile(path, os.toByteArray());
	}

	/**
	 * Copies a file to a new location while preserving the original copy.
	 * 
	 * @param fromFileName
	 *            the file to be copied
	 * @param toFileName
	 *            the file's new location
	 * @return true if the file was successfully copied, or false
	 * @throws IOException
	 */
	public final boolean copyFile(final String fromFileName,
			final String toFileName) throws IOException {
		InputStream fis = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			final String from = this.normalizePath(fromFileName);
			final String to = this.normalizePath(toFileName);
			if (!from.equals(to) || this.resourceExists(from) || !this.isFile(from)) {
				if (this.exists(from)) {
					this.removeChecksum(to);
					fis = this.openInputStream(from);
					super.copyStream(fis, os);
					try {
						this.writeBytes(to, os.toByteArray());
					} catch (RecordStoreException e) {
						throw new IOException(
								"Could not witre data to record store. "
										+ e.getMessage());
					}
					// The recorded checksum is taken from what was actually stored, not from the
					// source.
					int checksum = checksum(this.openInputStream(to));
					this.putChecksum(to, checksum);
				} else {
					throw new IOException("File " + from + " does not exist");
				}
			} else {
				return false;
			}
		} finally {
			try {
				os.close();
			} catch (Exception e) {
			}
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return true;
	}

	/**
	 * Browse the contents of a folder
	 * 
	 * @param theDirectory
	 *            the name of the folder to browse
	 * @param filter
	 *            the filter the names have to match
	 * @return the matching names in the folder
	 * @throws IOException
	 */
	public final String[] listChildren(final String theDirectory,
			final String filter) throws IOException {
		Vector tempResult = new Vector();
		String key = null;
		String dirName = null;
		String tempName = null;
		Enumeration e =  this.index.keys();

		this.openStore();
		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			if (key.startsWith(theDirectory)) {
				dirName = key.substring(theDirectory.length());
				// Names without a further '/' are files directly inside theDirectory.
				if (dirName.indexOf('/') == -1) {
					if (StringEscapes.matches(dirName,filter)>-1) {
						tempResult.addElement(dirName);
					}
				} else if (!tempResult.contains(dirName.substring(0, dirName.indexOf('/') + 1))) {
					if (StringEscapes.matches(dirName,filter)>-1) {
						tempName = dirName.substring(0, dirName.indexOf('/') + 1);
						tempResult.addElement(tempName);
					}
				}
			}
		}
		String[] contents = new String[tempResult.size()];
		tempResult.copyInto(contents);
		return contents;
	}

	public final Vector listDirectory(String path) throws IOException {
		path = normalizePath(path);
		return listSubdirectories(path);
	}

	/**
	 * Returns the date of last modification of the given file
	 * 
	 * @param path
	 *            the path string pointing to the file
	 * @return always -1
	 */
	public final long lastModified(final String path) {
		return -1;
	}

	public final long fileSize(final String path) throws IOException {
		final byte[] data = this.readFile(path);
		// A missing record is a missing file, as for the file store.
		if (data == null) {
			throw new IOException("No such file: " + path);
		}
		return data.length;
	}

	public final boolean canWrite(final String path) throws IOException {
		return true;
	}

	public final void makeDirectories(final String path) throws IOException {
		this.setRootPath("");
	}

	public final byte[] readFile(final String name) throws IOException {
		return this.readBytes(this.normalizePath(name));
	}

	public final boolean writeFile(String path, InputStream is,
			int skip, int totalBytes, int checksum, boolean closeInputStream,
			MediaListener listener) throws IOException {
		// The whole stream is buffered in memory before anything is written to the store.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			path = this.normalizePath(path);
			this.removeChecksum(path);
			super.copyStream(is, skip, totalBytes, os, listener);
			this.writeBytes(path, os.toByteArray());
		} catch (RecordStoreException e) {
			throw new IOException("Could not witre data to record store. "
					+ e.getMessage());
		} finally {
			os.close();
			if (is != null && closeInputStream) {
				is.close();
			}
		}
		// A checksum of -1 means it is unknown. The file is then read back and summed.
		if (checksum != -1) {
			this.putChecksum(path, checksum);
		} else {
			this.putChecksum(path, checksum(this.openInputStream(path)));
		}
		return true;
	}
	
	/**
	 * Moves a file from one location to another, changing its location in the
	 * <code>RecordStore</code> index. That does not neatly translate into a
	 * change of a file location on disk.
	 * 
	 * @param from
	 *            the old name of the RMS entry
	 * @param to
	 *            the new name of the RMS entry
	 * @return true if the operation was successful, false otherwise
	 */
	public final boolean copyEntry(String from, String to) throws IOException {
		Integer nameRecord;
		// change key which is name of the file to new name and update the
		// index
		if ((nameRecord = (Integer) this.index.get(from)) != null) {
			// The new name is used as given, without normalizing, and is written to the name
			// record so that loadIndex finds it again. A file already under the new name is
			// deleted first.
			if (!from.equals(to) && this.index.get(to) != null) {
				this.deleteFile(to);
			}
			this.index.remove(from);
			int idx = nameRecord.intValue();
			this.index.put(to, nameRecord);
			byte[] nameBytes = to.getBytes();
			try {
				this.openStore();
				store.setRecord(idx, nameBytes, 0, nameBytes.length);
			} catch (RecordStoreException e) {
				throw new IOException(e.getMessage());
			} finally {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
			return true;
		}
		return false;
	}

}
