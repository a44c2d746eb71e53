/*
 * Runs one request on a worker thread and reports each step to an EventSink, while subclasses
 * supply the connection and streams. Callers set url, method, headers, multipart mode and
 * listener, then call start. run calls connect, which opens the connection and, for method 1, lets
 * listener.writeBody add parts. It then calls transfer, which ends the body, reads the response
 * and lets listener.readBody consume it. The state field tracks these steps and returns to 0 when
 * run ends, so start can be called again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public abstract class Adapter implements Runnable
{
  public String url;
  public EventSink listener;
  public OutputStream outputStream;
  public InputStream inputStream;
  public boolean multipart;
  /**
   * 1 means the request has a body (EventHandler sends it as POST); other values skip writeBody
   * and the body steps in transfer.
   */
  public int method;
  public Hashtable headers;
  public int responseCode;
  public int contentLength;
  public int partCount;
  /**
   * 0 idle, 1 connected and accepting parts, 2 request sent, 3 response accepted, 4 body being
   * read, 5 finished.
   */
  public int state;

  public Adapter() { reset(); }

  /**
   * Accepted only in state 1 with multipart on and method 1, which holds while listener.writeBody
   * runs inside connect; otherwise it reports error 510. The part is the delimiter line, a
   * Content-Disposition such as name="photo"; filename="a.jpg", the Content-Type, a blank line,
   * the data and a trailing CRLF.
   */
  public final boolean writeFilePart(InputStream stream, String name,
                                     String contentType, String fileName) {
    if ((state == 1) && (multipart) && (method == 1)) {
      try {
        outputStream = openOutputStream();
        
        StringBuffer part = new StringBuffer();
        part.append("--");
        part
            .append("-----ThIs_Is_ThE_bOuNdArY_Of_GardaTro");
        part.append("\r\n");
        part.append("Content-Disposition: form-data; name=\""
            + name + "\"; ");
        part.append("filename=\"");
        part.append(fileName);
        part.append("\"\r\nContent-Type: " + contentType + "\r\n\r\n");
        
        outputStream.write(part.toString().getBytes());
        
        pipe(stream, outputStream);
        outputStream.write("\r\n".getBytes());
        partCount += 1;
      }
      catch (IOException e) {
        if (listener != null) {
          listener.onError(510);
        }
        return false;
      } finally {
        try {
          stream.close();
        } catch (Exception e) {
        }
      }
      return true;
    }
    
    if (listener != null) {
      listener.onError(510);
    }
    return false;
  }

  /**
   * partHeaders is written verbatim after the delimiter line, so it must end with the blank line
   * (CRLF CRLF) that separates part headers from data.
   */
  public final boolean writeTextPart(InputStream stream, String partHeaders) {
    if ((state == 1) && (multipart) && (method == 1)) {
      try {
        outputStream = openOutputStream();
        
        StringBuffer part = new StringBuffer();
        part.append("--");
        part
            .append("-----ThIs_Is_ThE_bOuNdArY_Of_GardaTro");
        part.append("\r\n");
        part.append(partHeaders);
        
        outputStream.write(part.toString().getBytes());
        
        pipe(stream, outputStream);
        outputStream.write("\r\n".getBytes());
        partCount += 1;
      }
      catch (IOException e) {
        if (listener != null) {
          listener.onError(510);
        }
        return false;
      } finally {
        try {
          stream.close();
        } catch (Exception e) {
        }
      }
      return true;
    }
    
    if (listener != null) {
      listener.onError(510);
    }
    return false;
  }

  // copies the stream and reports the bytes written so far to the listener
  public final void pipe(InputStream in, OutputStream out)
      throws IOException {
    byte[] chunk = new byte[4096];
    int j = 0;
    int k = 0;
    
    // k is a running total, so a 9000-byte stream reports 4096, 8192, then 9000; listener must be
    // set before calling.
    while (j != -1) {
      if ((j = in.read(chunk)) != -1) {
        out.write(chunk, 0, j);
        k += j;
        listener.onBytesSent(k);
      }
    }
  }

  public abstract void close();

  public abstract String getHeader(String key);

  public final void start() {
    if ((state == 0) && (url != null) && (listener != null)) {
      new Thread(this).start();
      return;
    }
    if (listener != null) {
      listener.onError(510);
    }
  }

  public final void setListener(EventSink listener) {
    this.listener = listener;
  }

  public final void setMultipart(boolean multipart) {
    this.multipart = multipart;
    if (this.multipart) {
      setHeader("Content-Type", "multipart/form-data; boundary=-----ThIs_Is_ThE_bOuNdArY_Of_GardaTro");
    }
    else {
      setHeader("Content-Type", "application/octet-stream");
    }
  }

  public final void setHeader(String name, String value) {
    if (headers == null) {
      headers = new Hashtable();
    }
    headers.put(name, value);
  }

  public final void setMethod(int method) {
    this.method = method;
  }

  public final void setUrl(String uri) {
    url = encodeUrl(uri);
  }

  /**
   * onDone fires only when connect and transfer both return true; any exception becomes error 500,
   * and the finally block always closes and returns state to 0.
   */
  public void run() {
    try {
      if ((connect()) && (transfer())) {
        listener.onDone();
        state = 5;
      }
    } catch (Exception e) {
      listener.onError(500);
    }
    finally {
      close();
      state = 0;
    }
  }

  /**
   * Returns true unless an IOException occurs, also when readResponse refused the reply; readBody
   * gets contentLength, which is -1 when the length is unknown.
   */
  public final boolean transfer() {
    try {
      System.out.println("URL:" + url);
      
      if (method == 1) {
        outputStream = openOutputStream();
        
        if (multipart) {
          // closing boundary after the last part
          if (partCount > 0) {
            StringBuffer closing = new StringBuffer();
            closing.append("\r\n--");
            closing
                .append("-----ThIs_Is_ThE_bOuNdArY_Of_GardaTro");
            closing.append("--\r\n");
            
            outputStream.write(closing.toString().getBytes());
          }
        }
        
        outputStream.flush();
        
        listener.onBodySent();
      }
      
      state = 2;
      
      listener.onRequestSent();
      
      if (readResponse()) {
        state = 3;
        
        listener.onResponse();
        
        state = 4;
        
        listener.readBody(this, contentLength);
      }
    }
    catch (IOException e) {
      listener.onError(500);
      return false;
    }
    return true;
  }

  public final boolean connect() {
    if (openConnection()) {
      // Set before writeBody so the listener's part writes pass their state check.
      state = 1;
      if (method == 1) {
        listener.writeBody(this);
      }
      return true;
    }
    return false;
  }

  public abstract boolean openConnection();

  public abstract boolean readResponse();

  public final int getContentLength() {
    return contentLength;
  }

  public final boolean isMultipart() {
    return multipart;
  }

  public final void reset() {
    state = 0;
    method = 0;
    url = null;
    listener = null;
    outputStream = null;
    multipart = false;
    headers = new Hashtable();
    partCount = 0;
    responseCode = 0;
    contentLength = -1;
    setHeader("Accept", "*/*");
  }

  // replaces spaces with %20
  public static String encodeUrl(String text) {
    StringBuffer encoded = new StringBuffer();
    char c;
    // Only spaces change: "a b" becomes "a%20b".
    for (int i = 0; i < text.length(); i++) {
      switch (c = text.charAt(i)) {
        case ' ':
          encoded.append("%20");
          break;
        default:
          encoded.append(c);
          break;
      }
    }
    return encoded.toString();
  }

  public abstract OutputStream openOutputStream() throws IOException;

  public abstract InputStream openInputStream() throws IOException;
}
