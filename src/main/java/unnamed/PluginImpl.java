package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

public class PluginImpl extends MmsSession {
  private MessageConnection connection = null;
  
  public final void close() throws IOException {
    if (connection != null) {
      try {
        connection.close();
        // Event 2 is sent only when connection.close succeeds.
        listener.onEvent((byte) 2);
        connection = null;
      } catch (IOException e) {}
    }
  }
  
  public final void send(ParsedNode payload) throws IOException {
    try {
      connection = ((MessageConnection) Connector
          .open("mms://" + payload.value));
    } catch (Exception e) {
      close();
      listener.onFailure((byte) -1);
      return;
    }
    MultipartMessage message = (MultipartMessage) connection
        .newMessage("multipart");
    
    try {
      for (int i = 0; i < payload.children.size(); i++) {
        // Every child must be an MmsPart, or the cast fails and the send is reported as failure
        // -1.
        MmsPart part = (MmsPart) payload.children
            .elementAt(i);
        
        message.addMessagePart(new MessagePart(part.data,
            part.offset, part.length, part.mimeType, part.contentId,
            part.location, part.encoding));
      }
      if (payload.name != null) {
        message.setSubject(payload.name);
      }
      if (payload.value != null) {
        message.setAddress("mms://" + payload.value);
      }
      listener.onEvent((byte) 0);
      connection.send(message);
      listener.onEvent((byte) 1);
      close();
      connection = null;
    } catch (Exception e) {
      listener.onFailure((byte) -1);
      return;
    }
  }
}
