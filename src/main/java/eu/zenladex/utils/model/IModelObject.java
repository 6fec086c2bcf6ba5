package eu.zenladex.utils.model;

import java.beans.PropertyChangeListener;

/**
 * A model object: a source of property changes.
 */
public interface IModelObject {
	/**
	 * Adds a listener of all properties.
	 * 
	 * @param listener
	 *            the listener.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Adds a listener of one property.
	 * 
	 * @param propertyName
	 *            the property name.
	 * @param listener
	 *            the listener.
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	/**
	 * Removes a listener of all properties.
	 * 
	 * @param listener
	 *            the listener.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Removes a listener of one property.
	 * 
	 * @param propertyName
	 *            the property name.
	 * @param listener
	 *            the listener.
	 */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
