package eu.zenladex.block;

import eu.zenladex.utils.ErrorReport;

/**
 * Exception thrown when a block cannot be initialized.
 */
public class BlockInitializationException extends Exception {
	private static final long serialVersionUID = -6787712049327647924L;

	/**
	 * C'tor.
	 * 
	 * @param cause
	 *            the cause of the exception.
	 */
	public BlockInitializationException(Throwable cause) {
		super(cause);
		// A null cause is accepted; it is only reported, with the calling stack.
		if (cause == null) {
			ErrorReport.reportWithStack("Null cause");
		}
	}
}
