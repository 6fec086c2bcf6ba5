package eu.zenladex.utils;

/**
 * Something that releases its resources when disposed.
 */
@FunctionalInterface
public interface IDisposable {
	/**
	 * Releases the resources.
	 */
	public void dispose();
}
