package unnamed;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Runs a single HTTP request on a background thread and passes progress to a MediaListener.
 */
public final class HttpRequest extends Connector2 implements Runnable {
    
    private Adapter connection = null;
    private MediaListener requestSender = null;
    public byte[] responseBytes = null;
    private AppController m_context = null;
        
    public FileUploadList uploadList;

    public HttpRequest(String aUrl, AppController context, Adapter connection) {
    	m_context = context;
		this.connection = connection;
		protocol = "HTTP";
		url = aUrl;

		requestSender = new MediaListener(this, context);
    }

	
	public final void listen(String target) {
	}

	public final void send(FileUploadList uploadList, String target) {
		// A retryCount of 0 or 1 means send mode; any other value means listen mode is already
		// selected, so sending fails.
		if(retryCount == 0) {
			retryCount = 1;
		}else if(retryCount != 1) {
			throw new ErrorException(new ErrorInfo("Listen mode is already selected. Could not perfom sendMsg operation.", "", 3));
		}
		this.target = target;
		this.uploadList = uploadList;
		Thread thread;
		(thread = new Thread(this)).setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public final byte[] read() {
		// When the body was written to the output file, it is read back from storage, and null is
		// returned if that read fails.
		if(finished && outputPath != null) {
			try {
				return m_context.getStorage().readBytes(outputPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}else{
			return responseBytes;
		}
	}

    /**
     * Sends the request, as POST when the method option says so or when there are entries.
     */
	public final void run() {
		// A busy connector returns without sending anything.
		if(this.busy) return;
    	try {
    		// The request becomes a POST when the method option says so or when there are entries
    		// to send, and uploadList must not be null.
    		if("POST".equals(getAttribute("method")) || uploadList.entries.size() > 0) {
    			postRequest(url);
    		} else {
    			sendRequest(url);
    		}
    	} catch (Exception e) {
    		// Any failure is reported to the listener as progress 500.
    		requestSender.onError(500);
    	}
    }
    
    private void sendRequest(String url) throws Exception {
    	try {
    		connection.setListener(requestSender);
    		connection.setUrl(url);
    		configureRequest(connection);
    		connection.run();
    	} finally {
    		connection.close();
    	}
	}
    
    /**
     * Applies the request options and headers to the connection.
     *
     * @param c
     *
     * @throws IOException
     */
	private void configureRequest(Adapter c) throws IOException {
		String value = null;
		if((value = getAttribute("OUTPUT_FILE")) != null) {
			outputPath = value;
		}
		if((value = getAttribute("HTTP_VERSION")) != null) {
			c.setHeader("HTTP-version", value);
		}
		if((value = getAttribute("USER_AGENT")) != null) {
			c.setHeader("User-Agent", value);
		}
		// BYPASS_HEAP sets the finished flag, which makes read() take the output file rather
		// than from responseBytes.
		if((value = getAttribute("BYPASS_HEAP")) != null && "true".equals(value)) {
			finished = true;
		}

		for (Enumeration keys = uploadList.attributes.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			c.setHeader(key, uploadList.getAttribute(key));
		}
	}
    
    private void postRequest(String url) throws Exception {
    	try {
    		connection.setListener(requestSender);
			connection.setUrl(url);
			configureRequest(connection);
    		
    		// The method is set after the options and headers are applied, right before execute.
    		connection.setMethod(1);
    		
    		if(uploadList.entries.size() > 0) {
				connection.setMultipart(true);
    		} else {
				connection.setMultipart(false);
    		}
			connection.run();
    	} finally {
    		connection.close();
    	}
    }
    
   
    /**
     * Closes only when removeFile is true; otherwise nothing happens.
     */
    public final void cancel(boolean removeFile) {
    	if(removeFile && connection != null) {
    		connection.close();
    	}
    }
}
