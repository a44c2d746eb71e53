/*
 * Reads markup one character ahead and passes it to the handler in document order. Text
 * accumulates until a '<'. A '!' or '?' then starts a skip to '>', and CDATA within it is kept as
 * text. A '/' closes the current element through popContainer. Anything else is a start tag that
 * readTag parses. Buffered text is flushed before every tag and once at the end.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
 * The markup reader that SkmlParser drives where no XML parser is available: it reads elements,
 * attributes and text and hands them to the handler. Declarations, processing instructions and
 * comments are skipped, CDATA is taken as text, and entities are resolved.
 */
public final class SkmlReader {
	/**
	 * Must be set before read is called.
	 */
	public SkmlParser handler;

	private Reader in;
	private int next;

	public final void read(Reader reader) throws IOException {
		in = reader;
		// Invariant: next holds the one character not yet consumed, and -1 means end of input.
		next = in.read();
		StringBuffer text = new StringBuffer();
		while (next != -1) {
			if (next != '<') {
				text.append((char) next);
				next = in.read();
				continue;
			}
			next = in.read();
			if (next == '!' || next == '?') {
				String skipped = readUntil('>');
				if (skipped.startsWith("![CDATA[")) {
					// readUntil stops at the first '>', so a '>' inside CDATA is put back each
					// round. "<![CDATA[a>b]]>" gives "![CDATA[a", then "![CDATA[a>b]]", and the
					// substring leaves "a>b". That text is unescaped later along with other text.
					while (!skipped.endsWith("]]")) {
						skipped += ">" + readUntil('>');
					}
					text.append(skipped.substring(8, skipped.length() - 2));
				} else if (skipped.startsWith("!--")) {
					// Comments are extended the same way until they end with "--". Other
					// declarations end at their first '>'.
					while (!skipped.endsWith("--")) {
						skipped += ">" + readUntil('>');
					}
				}
				continue;
			}
			flushText(text);
			if (next == '/') {
				// The end tag's name is not compared with the open element.
				readUntil('>');
				handler.popContainer();
				continue;
			}
			readTag();
		}
		flushText(text);
	}

	private void flushText(StringBuffer text) {
		String s = text.toString();
		text.setLength(0);
		// Text that is only whitespace is dropped. Other text is passed whole, surrounding
		// whitespace included, with entities resolved.
		if (s.trim().length() > 0) {
			handler.addText(StringEscapes.unescapeXml(s));
		}
	}

	private void readTag() throws IOException {
		String name = readName();
		Hashtable attrs = new Hashtable();
		while (true) {
			skipSpace();
			if (next == -1) {
				throw new IOException("Unexpected end of markup in <" + name + ">");
			}
			if (next == '>' || next == '/') {
				// For "<br/>", addElement is followed at once by popContainer.
				boolean empty = next == '/';
				readUntil('>');
				handler.addElement(name, name, attrs);
				if (empty) {
					handler.popContainer();
				}
				return;
			}
			String attr = readName();
			skipSpace();
			if (next != '=') {
				throw new IOException("Attribute " + attr + " of <" + name + "> has no value");
			}
			// A value must follow '=' in single or double quotes, ends at the same quote, and has
			// its entities resolved.
			next = in.read();
			skipSpace();
			int quote = next;
			if (quote != '"' && quote != '\'') {
				throw new IOException("Attribute " + attr + " of <" + name + "> is not quoted");
			}
			next = in.read();
			attrs.put(attr, StringEscapes.unescapeXml(readUntil(quote)));
		}
	}

	private String readName() throws IOException {
		StringBuffer name = new StringBuffer();
		// A name ends at '=', '>', '/', a space or control character, or end of input.
		while (next != -1 && next != '=' && next != '>' && next != '/' && next > ' ') {
			name.append((char) next);
			next = in.read();
		}
		return name.toString();
	}

	private void skipSpace() throws IOException {
		while (next != -1 && next <= ' ') {
			next = in.read();
		}
	}

	/** Reads up to the end character, which is consumed and left out. */
	private String readUntil(int end) throws IOException {
		StringBuffer s = new StringBuffer();
		while (next != -1 && next != end) {
			s.append((char) next);
			next = in.read();
		}
		// Consumes the end character. At end of input next stays -1.
		next = in.read();
		return s.toString();
	}
}
