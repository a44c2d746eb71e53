package unnamed;

import java.io.IOException;

public final class SmsConnection extends Connector2
{
  public String messageText;
  public AsyncLoader receiver = null;
  public byte data[] = null;
  public AppController context = null;
  
	private String replyAddress = null;
	
  /**
   * @param url
   * @param host
   */
  public SmsConnection(String url, AppController host)
  {
  	context = host;
    protocol = "SMS";
    this.url = url;
    // The transport calls back into this object, through onMessage, onError and onStatus.
    receiver = host.createSmsTransport();    
    receiver.setListener(this);
  }

  public final byte[] read()
  {
    if (busy == true)
      return data;
    else
      throw new ErrorException(new ErrorInfo("Cannot read from SMS connector when not listening", "", 3));
  }
  
  public final void send(FileUploadList data, String ref)
  { 
    target=ref;
    messageText = data.getAttribute("text");
    Message2 msg = new Message2();
    Object is =null;
    
    try
    {
      // type 1: text message
      msg.type = 1;
  		msg.text = messageText;
      String address = url.substring("sms://".length());
			if (address.indexOf(':') != -1) {
				// The message goes to the port given after the number, which must be a number.
				msg.address = address;
				// A port that is not a number throws NumberFormatException here, which is caught
				// below as status 501.
				Integer.parseInt(address.substring(address.indexOf(':') + 1));
			}
					else
				msg.address = address;   
			
			receiver.loadAsync(msg);
    } catch (Exception ioException)
    {
    	reportStatus(501,0,0,context);
    }
  }

  public final void listen(String ref)
  {    
    int port=0;

		if (busy)
			throw new ErrorException(new ErrorInfo("Http server is already running.", "", 3));

    if (!url.startsWith("sms://:"))
      throw new ErrorException(new ErrorInfo("listen(): Unsupported operation for server mode with url " + url, "", 3));
   
	port=Integer.parseInt(url.substring("sms://:".length()));
    
	target=ref;

    // busy is set before loading so that read can succeed and a second listen is refused.
    this.busy = true;
    try {
			receiver.loadIndexAsync(port);
	} catch (Exception ioException)
    {
    	reportStatus(505,0,0,context);
    }
  }

	public final void cancel(boolean deletefile)
	{
		if (busy == true && receiver != null) {
			try
			{
				receiver.load();
			} catch (IOException ioException)
			{}
		}
	}
	/**
	 * Type 1 stores the text as bytes and type 2 the raw data; any other type keeps the previous
	 * data. The "from" parameter is set only for a non-null message.
	 */
	public final void onMessage (Message2 msg) {
    reportStatus(102,0,0,context);
	
    if (msg != null) {
	    if (msg.type == 1) {
				data = msg.text.getBytes();
			} else if (msg.type == 2) {
				data = msg.data;
			}    
	    setParameter("from", msg.address);
		}
    
    reportStatus(103,0,0,context);

    if (replyAddress != null) {
			reportStatus(104,0,0,context);
			try {
				context.getStorage().saveFile(replyAddress, data) ;
			} catch (IOException ex) {
				reportStatus(507,0,0,context);
			}
			reportStatus(105,0,0,context);
		}
	}
	
	/**
	 * Maps transport error -2 to status 505 and -1 to 500; other ids report nothing.
	 */
	public final void onError (byte id) {
		switch (id) {
			case -2 :
				reportStatus(505,0,0,context);
				return;
			case -1 :
				reportStatus(500,0,0,context);
				break;
		}
	}
	
	/**
	 * Maps transport states 0 to 3 onto statuses 100, 101, 310 and 309.
	 */
	public final void onStatus(byte id) {
		switch (id) {
			case 0 :
				reportStatus(100,0,0,context);
				return;
			case 1 :
				reportStatus(101,0,0,context);
				return;
			case 2 :
				reportStatus(310,0,0,context);
				return;
			case 3 :
				reportStatus(309,0,0,context);
				break;
		}
	}
}
