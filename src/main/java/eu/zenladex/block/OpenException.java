package eu.zenladex.block;

/**
 * Exception thrown when something fails to open.
 */
public class OpenException extends Exception {
	private static final long serialVersionUID = -2594383109463870416L;

	/**
	 * C'tor.
	 * 
	 * @param message
	 *            message.
	 */
	public OpenException(String message) {
		// Only a message is carried; there is no cause.
		super(message);
	}

}
