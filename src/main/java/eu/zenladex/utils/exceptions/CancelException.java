package eu.zenladex.utils.exceptions;

/**
 * Exception thrown when an operation is cancelled.
 */
public class CancelException extends Exception {
	private static final long serialVersionUID = 3319785826093046591L;

	/**
	 * C'tor.
	 */
	public CancelException() {
		super();
	}

	/**
	 * C'tor.
	 * 
	 * @param message
	 *            the message.
	 */
	public CancelException(String message) {
		super(message);
	}
}
