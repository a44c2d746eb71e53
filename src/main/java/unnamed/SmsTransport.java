/*
 * Sends and receives SMS through the wireless messaging API, reporting progress to the listener
 * inherited from AsyncLoader. loadIndex opens a listening connection on a port and registers this
 * object for incoming messages; loadItem opens a connection to a Message2 address, sends its text
 * and closes it through load. Each incoming message becomes a Message2 passed to onMessage. The
 * connection field holds the last connection opened, so loadItem replaces a listening one.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsTransport extends AsyncLoader implements MessageListener {
    private MessageConnection connection = null;

    /** Creates a new instance of SmsTransport */
    public SmsTransport() {
    }

    /**
     * The listener must be set before this call, since onStatus is called on it without a null
     * check.
     */
    public final void loadIndex(int smsport) throws IOException {
        connection = (MessageConnection) Connector.open("sms://:" + smsport);
        connection.setMessageListener(this);
        super.listener.onStatus((byte)3);
    }

    public final void loadItem(Message2 m) throws IOException {
        connection = (MessageConnection)Connector.open("sms://" + m.address);

        TextMessage msg = null;
        msg = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
        msg.setPayloadText(m.text);

        super.listener.onStatus((byte)0);
        connection.send(msg);
        super.listener.onStatus((byte)1);

        // load closes the connection and reports status 2, which is then reported a second time.
        load();
        super.listener.onStatus((byte)2);
    }

    public final void load() throws IOException{
        if (connection != null){
            connection.close();

            super.listener.onStatus((byte)2);
        }
    }

    /**
     * Called by the messaging system for each arriving message. A receive failure reports error -2
     * and onMessage then receives null; another message type gives a Message2 with no fields set
     * here.
     */
    public final void notifyIncomingMessage(MessageConnection conn) {
        Message msg = null;
        Message2 m = null;

        if (super.listener != null) {
            try {
                msg = conn.receive();
            }
            catch (Exception e) {
                if (super.listener != null)
                    super.listener.onError((byte)-2);
            }

            if (msg != null) {
                m = new Message2();
                // type 1 is a text message, type 2 a binary one
                if (msg instanceof TextMessage) {
                    m.type = 1;
                    m.address = msg.getAddress();
                    m.text = ((TextMessage) msg).getPayloadText();
                }
                else
                if (msg instanceof BinaryMessage) {
                    m.type = 2;
                    m.address = msg.getAddress();
                    byte[] data = ((BinaryMessage) msg).getPayloadData();
                    m.data = data;
                    // Binary payloads are also decoded to text with the platform default charset.
                    m.text = data != null ? new String(data) : null;
                }
            }
            super.listener.onMessage(m);
        }
    }
}
