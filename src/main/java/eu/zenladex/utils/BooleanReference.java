package eu.zenladex.utils;

/**
 * Mutable boolean holder, usable from a lambda.
 */
public class BooleanReference {
	/** The value. */
	private boolean value;

	/**
	 * C'tor.
	 * 
	 * @param value
	 *            the initial value.
	 */
	public BooleanReference(boolean value) {
		this.value = value;
	}

	/**
	 * Returns the value.
	 * 
	 * @return the value.
	 */
	public boolean getValue() {
		return value;
	}

	/**
	 * Sets the value.
	 * 
	 * @param value
	 *            the new value.
	 */
	public void setValue(boolean value) {
		this.value = value;
	}
}
