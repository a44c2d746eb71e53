// Stand-in for the content server that the client syncs with, which cannot be had: a small
// working server over a content folder, written from what the client sends and reads
// (SyncManager, ServerResponse, ChannelManager, Channel). Start it with
//   java -cp target/classes contentserver.ContentServer <folder> [port]
// It listens on 127.0.0.1 (port 8080 by default) and serves, for any path, by "activity":
// - checkforupdate: "OK" when the client's manifest checksum (s=) matches the folder's CA and CH
//   files, else "NOK";
// - getupdate: from the client's manifest (part "deployedFiles"), an 'a' record with the data of
//   each file that is new or changed and a 'd' record for each file that is gone;
// - uploadfiles: stores "a S:XX:path" items in the folder (and "a H:HH:XX/path" under HH), deletes
//   for "d", records channel requests ("r application=channelManager&...") in subscriptions.txt,
//   and answers with an 'a' record of each file stored or asked for ("g");
// and a GET of /package/<name> gives the files under <folder>/packages/<name> as a package.
// Each answer carries the header ssuid; statistics (part "statFile") are appended to stats.log,
// channel properties (part "sync_props") kept in sync_props/<ssuid>.
package contentserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ContentServer {
	private static final String HEADER = "xor none\n";
	private static final String BOUNDARY = "-----ThIs_Is_ThE_bOuNdArY_Of_GardaTro";

	private final File root;
	private final HttpServer server;
	private int sessions = 0;

	public ContentServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: ContentServer <folder> [port]");
			System.exit(2);
		}
		ContentServer s = new ContentServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		s.start();
		System.out.println("Content server on 127.0.0.1:" + s.getPort() + " serving " + args[0]);
	}

	/** The client's checksum: big-endian 4-byte words XOR-ed, bytes sign-extended, as it computes it. */
	static int checksum(byte[] b) {
		int checksum = 0;
		for (int offset = 0; offset < b.length; offset += 4) {
			int val = 0;
			for (int i = offset; i < offset + 4; i++) {
				val = val << 8;
				if (i >= b.length) {
					break;
				}
				val |= b[i];
			}
			checksum ^= val;
		}
		return checksum;
	}

	private static String hex8(int value) {
		String s = Integer.toHexString(value);
		while (s.length() < 8) {
			s = "0" + s;
		}
		return s;
	}

	/** The folder's CA and CH files (CA/var left out) by client name ("CA:path") with their checksums. */
	private TreeMap<String, Integer> content() throws IOException {
		TreeMap<String, Integer> files = new TreeMap<>();
		for (String top : new String[] { "CA", "CH" }) {
			collect(new File(root, top), top + ":", files);
		}
		return files;
	}

	private void collect(File dir, String prefix, Map<String, Integer> files) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File f : children) {
			String name = prefix + f.getName();
			if (f.isDirectory()) {
				collect(f, name + "/", files);
			} else if (!name.startsWith("CA:var/")) {
				files.put(name, checksum(Files.readAllBytes(f.toPath())));
			}
		}
	}

	private File file(String name) throws IOException {
		if (name.length() < 4 || name.charAt(2) != ':' || name.contains("..")) {
			throw new IOException("Bad name " + name);
		}
		return new File(root, name.substring(0, 2) + "/" + name.substring(3));
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String pair : q.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	/** The parts of a multipart body by name; a body without parts gives none. */
	private static Map<String, byte[]> parts(byte[] body) {
		Map<String, byte[]> parts = new HashMap<>();
		String text = new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
		String marker = "--" + BOUNDARY;
		int at = text.indexOf(marker);
		while (at >= 0) {
			int headersEnd = text.indexOf("\r\n\r\n", at);
			if (headersEnd < 0) {
				break;
			}
			int next = text.indexOf(marker, headersEnd);
			int end = next < 0 ? text.length() : next;
			String headers = text.substring(at, headersEnd);
			int n = headers.indexOf("name=\"");
			if (n >= 0) {
				String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
				String data = text.substring(headersEnd + 4, end);
				if (data.endsWith("\r\n")) {
					data = data.substring(0, data.length() - 2);
				}
				parts.put(name, data.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
			}
			at = next;
		}
		return parts;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = readAll(ex.getRequestBody());
			Map<String, String> params = query(ex);
			String ssuid = params.get("ssuid");
			if (ssuid == null) {
				synchronized (this) {
					ssuid = "s" + System.currentTimeMillis() + "-" + (++sessions);
				}
			}
			ex.getResponseHeaders().add("ssuid", ssuid);
			String path = ex.getRequestURI().getPath();
			byte[] reply;
			if (path.startsWith("/package/")) {
				reply = pack(new File(new File(root, "packages"), path.substring("/package/".length())));
			} else {
				Map<String, byte[]> parts = parts(body);
				keep(parts, ssuid);
				String activity = params.get("activity");
				if ("checkforupdate".equals(activity)) {
					int expected = checksum(manifest(content()).getBytes("UTF-8"));
					reply = hex8(expected).equals(params.get("s")) ? "OK".getBytes() : "NOK".getBytes();
				} else if ("getupdate".equals(activity)) {
					reply = update(parts.get("deployedFiles"));
				} else if ("uploadfiles".equals(activity)) {
					reply = upload(parts.get("payload"), ssuid);
				} else {
					throw new IOException("Unknown activity " + activity);
				}
			}
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
		} catch (IOException e) {
			byte[] message = e.getMessage().getBytes("UTF-8");
			ex.sendResponseHeaders(400, message.length);
			ex.getResponseBody().write(message);
		} finally {
			ex.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Keeps the statistics and the channel properties that came with a request. */
	private void keep(Map<String, byte[]> parts, String ssuid) throws IOException {
		if (parts.containsKey("statFile")) {
			try (OutputStream out = new FileOutputStream(new File(root, "stats.log"), true)) {
				out.write(parts.get("statFile"));
			}
		}
		if (parts.containsKey("sync_props")) {
			File dir = new File(root, "sync_props");
			dir.mkdirs();
			Files.write(new File(dir, ssuid).toPath(), parts.get("sync_props"));
		}
	}

	private static String manifest(Map<String, Integer> files) {
		List<String> lines = new ArrayList<>();
		for (Map.Entry<String, Integer> e : files.entrySet()) {
			lines.add(hex8(e.getValue()) + " " + e.getKey());
		}
		Collections.sort(lines);
		StringBuilder s = new StringBuilder(HEADER);
		for (String line : lines) {
			s.append(line).append('\n');
		}
		return s.toString();
	}

	/** Records as the client's ServerResponse reads them, then the data of the 'a' records. */
	private static final class Reply {
		final ByteArrayOutputStream headers = new ByteArrayOutputStream();
		final ByteArrayOutputStream data = new ByteArrayOutputStream();

		void add(char status, String name, byte[] content) throws IOException {
			byte[] d = content == null ? new byte[0] : content;
			String size = Integer.toString(d.length);
			while (size.length() < 8) {
				size = "0" + size;
			}
			headers.write((hex8(checksum(d)) + " " + size + " " + status + " " + name + "\n").getBytes("UTF-8"));
			data.write(d);
		}

		byte[] bytes() throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(HEADER.getBytes());
			headers.writeTo(out);
			out.write("00000000\n".getBytes());
			data.writeTo(out);
			return out.toByteArray();
		}
	}

	private byte[] update(byte[] deployed) throws IOException {
		Map<String, String> client = new HashMap<>();
		if (deployed != null) {
			for (String line : new String(deployed, "UTF-8").split("\n")) {
				int space = line.indexOf(' ');
				if (space == 8) {
					String name = line.substring(9);
					int partial = name.indexOf('&');
					client.put(partial < 0 ? name : name.substring(0, partial), line.substring(0, 8));
				}
			}
		}
		Reply reply = new Reply();
		TreeMap<String, Integer> files = content();
		for (Map.Entry<String, Integer> e : files.entrySet()) {
			if (!hex8(e.getValue()).equals(client.get(e.getKey()))) {
				reply.add('a', e.getKey(), Files.readAllBytes(file(e.getKey()).toPath()));
			}
		}
		for (String name : client.keySet()) {
			if (!files.containsKey(name)) {
				reply.add('d', name, null);
			}
		}
		return reply.bytes();
	}

	private byte[] upload(byte[] payload, String ssuid) throws IOException {
		if (payload == null) {
			throw new IOException("No payload");
		}
		String text = new String(payload, java.nio.charset.StandardCharsets.ISO_8859_1);
		if (!text.startsWith(HEADER)) {
			throw new IOException("Bad payload");
		}
		int at = HEADER.length();
		List<String[]> items = new ArrayList<>();
		while (true) {
			int end = text.indexOf('\n', at);
			String line = text.substring(at, end);
			at = end + 1;
			if (line.equals("00000010")) {
				break;
			}
			String[] fields = line.split(" ", 4);
			items.add(fields);
		}
		Reply reply = new Reply();
		for (String[] item : items) {
			String op = item[2];
			String target = new String(item[3].getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), "UTF-8");
			if (op.equals("r")) {
				try (OutputStream out = new FileOutputStream(new File(root, "subscriptions.txt"), true)) {
					out.write((ssuid + " " + target + "\n").getBytes("UTF-8"));
				}
				continue;
			}
			String name = target.substring(2);
			if (op.equals("a")) {
				int length = Integer.parseInt(item[1]);
				byte[] data = text.substring(at, at + length).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
				at += length;
				File f = target.startsWith("H:") ? new File(root, "HH/" + target.substring(5)) : file(name);
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), data);
				if (target.startsWith("S:")) {
					reply.add('a', name, data);
				}
			} else if (op.equals("d")) {
				File f = target.startsWith("H:") ? new File(root, "HH/" + target.substring(5)) : file(name);
				f.delete();
			} else if (op.equals("g") && target.startsWith("H:")) {
				File f = new File(root, "HH/" + target.substring(5));
				if (f.exists()) {
					reply.add('a', target.substring(5).replaceFirst("/", ":"), Files.readAllBytes(f.toPath()));
				}
			}
		}
		return reply.bytes();
	}

	/** "xor none\n", then each file's record (name "XX:path") followed by its data. */
	private static byte[] pack(File dir) throws IOException {
		if (!dir.isDirectory()) {
			throw new IOException("No package " + dir.getName());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(HEADER.getBytes());
		TreeMap<String, File> files = new TreeMap<>();
		for (File top : dir.listFiles()) {
			if (top.isDirectory() && top.getName().length() == 2) {
				list(top, top.getName() + ":", files);
			}
		}
		for (Map.Entry<String, File> e : files.entrySet()) {
			Reply one = new Reply();
			byte[] data = Files.readAllBytes(e.getValue().toPath());
			one.add('a', e.getKey(), data);
			one.headers.writeTo(out);
			out.write(data);
		}
		out.write("00000000\n".getBytes());
		return out.toByteArray();
	}

	private static void list(File dir, String prefix, Map<String, File> files) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				list(f, prefix + f.getName() + "/", files);
			} else {
				files.put(prefix + f.getName(), f);
			}
		}
	}
}
