package unnamed;

/**
 * Event sink that forwards progress to a {@link ProgressListener}.
 */
public final class TargetSink implements EventSink
{
	/**
	 * Model to send progress messages to.
	 */
	private ProgressListener writer = null;
	/**
	 * Application identifier.
	 */
	private String label = null;

	/**
	 * Constructs object of specified <code>writer</code>, that receives progress messages.
	 * @param writer Listener receiving progress.
	 * @param label Application identifier.
	 */
	public TargetSink( ProgressListener writer, String label )
	{
		this.writer = writer;
		this.label = label;
	}
	
	/**
	 * Reports the start of a run (all slots 0) to the callback.
	 */
	public final void onRequestSent( ) { writer.onProgress( 0, 0, 0, 0, label, "", 0 ); }
	/**
	 * Not used.
	 */
	public final void onResponse( ) { }
	/**
	 * Not used.
	 */
	public final void onDone( ) { }
	/**
	 * Not used.
	 */
	public final void onHeadersRead( ) { }
	/**
	 * Not used.
	 */
	public final void onBodySent( ) { }
	
	/**
	 * Records a response header. Not used.
	 * @param name NOT USED.
	 * @param value NOT USED.
	 */
	public final void onHeader( String name, String value ) { }

	/**
	 * Reports an error code.
	 * @param code The code.
	 */
	public final void onError( int code )	{
		// Only the second slot carries the code.
		writer.onProgress( 0, code, 0, 0, "", 0 );
	}
	
	/**
	 * Reports the bytes written so far.
	 * @param sent Bytes written.
	 */
	public final void onBytesSent( int sent ) {
		// The count travels in the third slot, so listeners tell it apart from a code by
		// position.
		writer.onProgress( 0, 0, sent, 0, "", 0 );
	}

	/**
	 * Reads the response body. Not used.
	 * @param length NOT USED.
	 * @param adapter NOT USED.
	 */
	public final void readBody( Adapter adapter, long length ) { }
	/**
	 *  Writes the request body. Not used.
	 *  @param adapter NOT USED.
	 */
	public final void writeBody( Adapter adapter ) { }
}
