package eu.zenladex.utils.model;

import eu.zenladex.utils.IDisposableChain;

import java.beans.PropertyChangeListener;

/**
 * Factories of listener managers.
 */
public final class PropertyListeners {
	/**
	 * Hidden C'tor.
	 */
	private PropertyListeners() {
		// Nothing
	}

	/**
	 * Creates a manager that adds the listener of some properties to each subscribed object. The
	 * chain disposes the manager, which unsubscribes every object.
	 * 
	 * @param listener
	 *            the listener.
	 * @param chain
	 *            the chain that disposes the manager.
	 * @param names
	 *            the property names.
	 * @return the manager.
	 */
	public static IListenerManager subscribeSome(PropertyChangeListener listener, IDisposableChain chain,
			String... names) {
		AListenerManager manager = new AListenerManager() {
			@Override
			protected void internalSubscribe(IModelObject obj) {
				for (String name : names) {
					obj.addPropertyChangeListener(name, listener);
				}
			}

			@Override
			protected void internalUnsubscribe(IModelObject obj) {
				for (String name : names) {
					obj.removePropertyChangeListener(name, listener);
				}
			}
		};
		chain.addElementToDispose(manager::unsubscribeAll);
		return manager;
	}
}
