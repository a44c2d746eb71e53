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
	 * Notifies model that event sources activated.
	 */
	public final void begin( ) { writer.onProgress( 0, 0, 0, 0, label, "", 0 ); }
	/**
	 * Not used.
	 */
	public final void end( ) { }
	/**
	 * Not used.
	 */
	public final void pause( ) { }
	/**
	 * Not used.
	 */
	public final void finish( ) { }
	/**
	 * Not used.
	 */
	public final void flush2( ) { }
	
	/**
	 * Records new event data. Not used.
	 * @param title NOT USED.
	 * @param label NOT USED.
	 */
	public final void setPair( String title, String label ) { }

	/**
	 * Notifies the model with new progress value.
	 * @param progress New progress value.
	 */
	public final void setProgress( int progress )	{
		// Only the second slot carries the progress value.
		writer.onProgress( 0, progress, 0, 0, "", 0 );
	}
	
	/**
	 * Reports new event type.
	 * @param eventType Event type.
	 */
	public final void setStyle( int eventType ) {
		// The style travels in the third slot, so listeners tell it apart from progress by
		// position.
		writer.onProgress( 0, 0, eventType, 0, "", 0 );
	}

	/**
	 * Adds the event at specified index. Not used.
	 * @param position NOT USED.
	 * @param item NOT USED.
	 */
	public final void addItemAt( Adapter item, long position ) { }
	/**
	 *  Adds an event item. Not used.
	 *  @param item NOT USED.
	 */
	public final void addItem( Adapter item ) { }
}
