package eu.zenladex.utils.model;

/**
 * An object that can have changes not yet saved.
 */
public interface IDirtyableObject {
	/**
	 * Indicates whether the object has changes not yet saved.
	 * 
	 * @return {@code true} iff the object is dirty.
	 */
	public boolean isDirty();
}
