package eu.zenladex.block;

/**
 * Exception thrown when a block is missing.
 */
public class BlockNotFoundException extends Exception {
	private static final long serialVersionUID = -4530738646604260683L;

	/**
	 * C'tor.
	 * 
	 * @param message
	 *            the message.
	 */
	public BlockNotFoundException(String message) {
		// The message is the only detail kept; no cause is carried.
		super(message);
	}
}
