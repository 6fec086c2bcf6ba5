package eu.zenladex.utils.exceptions;

/**
 * Exception thrown by a block when the licence it requires is missing.
 */
public class LicenseException extends Exception {
	private static final long serialVersionUID = 6902871245037418236L;

	/**
	 * C'tor.
	 * 
	 * @param message
	 *            the message.
	 */
	public LicenseException(String message) {
		super(message);
	}
}
