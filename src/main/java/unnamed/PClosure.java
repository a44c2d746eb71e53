package unnamed;

/** Runtime exception with a message, created by an PageEngine.
 */
public final class PClosure extends RuntimeException{
	
	public PClosure(PageEngine destination, String message) {
		super(message);
	}
}
