/*
 * Reads characters from a Reader through a 300-character buffer; readLine returns text up to '\n'
 * without it, keeps any '\r', and at end of input returns what was collected. hasMore turns false
 * once read reaches the end.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public final class LineReader {
    private Reader reader = null;
    public char[] buffer = new char[300];
    public int pos = 0;
    public int count = -1;
    public boolean hasMore = true;

    public LineReader(Reader reader) {
        this.reader = reader;
    }

    public final void close() throws IOException {
        if (this.reader != null) {
            this.reader.close();
            this.reader = null;
        }
    }

    public final int read() throws IOException {
        int i = -1;
        // pos+1 <= count means unread characters remain; the initial count of -1 forces a refill
        // on the first call.
        if ((this.pos < this.buffer.length) && (this.pos + 1 <= this.count)) {
            i = this.buffer[this.pos];
            this.pos += 1;
        } else {
            this.buffer = new char[300];
            this.pos = 0;
            this.count = this.reader.read(this.buffer);
            if (this.pos + 1 <= this.count) {
                i = this.buffer[this.pos];
                this.pos += 1;
            }
        }
        if (i == -1) {
            this.hasMore = false;
        }
        return i;
    }

    public final String readLine()
            throws IOException {
        StringBuffer line = new StringBuffer();
        int i = 0;
        while ((i = read()) != -1) {
            if ((char) i == '\n') {
                return line.toString();
            }
            line.append((char) i);
        }
        return line.toString();
    }
}
