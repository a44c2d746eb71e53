/*
 * Adapter built on a MIDP HttpConnection. openConnection opens the url with Connector and applies
 * the method and headers. readResponse flushes any body, checks the status and passes the status
 * and headers to the listener. The stream getters open each stream once and reuse it until close
 * releases the input, output and connection.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class EventHandler extends Adapter
{
  private HttpConnection connection = null;

  private final AppController context;

  public EventHandler(AppController context) { inputStream = null;
    this.context = context; }

  /**
   * Each resource is closed on its own so one failure does not stop the others; a field is nulled
   * only when its close succeeds.
   */
  public final void close() {
    if (inputStream != null) {
      try {
        inputStream.close();
        inputStream = null;
      }
      catch (Exception e) {}
    }
    if (outputStream != null) {
      try {
        outputStream.close();
        outputStream = null;
      }
      catch (Exception e) {}
    }
    if (connection != null) {
      try {
        connection.close();
        connection = null;
      }
      catch (Exception e) {}
    }}

  public final boolean openConnection() {
    try {
      connection = ((HttpConnection) Connector.open(url));
      
      if (method == 1) {
        connection.setRequestMethod("POST");
      } else {
        connection.setRequestMethod("GET");
      }

      // set when a User-Agent header was given explicitly
      int userAgentSet = 0;
      if (headers != null) {
        Enumeration keys = headers.keys();
        for (;;) { if (!keys.hasMoreElements()) {
            break;
          }
          String key = (String) keys.nextElement();
          // Once any key equals User-Agent ignoring case the flag stays 1; for keys Accept then
          // user-agent it goes 0, then 1.
          userAgentSet = (userAgentSet == 0) && (!key.equalsIgnoreCase("User-Agent")) ? 0 : 1;
          connection.setRequestProperty(key, (String) headers.get(key));
        }
      }

      if (userAgentSet == 0) {
        String userAgent = context.getUserAgent();
        connection.setRequestProperty("User-Agent", userAgent);
      }
      return true;
    } catch (IllegalArgumentException e) {
      if (listener != null) {
        listener.onError(510);
      }
    } catch (ConnectionNotFoundException e) {
      // ConnectionNotFoundException extends IOException, so it is caught before the general
      // IOException branch and reports 306 rather than 500.
      if (listener != null) {
        listener.onError(306);
      }
    } catch (IOException e) {
      if (listener != null) {
        listener.onError(500);
      }
    }
    return false;
  }

  public final boolean readResponse() {
    if (connection != null)
      try {
        // For method 1 the body is flushed before getResponseCode, which sends the request and
        // waits for the status line.
        if (method == 1) {
          outputStream = openOutputStream();
          if (outputStream != null) {
            outputStream.flush();
          }
        }
        responseCode = connection.getResponseCode();
        // Only 200 is accepted; any other status, redirects included, goes to onError as the
        // status code itself.
        if (responseCode != 200) {
          if (listener != null) {
            listener.onError(responseCode);
          }
          return false;
        }

        if (listener != null) {
          // A STATUS-CODE pseudo-header comes first, then each named header, then onHeadersRead.
          listener.onHeader("STATUS-CODE",
              String.valueOf(responseCode));
          Enumeration headerNames = getHeaderNames();
          while ((headerNames != null)
              && (headerNames.hasMoreElements())) {
            String name = headerNames.nextElement().toString();
            String value = getHeader(name);
            if ((name != null) && (value != null)) {
              listener.onHeader(name, value);
            }
          }
          listener.onHeadersRead();
        }
        try {
          // getHeaderField returns null when the header is absent and parseInt(null) throws
          // NumberFormatException, so a missing or malformed length becomes -1.
          contentLength = Integer.parseInt(connection
              .getHeaderField("Content-Length"));
        }
        catch (NumberFormatException e) {
          contentLength = -1;
        }
        return true;
      }
      catch (IOException e) {
        if (listener != null) {
          listener.onError(500);
        }
        return false;
      }
    return false;
  }

  public final InputStream openInputStream() throws IOException {
    if ((inputStream == null) && (connection != null)) {
      inputStream = connection.openInputStream();
    }
    return inputStream;
  }

  public final String getHeader(String name) {
    if (connection != null) {
      try {
        return connection.getHeaderField(name);
      }
      catch (IOException e) {}
    }
    return null;
  }

  private Enumeration getHeaderNames() {
    if (connection != null) {
      try {
        Vector names = new Vector();
        int i = 0;
        String key;
        // getHeaderFieldKey returns null past the last header, which ends the scan.
        while ((key = connection.getHeaderFieldKey(i++)) != null) {
          names.addElement(key);
        }
        return names.elements();
      } catch (IOException e) {}
    }
    return null;
  }

  public final OutputStream openOutputStream() throws IOException {
    if ((outputStream == null) && (connection != null)) {
      outputStream = connection.openOutputStream();
    }
    return outputStream;
  }
}
