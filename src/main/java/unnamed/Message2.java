package unnamed;

/**
 * A short message as the SMS connector and its transport pass it: type 1 text, type 2 binary.
 */
public final class Message2 {
	/**
	 * 1 marks a text message and 2 a binary one.
	 */
	public int type;
	public String text;
	public String address;
	/**
	 * Carries the payload of a binary (type 2) message.
	 */
	public byte[] data;
}
