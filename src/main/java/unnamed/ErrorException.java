package unnamed;

/** ErrorException is required as link Java exceptions and message strings
 */
public final class ErrorException extends RuntimeException{
	
	public ErrorInfo error;
	
	public ErrorException(ErrorInfo error) {
		super(error.message);
		this.error = error;
	}
}
