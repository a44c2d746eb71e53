package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

/**
 * Reader that rewrites hash-delimited sections of a script into call text
 * and resolves #+name# include files while reading.
 */
public final class PreprocessorReader extends Reader {
	private Stack sources;
	private short state;
	private char[] pending;
	private ResourceStore includeResolver;
	
	/**
	 * The output always starts with this prefix, and it is emitted again after each special
	 * section ends.
	 */
	private final static char[] iPrefix = new char[] {'_', 'i', '('};
	private final static char[] semicolonSpace = new char[] {'_', ')', ';', ' '};
	private final static char[] defineSuffix = new char[] {'_', ')', ';', '_', 'd', '('};
	private final static char[] iSuffix = new char[] {')', ';', '_', 'i', '('};
	
	public PreprocessorReader(Reader initialInput, ResourceStore includeResolver) {
		super(initialInput);
		sources = new Stack();
		sources.push(new LineReader(initialInput));
		this.includeResolver = includeResolver;
		state = 0;
		// The prefix is sent as pending output on the first read.
		pending = iPrefix;
	}
	
	/**
	 * Closes this reader and its include sources.
	 */
	public final void close() throws IOException {
		while (sources.size() > 1) {
			((LineReader)sources.pop()).close();
		}
		((LineReader)sources.peek()).close();
	}
	
	/**
	 * Reads preprocessed characters from the current source; when an include
	 * source is exhausted it is closed and reading continues in the one below.
	 * @param cbuf the char buffer
	 * @param off offset of the first character written
	 * @param len maximum number of characters to write
	 * @return the number of characters written, or -1 at the end of the stream
	 */
	public final int read(char[] cbuf, int off, int len) throws IOException {
		LineReader currentBuffer = (LineReader)this.sources.peek();
		int readResult = process(currentBuffer, cbuf, off, len);
		// Nothing was read: an include that this call pushed is read at once, and an exhausted
		// include is closed so that reading resumes in the source below it, starting with a fresh
		// prefix.
		if (readResult < 1 && sources.size() > 1) {
			if (sources.peek() == currentBuffer) {
				// pop the sources stack, reinitialize state and try again
				currentBuffer.close();
				sources.pop();
				currentBuffer = (LineReader)sources.peek();
				state = 0;
				pending = iPrefix;
			}
			readResult = read(cbuf, off, len);
		}
		if (readResult < 1 && pending == null) {
			// nothing read and nothing pending: end of stream
			return -1;
		} else {
			// return the amount of characters read (less than or equal to len)
			return readResult;
		}
	}
	
	private int process(LineReader in, char[] buffer, int off, int len) throws IOException {
		int limit = off + len;
		int rp = off;
		if (pending != null) {
			// Assumes len is at least the pending length; the longest array emitted is 6
			// characters.
			System.arraycopy(pending, 0, buffer, off, pending.length);
			rp += pending.length;
			pending = null;
		}
		int c = -999;
		boolean isEnd = false;
		
		// process the character stream up to len, or until the end of the stream
		while (!isEnd && rp < limit && (c = in.read()) != -1) {
			switch (state) {
				// plain text; a # starts a special section
				case 0:
					if (c == '#') {
						state = 1;
					} else {
						buffer[rp++] = (char)c;
					}
					break;
				case 1:
					switch (c) {
						// a second #; writes a literal #
						case '#':
							state = 0;
							buffer[rp++] = '#';
							break;
						// #+name# pushes the named include file,
						// reading continues from it on the next read
						case '+':
							state = 4;
							StringBuffer sb = new StringBuffer();
							while ((c = in.read()) != '#' && c != -1) {
								sb.append((char)c);
							}
							if (c == -1) {
								throw new RuntimeException("Error: unfinished filename for include");
							}
							Reader in2 = null;
							if ((in2 = includeResolver.openReader(sb.toString())) != null) {
								sources.push(new LineReader(in2));
							} else {
								throw new ErrorException(new ErrorInfo(new StringBuffer()
									.append("Error: Include file ").append(sb.toString()).append(" not found").toString(),
									"", 5));
							}
							// Ends this read so that the next read starts from the newly pushed
							// include source.
							isEnd = true;
							break;
						case '=':
							// set the state to 2, just write the defineSuffix out
							state = 2;
							rp = emit(defineSuffix, buffer, rp, limit);
							break;
						default:
							state = 3;
							// the character becomes the last one of the emitted prefix;
							// the text is copied up to the closing #
							semicolonSpace[3] = (char)c;
							rp = emit(semicolonSpace, buffer, rp, limit);
							break;
					}
					break;
				// case 2 should write everything right to rp until the next hash marker,
				// which must return directly to state 0
				case 2:
					if (c == '#') {
						rp = emit(iSuffix, buffer, rp, limit);
						state = 0;
					} else {
						buffer[rp++] = (char)c;
					}
					break;
				case 3:
					if (c == '#') {
						state = 5;
					} else {
						buffer[rp++] = (char)c;
					}
					break;
				case 5:
					if (c == '#') {
						buffer[rp++] = '#';
						state = 3;
					} else {
						// the section ended; back to plain text, the character after the prefix
						rp = emit(new char[] {'_', 'i', '(', (char)c}, buffer, rp, limit);
						state = 0;
					}
					break;
			}
		}
		// An unclosed section at end of input is an error.
		if (state == 3 && c == -1) {
			throw new ErrorException(new ErrorInfo("Error: mismatched hash symbols in input file", "", 5));
		}
		if (isEnd || c == -1) {
			if (state == 0) {
				// A final suffix closes the open call; state 10 makes the next read at the end
				// return -1.
				semicolonSpace[3] = ' ';
				rp = emit(semicolonSpace, buffer, rp, limit);
				state = 10;
			} else if (state == 4) {
				state = 0;
			} else if (state == 10 && rp == off) {
				// nothing was read and nothing was pending
				return -1;
			}
		}
		
		return rp - off;
	}
	
	// returns the new write position; what does not fit is kept as pending
	private int emit(char[] in, char[] out, int rp, int limit) {
		int space = limit - rp;
		// With a strict greater-than, an exact fit still takes the else branch and leaves an empty
		// pending array. That array is not null, so read does not report end of stream in that
		// case.
		if (space > in.length) {
			System.arraycopy(in, 0, out, rp, in.length);
			rp += in.length;
		} else {
			System.arraycopy(in, 0, out, rp, space);
			pending = new char[in.length - space];
			System.arraycopy(in, space, pending, 0, in.length - space);
			rp += space;
		}
		return rp;
	}
}
