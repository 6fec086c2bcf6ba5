package eu.zenladex.utils;

/**
 * Debug logging, off unless the system property {@value #DEBUG_PROPERTY} is {@code true}.
 */
public final class Debug {
	/** System property that switches the debug logging on. */
	public static final String DEBUG_PROPERTY = "eu.zenladex.debug";

	/**
	 * Hidden C'tor.
	 */
	private Debug() {
		// Nothing
	}

	/**
	 * Indicates whether the debug logging is on.
	 * 
	 * @return {@code true} iff debug messages are printed.
	 */
	public static boolean isEnabled() {
		return Boolean.getBoolean(DEBUG_PROPERTY);
	}

	/**
	 * Logs a debug message on the standard output when debugging is on.
	 * 
	 * @param message
	 *            the message.
	 */
	public static void log(String message) {
		if (isEnabled()) {
			System.out.println("[DEBUG] " + message);
		}
	}
}
