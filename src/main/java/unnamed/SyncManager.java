/*
 * Keeps locally stored files in step with a server through the Adapter connection. Queued
 * Statement tasks run one after another: a "grabpackage" task downloads a file listing, and any
 * other task sends a checkforupdate request and then getupdate rounds. A manifest of local sizes
 * and names is built from storage and cached in the static cachedManifest. It is hashed for the
 * check request and uploaded with getupdate, and the reply is parsed into ServerResponse actions
 * that add, patch, delete or refresh files. In temp-sync mode, writes go to "_tmp" names plus a
 * "/sync_files" journal that applyJournal replays later, and the threads started by runAsync and
 * startUpload hold lock while they use the shared connection and flags.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

final public class SyncManager
{
	/**
	 * Set by buildManifest in mode 4 when a _partial entry is listed, and overwritten after each
	 * getupdate round with applyManifest's result.
	 */
	public static boolean hasPartialFiles;
	/**
	 * Raised by cancel and polled between steps by applyManifest, applyFileList, applyJournal and
	 * the getupdate loop; each request resets it to false.
	 */
	public boolean cancelled = false;
	/**
	 * Written as the first line of every manifest that buildManifest produces.
	 */
	private static final String HEADER = "xor none";
	private static final String PARTIAL_SUFFIX = "_partial";
	private static final String TEMP_SUFFIX = "_tmp";
	/**
	 * Reloaded from the host setting "ssuid" by loadSessionId; if it is still null after a check
	 * request, ensureSessionId fills it from the response header.
	 */
	public static String sessionId;
	/**
	 * getManifest returns this while it is non-null, so rebuildManifest and applyManifest clear it
	 * to make the next call read storage again.
	 */
	private static byte[] cachedManifest;
	private AppController host;
	/**
	 * Head of the Statement chain linked through next; it is non-null while processQueue is
	 * working, which makes enqueue append rather than start a new run.
	 */
	public Statement taskQueue;
	/**
	 * Either empty or an encoded "&filter=..." fragment, appended to the checkforupdate, getupdate
	 * and uploadfiles URLs.
	 */
	public String filterParam = "";
	public boolean busy = false;
	/**
	 * True only during grabpackage fetches; then applyManifest writes files directly instead of
	 * through _tmp files and the journal, and finish leaves the sync flag set.
	 */
	public boolean userInitiated = false;
	/**
	 * The current task's onSuccess; finish dispatches it after a run that was not cancelled, and
	 * every path clears it afterwards.
	 */
	private Statement deferredTask;
	private Adapter connection = null;
	public static int retryCount;
	private Object lock = new Object();
	/**
	 * Parallel to pendingTypes by index; both vectors are filled by addPending and emptied at the
	 * end of writeUploadBody.
	 */
	private Vector pendingPaths = new Vector();
	private Vector pendingTypes = new Vector();

	public SyncManager(AppController host, Adapter connection)
	{
		super();
		this.host = host;
		loadSessionId();
		taskQueue = null;
		this.connection = connection;
	}

	/**
	 * The request is copied before the thread starts, so the caller may reuse it; the thread holds
	 * lock and sets busy for the whole enqueue, which on an idle queue runs the entire chain.
	 */
	public final void runAsync(final Statement request)
	{
		new Thread()
		{
			private Statement task;

			{
				task = Statement.copy(request);
			}

			public final void run()
			{
				synchronized (lock)
				{
					busy = true;
					enqueue(task);
					busy = false;
				}
			}
		}.start();
	}

	/**
	 * Appends to the chain linked through next when a run is in progress; otherwise this
	 * thread runs the chain itself.
	 */
	public final void enqueue(final Statement task)
	{
		Statement last;
		if (taskQueue != null)
		{
			// Walks to the tail so tasks run in the order they were enqueued.
			for (last = taskQueue; (last.next != null);)
			{
				last = last.next;
			}
			// The copy is picked up by nextTask once the task currently running ends.
			last.next = Statement.copy(task);
		}
		else
		{
			processQueue(task);
		}
	}

	/**
	 * Each pass makes the current task the queue head, so enqueue appends behind it and cancel can
	 * cut its next link.
	 */
	private void processQueue(Statement queue)
	{
		String callback = null;
		while (queue != null)
		{
			taskQueue = queue;
			if ((queue.params != null) && (queue.params.length > 0))
			{
				// params[0] is the progress callback for ordinary tasks; grabpackage instead takes
				// the URL from params[0] and the callback from params[1].
				callback = queue.params[0].toString();
			}
			if ("grabpackage".equals(queue.type))
			{
				String resourceUrl = queue.params[0].toString();
				callback = (queue.params.length > 1) ? queue.params[1].toString() : null;
				fetchResource(resourceUrl, queue.onFailure, host, callback);
				queue = nextTask();
				continue;
			}
			else
			{
				try
				{
					// Mode 4 keeps ChannelService.channelsDocument between tasks; any other mode clears
					// it first.
					if (host.getMode() != 4)
					{
						ChannelService.channelsDocument = null;
					}
					// Order matters: prepareTask sets the filter and onSuccess, the manifest is
					// rebuilt from storage, and only a "NOK" answer from the check leads to
					// getupdate rounds.
					prepareTask(queue);
					rebuildManifest(queue.progress);
					if (checkForUpdate(queue.onFailure, queue.progress, callback))
					{
						fetchUpdates(queue.onFailure, queue.progress, callback);
					}
					finish(callback);
				}
				catch (Exception any)
				{
					// Any failure reports -9 and dispatches onFailure; finish is skipped, so
					// onSuccess is not dispatched for this task.
					reportError(-9, queue.onFailure, queue.progress, callback);
				}
				queue = nextTask();
			}
		}
	}

	/**
	 * Progress defaults to the host, and params[1], when present, becomes the filter; otherwise
	 * the filter is cleared so it cannot carry over from an earlier task.
	 */
	private void prepareTask(Statement task)
	{
		// onSuccess is dispatched by finish only when the task is not cancelled; finish always
		// clears it.
		deferredTask = task.onSuccess;
		if (task.progress == null)
		{
			task.progress = host;
		}
		if ((task.params != null) && (task.params.length > 1))
		{
			setFilter(task.params[1].toString());
		}
		else
		{
			filterParam = "";
		}
	}

	/**
	 * Clearing the cache first forces getManifest to rebuild from the current storage contents.
	 */
	private void rebuildManifest(ProgressListener owner)
	{
		cachedManifest = null;
		cachedManifest = getManifest();
	}

	/**
	 * The hash is the storage checksum of the current manifest bytes.
	 */
	private boolean checkForUpdate(Statement task, ProgressListener progress, String callback) throws IOException
	{
		return checkForUpdateHashed(task, progress, computeHash(progress), callback);
	}

	/**
	 * Returns true only for a three-byte "NOK" reply, meaning updates should be fetched; "OK"
	 * returns false, and any other body is applied as a manifest and also returns false. The
	 * request starts with method 0 and no multipart, switching to method 1 multipart when a
	 * sync_props file or a stats stream is present.
	 */
	public final boolean checkForUpdateHashed(Statement task, ProgressListener progress, int manifestHash,
			String callback) throws IOException
	{
		byte[] result = null;
		StringBuffer query = null;
		TargetSink sink = null;
		InputStream statsStream = null;
		userInitiated = false;
		try
		{
			cancelled = false;
			connection.reset();
			sink = new TargetSink(progress, callback);
			connection.setMultipart(false);
			connection.setListener(sink);
			connection.setMethod(0);
			query = new StringBuffer(host.getServerUrl());
			query.append("?activity=").append(
					"checkforupdate".concat("&s=").concat(padToEight(Integer.toHexString(manifestHash))));
			query.append(filterParam);
			appendParams(query, host.getUserAgent(), true);
			byte[] userProps = host.readFile("sync_props");
			statsStream = host.getLogger().getStatsStream();
			if (statsStream != null)
			{
				query.append("&statModule=stats.userevents.record");
			}
			if ((userProps != null) || (statsStream != null))
			{
				connection.setMethod(1);
				connection.setMultipart(true);
			}
			connection.setUrl(query.toString());
			if (!connection.connect())
			{
				reportError(-9, task, progress, callback);
				return false;
			}
			if ((statsStream != null))
			{
				StringBuffer statsHeader = new StringBuffer();
				statsHeader
						.append("Content-Disposition: form-data; name=\"statFile\"; value=\"manifest\"\r\n"
								.concat("Content-Type: application/octet-stream\r\n\r\n"));
				if (!connection.writeTextPart(statsStream, statsHeader.toString()))
				{
					return false;
				}
			}
			attachSyncProps(userProps);
			if (!connection.transfer())
			{
				return false;
			}
			// Stats are cleared only after the transfer has succeeded, so a failed upload leaves
			// them in place for the next check.
			if (statsStream != null)
			{
				host.getLogger().clearStats();
			}
			// Fails with -2 when neither a stored id nor an "ssuid" response header is available.
			if (!ensureSessionId(task, progress, callback))
			{
				return false;
			}
			// a two or three byte reply is a status word rather than an update manifest
			if ((connection.getContentLength() == 2) || (connection.getContentLength() == 3))
			{
				result = new byte[connection.getContentLength()];
				connection.openInputStream().read(result);
			}
			if (result == null)
			{
				// A reply of any other length is streamed straight into applyManifest.
				applyManifest(connection.openInputStream(), connection.getContentLength(), progress, callback);
				return false;
			}
			else if ((result.length == 2) && (result[0] == 'O') && (result[1] == 'K'))
			{
				return false;
			}
			else if ((result.length == 3) && (result[0] == 'N') && (result[1] == 'O') && (result[2] == 'K'))
			{
				return true;
			}
			else
			{
				applyManifest(new ByteArrayInputStream(result), connection.getContentLength(), progress, callback);
				return false;
			}
		}
		finally
		{
			// Runs on every return path, including the early failures above.
			if (connection != null)
			{
				connection.close();
			}
		}
	}

	private void sendSyncProps()
	{
		byte[] userProps = host.readFile("sync_props");
		attachSyncProps(userProps);
	}

	/**
	 * An empty or missing props file adds no part to the request.
	 */
	private void attachSyncProps(byte[] userProps)
	{
		if ((userProps != null) && (userProps.length > 0))
		{
			StringBuffer propsHeader = new StringBuffer();
			propsHeader.append("Content-Disposition: form-data; name=\"sync_props\"; value=\"manifest\"\r\n"
					.concat("Content-Type: application/octet-stream\r\n\r\n"));
			connection.writeTextPart(new ByteArrayInputStream(userProps), propsHeader.toString());
		}
	}

	/**
	 * A stored id is kept even if the response carries a different header value; a new id is
	 * persisted to the "ssuid" file.
	 */
	private boolean ensureSessionId(Statement task, ProgressListener progress, String callback)
	{
		String responseSsuid = connection.getHeader("ssuid");
		if (sessionId == null)
		{
			if (responseSsuid == null)
			{
				reportError(-2, task, progress, callback);
				return false;
			}
			else
			{
				sessionId = responseSsuid;
				host.writeFile("ssuid", sessionId.getBytes());
			}
		}
		return true;
	}

	/**
	 * Repeats getupdate rounds while not cancelled, each uploading the manifest followed by its
	 * 8-hex-digit checksum as the "deployedFiles" part. The loop continues only while
	 * applyManifest reports partial files, and the manifest is rebuilt between rounds so the next
	 * upload reflects them.
	 */
	private final void fetchUpdates(Statement task, ProgressListener progress, String callback) throws IOException
	{
		StringBuffer query = null;
		TargetSink sink = null;
		ByteArrayOutputStream manifestBuilder = null;
		connection.reset();
		userInitiated = false;
		while (!cancelled)
		{
			try
			{
				connection.reset();
				sink = new TargetSink(progress, callback);
				query = new StringBuffer(host.getServerUrl());
				query.append("?activity=").append("getupdate");
				query.append(filterParam);
				appendParams(query, host.getUserAgent(), true);
				manifestBuilder = new ByteArrayOutputStream();
				try
				{
					// Both getManifest calls return the same cached array, so the checksum matches
					// the bytes written just before it.
					manifestBuilder.write(getManifest());
					manifestBuilder.write(
							padToEight(Integer.toHexString(host.getStorage().checksum(getManifest()))).getBytes());
				}
				catch (java.io.IOException ex)
				{
				}
				ByteArrayInputStream manifestUpload = new ByteArrayInputStream(manifestBuilder.toByteArray());
				connection.setListener(sink);
				connection.setUrl(query.toString());
				connection.setMultipart(true);
				connection.setMethod(1);
				if (!connection.connect())
				{
					reportError(-9, task, progress, callback);
					return;
				}
				// The sync_props part is written before the manifest part.
				sendSyncProps();
				StringBuffer manifestHeader = new StringBuffer();
				manifestHeader.append("Content-Disposition: form-data; name=\"deployedFiles\"; value=\"manifest\"\r\n"
						.concat("Content-Type: application/octet-stream\r\n\r\n"));
				if (!connection.writeTextPart(manifestUpload, manifestHeader.toString()))
				{
					reportError(-9, task, progress, callback);
					return;
				}
				connection.transfer();
				hasPartialFiles = applyManifest(connection.openInputStream(), connection.getContentLength(), progress, callback);
				if (!hasPartialFiles)
				{
					break;
				}
				rebuildManifest(progress);
			}
			finally
			{
				// The connection is closed after every round, so the next round reconnects from
				// scratch.
				connection.close();
			}
		}
	}

	/**
	 * Holds lock and marks the run user-initiated, so files are written directly without the
	 * journal. A resolved path starting with "file" is read from local storage; anything else is
	 * fetched with method 0 and the common parameters but no sync parameters. In both cases finish
	 * runs afterwards and busy is cleared.
	 */
	private void fetchResource(String resourceUrl, Statement task, ProgressListener progress, String callback)
	{
		InputStream listing = null;
		int totalCount = 0;
		StringBuffer query = null;
		busy = true;
		cancelled = false;
		synchronized (lock)
		{
			connection.reset();
			TargetSink sink = new TargetSink(progress, callback);
			cancelled = false;
			userInitiated = true;
			if (host.getStorage().resolvePath(resourceUrl).startsWith("file"))
			{
				try
				{
					totalCount = (int) host.getStorage().fileSize(resourceUrl);
					listing = host.getStorage().openInputStream(resourceUrl);
					if (listing != null)
					{
						applyFileList(listing, totalCount, progress, callback);
					}
				}
				catch (IOException ioex)
				{
					// Local read errors report -3 rather than -9, with the host as progress
					// listener.
					reportError(-3, task, host, callback);
				}
				finally
				{
					try
					{
						if (listing != null)
						{
							listing.close();
						}
					}
					catch (IOException closeEx)
					{
					}
				}
			}
			else
			{
				query = new StringBuffer(resourceUrl);
				appendParams(query, host.getUserAgent(), false);
				userInitiated = true;
				connection.setMethod(0);
				connection.setListener(sink);
				connection.setUrl(query.toString());
				connection.setMultipart(false);
				try
				{
					if (connection.connect())
					{
						if (connection.transfer())
						{
							applyFileList(connection.openInputStream(), connection.getContentLength(), progress,
									callback);
						}
					}
				}
				catch (Exception any)
				{
					reportError(-9, task, host, callback);
				}
				finally
				{
					connection.close();
				}
			}
			try
			{
				finish(callback);
			}
			catch (Exception any)
			{
				reportError(-9, task, host, callback);
			}
			finally
			{
				busy = false;
			}
		}
	}

	/**
	 * Percent-encodes only '&', '/', ':' and '?', copying every other character unchanged; for
	 * example "a/b?c" becomes "&filter=a%2Fb%3Fc".
	 */
	public final void setFilter(String argument)
	{
		StringBuffer filter = new StringBuffer("&filter=");
		int queryLength = argument.length();
		for (int i = 0; i < queryLength; i++)
		{
			char c = argument.charAt(i);
			switch (c)
			{
			case '&':
				filter.append("%26");
				break;
			case '/':
				filter.append("%2F");
				break;
			case ':':
				filter.append("%3A");
				break;
			case '?':
				filter.append("%3F");
				break;
			default:
				filter.append(c);
				break;
			}
		}
		filterParam = filter.toString();
	}

	/**
	 * A cancelled run dispatches nothing; because deferredTask is always cleared, a second call
	 * dispatches nothing either.
	 */
	public final void finish(String callback)
	{
		try
		{
			if (!cancelled)
			{
				if (!userInitiated)
				{
					host.disableSyncFlag();
				}
				host.onProgress(5, 0, 0, 0, callback);
				if (deferredTask != null)
				{
					host.dispatch(deferredTask);
				}
			}
		}
		finally
		{
			deferredTask = null;
		}
	}

	/**
	 * First reads every ServerResponse record until readResponse returns null or the run is
	 * cancelled. Then it applies the records in order, and the 'a', 'c' and 'p' records read their
	 * content from the same stream in that order. Returns true when a partial file remains, which
	 * is always the case for 'p' and for 'c' on a checksum mismatch.
	 */
	public final boolean applyManifest(InputStream payload, int total, ProgressListener progress, String callback)
			throws IOException
	{
		if (!host.getStorage().hasSpace(total))
		{
			throw new IOException("Not enouthg space to save data");
		}
		if (total == 0)
		{
			return false;
		}
		boolean hasPartials = false;
		int offset;
		cachedManifest = null;
		// Skips the response header; offset then counts the header, each record, and 9 bytes for
		// the terminator, so progress covers the whole body.
		payload.skip(ServerResponse.headerLength);
		offset = ServerResponse.headerLength;
		Vector actions = new Vector(5, 2);
		while (!cancelled)
		{
			final ServerResponse response = ServerResponse.readResponse(payload);
			if (response == null)
			{
				offset += 9;
				break;
			}
			offset = offset + response.offset;
			actions.addElement(response);
			Thread.yield();
		}
		StringBuffer nameBuilder = new StringBuffer();
		boolean unrollbackable = false;
		for (int i = 0; i < actions.size(); i++)
		{
			// Before the first action, and only once, the sync flag is raised when files are
			// written directly rather than journalled for immediate replay.
			if (((!host.isSyncWithTemp()) || host.isCopyFilesLater()) && (!userInitiated) && !unrollbackable)
			{
				host.enableSyncFlag();
				unrollbackable = true;
			}
			ServerResponse response = (ServerResponse) actions.elementAt(i);
			nameBuilder.append(response.name);
			int bytesLeft = response.size;
			switch (response.status)
			{
			case 'a':
			{
				// Turns the separator written by normalizePath back into a path; for example
				// "CH:a.txt" becomes "CH/a.txt".
				nameBuilder.setCharAt(2, '/');
				checkName(nameBuilder.toString());
				if (!nameBuilder.toString().startsWith("AA"))
				{
					String filename = host.getStorage().getRootPath() + "/" + nameBuilder.toString();
					if ((host.getMode() == 4))
					{
						// In mode 4 a full download supersedes any stale _partial copy.
						if (host.getStorage().exists(filename + PARTIAL_SUFFIX))
						{
							host.getStorage().deleteFile(filename + PARTIAL_SUFFIX);
						}
					}
					String finalFilename = filename;
					// In temp mode the file lands at <path>_tmp, and an "a <path>" journal line
					// tells applyJournal to move it into place later.
					if ((host.isSyncWithTemp()) && !userInitiated)
					{
						appendJournal(("a ".concat(filename)).concat("\n"));
						finalFilename += TEMP_SUFFIX;
					}
					if (!host.getStorage().writeFile(finalFilename, payload, 0, bytesLeft, response.checksum,
							false))
					{
						throw new IOException("Error downloading to file");
					}
				}
				break;
			}
			// Mode 4 and above: the bytes go to <path>_partial and are checked against the record
			// checksum; on a match the file is moved to its final name (or the _tmp name in temp
			// mode), otherwise it stays partial.
			case 'c':
			{
				if (host.getMode() >= 4)
				{
					nameBuilder.setCharAt(2, '/');
					checkName(nameBuilder.toString());
					String filename = host.getStorage().getRootPath() + "/" + nameBuilder.toString();
					if (!filename.startsWith("AA"))
					{
						host.getStorage().writeFile(filename + PARTIAL_SUFFIX, payload, bytesLeft);
						if (!host.getStorage().checksumMatches(response.checksum, (filename + PARTIAL_SUFFIX)))
						{
							hasPartials = true;
						}
						else
						{
							String tempFilename = filename;
							if ((host.isSyncWithTemp()) && !userInitiated)
							{
								tempFilename += TEMP_SUFFIX;
								appendJournal(("a ".concat(filename)).concat("\n"));
							}
							host.getStorage().replaceFile((filename + PARTIAL_SUFFIX), tempFilename);
						}
					}
				}
				break;
			}
			// In temp mode the deletion is only journalled; otherwise the file is deleted now,
			// along with any _partial copy in mode 4.
			case 'd':
			{
				nameBuilder.setCharAt(2, '/');
				checkName(nameBuilder.toString());
				String filename = host.getStorage().getRootPath() + "/" + nameBuilder.toString();
				if ((host.isSyncWithTemp()) && (!userInitiated))
				{
					appendJournal(("d ".concat(filename)).concat("\n"));
				}
				else
				{
					if (host.getStorage().exists(filename))
					{
						host.getStorage().deleteFile(filename);
					}
					if ((host.getMode() == 4)
							&& host.getStorage().exists((filename + PARTIAL_SUFFIX)))
					{
						host.getStorage().deleteFile(filename + PARTIAL_SUFFIX);
					}
				}
				break;
			}
			// Discards the complete file and stores the received bytes as a _partial file with
			// checksum -1, which always leaves a partial behind.
			case 'p':
			{
				if (host.getMode() >= 4)
				{
					nameBuilder.setCharAt(2, '/');
					checkName(nameBuilder.toString());
					String filename = host.getStorage().getRootPath() + "/" + nameBuilder.toString();
					if (!filename.startsWith("AA"))
					{
						if (host.getStorage().exists(filename))
						{
							host.getStorage().deleteFile(filename);
						}
						if (!host.getStorage().writeFile(filename + PARTIAL_SUFFIX, payload, 0, bytesLeft,
								-1, false))
						{
							throw new IOException("Error downloading to file");
						}
						hasPartials = true;
					}
				}
				break;
			}
			case 'r':
			{
				// Unlike the other actions, the raw record name is passed without changing its
				// separator.
				host.getPageEngine().refresh(nameBuilder.toString());
				break;
			}
			default:
			{
				break;
			}
			}
			offset += bytesLeft;
			// Progress is reported only once more than 3% of the total is consumed; for a total of
			// 10000 that means offset above 300.
			if (offset > ((total * 3) / 100))
			{
				if (progress != null)
				{
					progress.onProgress(1, 0, offset, total, callback,
							nameBuilder.toString(), i);
				}
			}
			Thread.yield();
			if (cancelled)
			{
				// onSuccess is dropped before cleanup, so a cancelled sync never dispatches it.
				deferredTask = null;
				cleanup();
				return false;
			}
			nameBuilder.setLength(0);
		}
		host.getStorage().saveChecksums();
		// With copyFilesLater the journal is left for finishSync; otherwise it is replayed now,
		// and a cancelled replay returns false.
		if ((host.isSyncWithTemp()) && (!userInitiated) && (!host.isCopyFilesLater()))
		{
			host.enableSyncFlag();
			if (!applyJournal(callback, progress))
			{
				return false;
			}
		}
		return hasPartials;
	}

	/**
	 * Each enumerated entry's content is read from the same stream by writeFile, using the entry's
	 * size and checksum. Returns false in every case, so a file list never reports partial files.
	 */
	private boolean applyFileList(InputStream stream, int total, ProgressListener progress, String callback)
			throws IOException
	{
		int index = 0;
		int offset = 0;
		Enumeration fileList;
		if (!host.getStorage().hasSpace(total))
		{
			throw new IOException("Not enough space to save data");
		}
		if (total == 0)
		{
			return false;
		}
		fileList = EntryEnumerations.enumerate(stream);
		while (fileList.hasMoreElements())
		{
			ResourceLocator locator = ((ResourceLocator) fileList.nextElement());
			int size = locator.size;
			String filename = locator.normalizePath();
			// Names are rooted; for example "img/a.png" becomes "/img/a.png" under the storage
			// root.
			if (!filename.startsWith("/"))
			{
				filename = "/".concat(filename);
			}
			checkName(filename);
			String fullPath = host.getStorage().getRootPath() + filename;
			if (!host.getStorage().writeFile(fullPath, stream, 0, size, locator.checksum, false))
			{
				throw new IOException("Error downloading to file");
			}
			offset += size;
			if (offset > ((total * 3) / 100))
			{
				if (!cancelled)
				{
					if (progress != null)
					{
						progress.onProgress(6, 0, offset, total, callback, filename, index);
					}
				}
			}
			Thread.yield();
			if (cancelled)
			{
				deferredTask = null;
				cleanup();
				return false;
			}
			index++;
		}
		host.getStorage().saveChecksums();
		return false;
	}

	/**
	 * Rejects any path segment exactly equal to ".." after turning backslashes into slashes:
	 * "CH/a/../b" throws, while "CH/a..b" passes. The loop runs while start <= length, so a
	 * trailing empty segment is checked too.
	 */
	private static void checkName(String name) throws IOException
	{
		String n = name.replace('\\', '/');
		int start = 0;
		while (start <= n.length())
		{
			int end = n.indexOf('/', start);
			if (end == -1)
			{
				end = n.length();
			}
			if ("..".equals(n.substring(start, end)))
			{
				throw new IOException("Invalid file name");
			}
			start = end + 1;
		}
	}

	private void appendJournal(String msg)
	{
		try
		{
			// Write errors are only printed, so a lost journal line does not stop the sync.
			host.getStorage().writeFile("/sync_files", msg.getBytes());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Replays the journal left for later copying with the sync flag raised. The flag is lowered
	 * after a completed replay only if flag bit 2 was clear beforehand, and any exception is
	 * reported as progress code 0 with -1.
	 */
	public final void finishSync(Statement request)
	{
		String callback = null;
		if ((request.params != null) && (request.params.length > 0))
		{
			callback = request.params[0].toString();
		}
		boolean explicitSync = (host.getFlags() & 2) != 0;
		host.enableSyncFlag();
		try
		{
			ProgressListener progress = request.progress;
			if (progress == null)
			{
				progress = host;
			}
			if (applyJournal(callback, progress))
			{
				if (!explicitSync)
				{
					host.disableSyncFlag();
				}
				host.onProgress(5, 0, 0, 0, callback);
			}
		}
		catch (Exception any)
		{
			host.onProgress(0, -1, 0, 0, callback);
		}
	}

	/**
	 * Returns false only when cancelled mid-replay. Otherwise the journal file is deleted and
	 * checksums are saved, even after an unknown line has been reported and stopped the loop.
	 */
	private boolean applyJournal(String callback, ProgressListener progress) throws IOException
	{
		try
		{
			// journal lines: "a <path>" moves <path>_tmp into place, "d <path>" deletes <path>
			String journal = new String(host.getStorage().readBytes("/sync_files"));
			Vector pathChunks = splitString(journal, '\n');
			int total = pathChunks.size();
			int offset = 0;
			while (offset < total)
			{
				String entry = (String) pathChunks.elementAt(offset);
				// Lines of two characters or fewer, including the empty string after the last
				// newline, are skipped but still counted for progress.
				if (entry.length() > 2)
				{
					String name = entry.substring(2);
					if (entry.charAt(0) == 'a')
					{
						if (host.getStorage().exists((name.concat("_tmp"))))
						{
							host.getStorage().deleteFile(name);
							host.getStorage().moveFile((name.concat("_tmp")), name);
						}
					}
					else if (entry.charAt(0) == 'd')
					{
						host.getStorage().deleteFile(name);
					}
					else
					{
						host.onProgress(0, -1, 0, 0, callback);
						break;
					}
				}
				host.onProgress(2, 0, offset, total, callback);
				if (cancelled)
				{
					deferredTask = null;
					cleanup();
					return false;
				}
				offset++;
				Thread.yield();
			}
		}
		catch (NullPointerException npe)
		{
		}
		host.getStorage().deleteFile("/sync_files");
		host.getStorage().saveChecksums();
		return true;
	}

	private final int computeHash(ProgressListener listener)
	{
		return host.getStorage().checksum(getManifest());
	}

	/**
	 * Starts the parameter list with '?' if the URL has none yet, otherwise continues it with '&'.
	 * Sync requests also carry the application, mode, optional segment and session id, and spaces
	 * in the user agent become '+'.
	 */
	public final void appendParams(StringBuffer paramBuffer, String userAgent, boolean isSync)
	{
		if ((paramBuffer.toString().indexOf('?') == -1))
		{
			paramBuffer.append('?');
		}
		else
		{
			paramBuffer.append('&');
		}
		paramBuffer.append("ctype=application%2Foctet%2Dstream");
		paramBuffer.append("&c=none");
		paramBuffer.append("&os=java");
		paramBuffer.append("&t=").append("xor");
		if (userAgent != null)
		{
			paramBuffer.append("&ua=").append(userAgent.replace(' ', '+'));
		}
		if (host.getImei() != null)
		{
			paramBuffer.append("&imei=").append(host.getImei());
		}
		if (isSync)
		{
			String segment = host.getSegment();
			paramBuffer.append("&application=smartsync&v=").append(host.getMode());
			if (segment != null)
			{
				paramBuffer.append("&seg=").append(segment);
			}
			// Each call reloads sessionId from settings, so the static value follows the stored
			// setting, which may be null.
			loadSessionId();
			if (sessionId != null)
			{
				paramBuffer.append("&ssuid=").append(sessionId);
			}
		}
	}

	private void loadSessionId()
	{
		sessionId = host.getSetting("ssuid");
	}

	/**
	 * A failure to list storage yields null without caching it, so the next call retries.
	 */
	private final byte[] getManifest()
	{
		if (cachedManifest != null)
		{
			return cachedManifest;
		}
		byte[] array;
		try
		{
			array = buildManifest(host.getStorage().listRoots());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			array = null;
		}
		return array;
	}

	/**
	 * Lists "<8 hex size> <name>" for names accepted by normalizePath, so a 300-byte "CH/a.txt"
	 * gives "0000012c CH:a.txt". In temp mode, _tmp files are skipped in the first pass and then
	 * counted under their base name when the journal mentions it, replacing the base entry's size
	 * or adding it.
	 */
	private byte[] buildManifest(Vector fileList)
	{
		Vector sizes = new Vector(fileList.size());
		Vector names = new Vector(fileList.size());
		StringBuffer nameBuilder = new StringBuffer();
		for (int i = 0; i < fileList.size(); i++)
		{
			StreamResource rs = (StreamResource) fileList.elementAt(i);
			if (!host.isSyncWithTemp() || !rs.name.endsWith(TEMP_SUFFIX))
			{
				if (normalizePath(nameBuilder, rs.name))
				{
					sizes.addElement(new Integer(rs.size));
					names.addElement(nameBuilder.toString());
				}
			}
		}
		if (host.isSyncWithTemp())
		{
			String sources = "";
			byte[] sourcesBuffer = null;
			try
			{
				sourcesBuffer = host.getStorage().readBytes("/sync_files");
			}
			catch (IOException ioe)
			{
				return null;
			}
			if (sourcesBuffer != null)
			{
				sources = new String(sourcesBuffer);
			}
			for (int i = 0; i < fileList.size(); i++)
			{
				StreamResource rs = (StreamResource) fileList.elementAt(i);
				if (rs.name.endsWith(TEMP_SUFFIX))
				{
					String name = rs.name.substring(0, rs.name.length() - TEMP_SUFFIX.length());
					// This is a plain substring test on the whole journal text, not a per-line
					// match.
					if (sources.indexOf(name) > -1)
					{
						if (normalizePath(nameBuilder, name))
						{
							name = nameBuilder.toString();
							int location = names.indexOf(name);
							if (location == -1)
							{
								sizes.addElement(new Integer(rs.size));
								names.addElement(name);
							}
							else
							{
								sizes.setElementAt(new Integer(rs.size), location);
							}
						}
					}
				}
			}
		}
		int length = sizes.size();
		String[] manifest = new String[length];
		String data = null;
		for (int i = 0; i < length; i++)
		{
			String name = (String) names.elementAt(i);
			manifest[i] = (padToEight(Integer.toHexString(((Integer) sizes.elementAt(i)).intValue())))
					.concat(" ".concat(name));
			// In mode 4 a _partial entry drops the suffix and gains "&<size>" of the file whose
			// name has '/' at index 2, and hasPartialFiles is set; each getupdate round sets it
			// again from what applyManifest reports.
			if ((host.getMode() == 4) && name.endsWith(PARTIAL_SUFFIX))
			{
				try
				{
					manifest[i] = manifest[i].substring(0, manifest[i].length() - PARTIAL_SUFFIX.length()) + "&"
							+ host.getStorage().fileSize((name.substring(0, 2)).concat("/")
									.concat(name.substring(3, name.length())));
				}
				catch (IOException e)
				{
				}
				hasPartialFiles = true;
			}
		}
		// The sizes are lowercase hex padded to 8 digits, so string order sorts by size first and
		// then by name.
		sortStrings(manifest, 0, length - 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			out.write((HEADER.concat("\n")).getBytes());
			for (int i = 0; i < length; i++)
			{
				try
				{
					data = manifest[i].concat("\n");
					out.write(data.getBytes("UTF-8"));
				}
				catch (UnsupportedEncodingException uee)
				{
					data = manifest[i].concat("\n");
					out.write(data.getBytes());
				}
			}
		}
		catch (Exception x)
		{
		}
		cachedManifest = out.toByteArray();
		return cachedManifest;
	}

	/**
	 * Always leaves the name in nameBuilder, with ':' written at index 2 when the name has at
	 * least 3 characters. Accepts "CH" names and "CA" names except "CA:var/...": "CH/a" gives
	 * "CH:a" and is accepted, "CA/var/x" is rejected, and names shorter than 3 characters are
	 * rejected unchanged.
	 */
	private static boolean normalizePath(StringBuffer nameBuilder, String name)
	{
		boolean hasSeparator = true;
		nameBuilder.setLength(0);
		nameBuilder.append(name);
		boolean filterMatched = true;
		if (name.length() < 3)
		{
			filterMatched = false;
			hasSeparator = false;
		}
		String fixedName;
		if (hasSeparator)
		{
			nameBuilder.setCharAt(2, ':');
			fixedName = nameBuilder.toString();
			if (fixedName.startsWith("CA"))
			{
				if (fixedName.startsWith("CA:var/"))
				{
					filterMatched = false;
				}
			}
			else if (!fixedName.startsWith("CH"))
			{
				filterMatched = false;
			}
		}
		return filterMatched;
	}

	/**
	 * In-place quicksort over the inclusive range l..r with the middle value as pivot; a call on
	 * an empty array passes r = -1 and returns at once.
	 */
	private static void sortStrings(String[] a, int l, int r)
	{
		if (l >= r)
			return;
		int i = l;
		int j = r;
		String separator = a[(l + r) / 2];
		while (i <= j)
		{
			while (a[i].compareTo(separator) < 0)
			{
				i++;
			}
			while (a[j].compareTo(separator) > 0)
			{
				j--;
			}
			if (i <= j)
			{
				swap(a, i, j);
				i++;
				j--;
			}
		}
		sortStrings(a, l, j);
		sortStrings(a, i, r);
	}

	private static final void swap(String[] a, int i, int j)
	{
		String t = a[i];
		a[i] = a[j];
		a[j] = t;
	}

	/**
	 * Left-pads with '0' to 8 characters, leaving longer strings unchanged; for example "1f"
	 * becomes "0000001f".
	 */
	private static final String padToEight(String argument)
	{
		final int length = argument.length();
		for (int i = 0; i < 8 - length; i++)
		{
			argument = "0".concat(argument);
		}
		return argument;
	}

	/**
	 * Emits progress code 0 with the error code (-9, -3 or -2 in this class), then dispatches the
	 * failure task when one is given; progress must not be null.
	 */
	public final void reportError(int result, Statement task, ProgressListener progress, String callback)
	{
		progress.onProgress(0, result, 0, 0, callback, "", 0);
		if (task != null)
		{
			host.dispatch(task);
		}
	}

	/**
	 * Action codes match the branches in writeUploadBody: 0 and 2 upload content, while 1, 3, 4
	 * and 5 are commands.
	 */
	public final void addPending(String path, int action)
	{
		pendingPaths.addElement(path);
		pendingTypes.addElement(new Integer(action));
	}

	/**
	 * The upload body is written only if connect succeeds, and the reply is applied as a manifest
	 * with the host as progress. finish and the busy reset always run, in the finally block.
	 */
	public final void startUpload(final String requestCallback)
	{
		new Thread()
		{
			private final String callback = requestCallback;

			public final void run()
			{
				StringBuffer query = null;
				TargetSink sink = null;
				cancelled = false;
				synchronized (lock)
				{
					connection.reset();
					try
					{
						busy = true;
						sink = new TargetSink(host, callback);
						query = new StringBuffer(host.getServerUrl());
						query.append("?activity=").append("uploadfiles");
						query.append(filterParam);
						appendParams(query, host.getUserAgent(), true);
						connection.setListener(sink);
						connection.setUrl(query.toString());
						connection.setMultipart(true);
						connection.setMethod(1);
						if (connection.connect())
						{
							writeUploadBody(connection.openOutputStream(), callback);
						}
						connection.transfer();
						applyManifest(connection.openInputStream(), connection.getContentLength(), host, callback);
					}
					catch (Exception x)
					{
						reportError(-9, null, host, callback);
					}
					finally
					{
						connection.close();
						try
						{
							finish(callback);
						}
						catch (Exception any)
						{
							reportError(-9, null, host, callback);
						}
						finally
						{
							busy = false;
						}
					}
				}
			}
		}.start();
	}

	private static byte[] toUtf8Bytes(String value)
	{
		byte[] result = null;
		try
		{
			result = value.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			result = value.getBytes();
		}
		return result;
	}

	/**
	 * Writes a multipart part with a header line, then one record per pending entry, then the line
	 * "00000010". After that come the raw contents of the action 0 and 2 entries, in the same
	 * order as their records, and finally the closing boundary. Content files are read twice, once
	 * for the checksum and length and once for the body.
	 */
	public final void writeUploadBody(OutputStream out, String callback) throws IOException
	{
		StringBuffer metadata = null;
		byte[] data = null;
		int fileSize = 0;
		int transferred = 0;
		metadata = new StringBuffer();
		metadata.append("-------ThIs_Is_ThE_bOuNdArY_Of_GardaTro\r\n");
		metadata.append("Content-Disposition: form-data; name=\"payload\"; value=\"manifest\"\r\n");
		metadata.append("Content-Type: application/octet-stream\r\n\r\n");
		out.write(metadata.toString().getBytes());
		out.write("xor ".getBytes());
		out.write("none\n".getBytes());
		StringBuffer header = new StringBuffer();
		for (int i = 0; i < pendingPaths.size(); i++)
		{
			int action = ((Integer) pendingTypes.elementAt(i)).intValue();
			String path = (String) pendingPaths.elementAt(i);
			String namePath = host.getStorage().stripProtocol(path);
			String namePath2 = ("HH:" + namePath);
			header.append(namePath);
			// Turns the stripped path into its record name; for example "CH/a.txt" becomes
			// "CH:a.txt".
			header.setCharAt(2, ':');
			String name = header.toString();
			// actions 0 and 2 carry file content, the others are content-less commands
			if ((action == 0) || (action == 2))
			{
				data = host.getStorage().readBytes(path);
				fileSize += data.length;
				out.write(padToEight(Integer.toHexString(host.getStorage().checksum(data))).getBytes());
				// The checksum is hex but the length is decimal, both padded to 8 digits; for
				// example 300 bytes becomes " 00000300".
				out.write(("".concat(" ".concat(padToEight(Integer.toString(data.length)))))
						.getBytes());
				if (action == 0)
				{
					out.write(toUtf8Bytes(" a S:".concat(name.concat("\n"))));
				}
				else
				{
					out.write(toUtf8Bytes(" a H:".concat(namePath2.concat("\n"))));
				}
			}
			else
			{
				// Command records carry a zero checksum and length; an action code outside 1, 3, 4
				// and 5 writes only this prefix, with no name or newline.
				out.write("00000000".getBytes());
				out.write(" 0".getBytes());
				if (action == 3)
				{
					out.write(toUtf8Bytes(" d H:".concat(namePath2.concat("\n"))));
				}
				else if (action == 1)
				{
					out.write(toUtf8Bytes(" r ".concat(path.concat("\n"))));
				}
				else if (action == 4)
				{
					out.write(toUtf8Bytes(" g H:".concat(namePath2.concat("\n"))));
				}
				else if (action == 5)
				{
					out.write(toUtf8Bytes(" d S:".concat(name.concat("\n"))));
				}
			}
			header.setLength(0);
		}
		String result = padToEight(Integer.toString(0x0a));
		out.write(result.concat("\n").getBytes());
		for (int i = 0; i < pendingPaths.size(); i++)
		{
			int action = ((Integer) pendingTypes.elementAt(i)).intValue();
			String path = (String) pendingPaths.elementAt(i);
			if ((action == 0) || (action == 2))
			{
				data = host.getStorage().readBytes(path);
				out.write(data);
				transferred += data.length;
			}
			// Reports cumulative bytes against the total content size after each entry, including
			// entries with no content.
			host.onProgress(0, 0, transferred, fileSize, callback);
		}
		out.write("\r\n\r\n-------ThIs_Is_ThE_bOuNdArY_Of_GardaTro--".getBytes());
		host.onProgress(0, 0, 100, 100, callback);
		pendingPaths.removeAllElements();
		pendingTypes.removeAllElements();
	}

	/**
	 * Closes the connection and dispatches any remaining onSuccess; callers in this class clear
	 * deferredTask first, so here it only closes.
	 */
	private void cleanup()
	{
		try
		{
			if (connection != null)
			{
				connection.close();
			}
			if (deferredTask != null)
			{
				host.dispatch(deferredTask);
			}
		}
		finally
		{
			deferredTask = null;
		}
	}

	/**
	 * Cutting next drops every task queued behind the current one; the flag then stops the running
	 * loops at their next check.
	 */
	public final void cancel()
	{
		if (taskQueue != null)
		{
			taskQueue.next = null;
		}
		cancelled = true;
	}

	/**
	 * Unlinks the successor from the current head and returns it; when none remains, taskQueue
	 * becomes null so the next enqueue starts a new run.
	 */
	private Statement nextTask()
	{
		Statement next = null;
		if ((taskQueue == null) || (taskQueue.next == null))
		{
			taskQueue = null;
			return null;
		}
		next = taskQueue.next;
		taskQueue.next = null;
		return next;
	}

	/**
	 * A trailing separator leaves an empty last element; for example "a x\nd y\n" gives ["a x", "d
	 * y", ""].
	 */
	private static Vector splitString(String data, char cut)
	{
		int end = 0;
		Vector result = new Vector(5, 2);
		while ((end = data.indexOf(cut)) != -1)
		{
			String fragment = data.substring(0, end);
			data = data.substring(end + 1);
			result.addElement(fragment);
		}
		result.addElement(data);
		result.trimToSize();
		return result;
	}

}
