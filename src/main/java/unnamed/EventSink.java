package unnamed;

/**
 * Hears of the steps of a request that an Adapter runs.
 */
public interface EventSink
{
	/**
	 * The POST body has been sent.
	 */
	public void onBodySent( );
	
	/**
	 * The request has been sent.
	 */
	public void onRequestSent( );
	
	/**
	 * All response headers have been passed to onHeader.
	 */
	public void onHeadersRead( );
	
	/**
	 * The response status and headers have been read.
	 */
	public void onResponse( );

	/**
	 * The request is done.
	 */
	public void onDone( );

	/**
	 * Records a response header.
	 * @param name Header name.
	 * @param value Header value.
	 */
	public void onHeader( String name, String value );

	/**
	 * Reports an error code or a response status other than 200.
	 * @param code The code.
	 */
	public void onError( int code );	
	
	/**
	 * Reports the bytes of the body written so far.
	 * @param sent Bytes written.
	 */	
	public void onBytesSent( int sent );
	
	/**
	 * Writes the request body through the connected adapter.
	 * @param adapter The adapter.
	 */
	public void writeBody( Adapter adapter );

	/**
	 * Reads the response body of the given length from the adapter.
	 * @param adapter The adapter.
	 * @param length The content length.
	 */
	public void readBody( Adapter adapter, long length );
}
