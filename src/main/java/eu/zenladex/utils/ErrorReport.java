package eu.zenladex.utils;

/**
 * Reports errors on the standard error stream. Reports are printed unless the system property
 * {@value #DISABLE_PROPERTY} is set to {@code true}.
 */
public final class ErrorReport {
	/** System property that switches the reports off. */
	public static final String DISABLE_PROPERTY = "eu.zenladex.errorReport.disabled";

	/**
	 * Hidden C'tor.
	 */
	private ErrorReport() {
		// Nothing
	}

	/**
	 * Indicates whether the reports are printed.
	 * 
	 * @return {@code true} iff reports are printed.
	 */
	public static boolean isEnabled() {
		return !Boolean.getBoolean(DISABLE_PROPERTY);
	}

	/**
	 * Reports a message.
	 * 
	 * @param message
	 *            the message.
	 */
	public static void report(String message) {
		report(message, null);
	}

	/**
	 * Reports a throwable with its trace.
	 * 
	 * @param throwable
	 *            the throwable, may be {@code null}.
	 */
	public static void report(Throwable throwable) {
		report(null, throwable);
	}

	/**
	 * Reports a message and a throwable with its trace.
	 * 
	 * @param message
	 *            the message, may be {@code null}.
	 * @param throwable
	 *            the throwable, may be {@code null}.
	 */
	public static synchronized void report(String message, Throwable throwable) {
		if (!isEnabled()) {
			return;
		}
		if (message != null) {
			System.err.println("[ERROR] " + message);
		}
		if (throwable != null) {
			throwable.printStackTrace();
		}
	}

	/**
	 * Reports a message with the calling stack.
	 * 
	 * @param message
	 *            the message.
	 */
	public static void reportWithStack(String message) {
		report(message, new Throwable("Reported from"));
	}
}
