package eu.zenladex.utils.exceptions;

/**
 * Exception thrown when an object cannot be found in a context.
 */
public class ObjectNotFoundException extends Exception {
	private static final long serialVersionUID = -1822461526508384906L;

	/**
	 * C'tor.
	 * 
	 * @param message
	 *            the message.
	 */
	public ObjectNotFoundException(String message) {
		super(message);
	}
}
