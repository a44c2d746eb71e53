package unnamed;

/**
 * Abstract event queue model.
 */
public interface EventSink
{
	/**
	 * Clears the model.
	 */
	public void flush2( );
	
	/**
	 * Starts receiving events.
	 */
	public void begin( );
	
	/**
	 * Closes the model.
	 */
	public void finish( );
	
	/**
	 * Stops receiving events.
	 */
	public void end( );

	/**
	 * Pauses receiving events.
	 */
	public void pause( );

	/**
	 * Records new event data.
	 * @param descr Event text description.
	 * @param key Event identifier string.
	 */
	public void setPair( String descr, String key );

	/**
	 * Records new progress value.
	 * @param progress New progress value.
	 */
	public void setProgress( int progress );	
	
	/**
	 * Records new event style.
	 * @param style Event style.
	 */	
	public void setStyle( int style );
	
	/**
	 * Adds event item to the queue.
	 * @param item Item to be added.
	 */
	public void addItem( Adapter item );

	/**
	 * Adds event item to the queue at specified index.
	 * @param constraint Event item to be added.
	 * @param index Index.
	 */
	public void addItemAt( Adapter constraint, long index );
}
