package unnamed;

/** Runtime exception with a message, created by an Engine.
 */
public final class PClosure extends RuntimeException{
	
	public PClosure(Engine destination, String message) {
		super(message);
	}
}
