package eu.zenladex.utils.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Base of the listener managers. It keeps which objects are subscribed, so an object is
 * subscribed once and a model graph with cycles does not loop.
 */
public abstract class AListenerManager implements IListenerManager {
	/** The subscribed objects, by identity. */
	private final Set<IModelObject> subscribed = Sets.newIdentityHashSet();

	/** Depth of nested subscriptions; the outermost one is synchronised. */
	private int depth = 0;

	/**
	 * Subscribes an object, unless it is already subscribed. The outermost subscription goes
	 * through {@link #internalSubscribeAndSync(IModelObject)}, the nested ones through
	 * {@link #internalSubscribe(IModelObject)}.
	 */
	@Override
	public synchronized void subscribe(IModelObject obj) {
		if (obj == null || !subscribed.add(obj)) {
			return;
		}
		try {
			if (depth++ == 0) {
				internalSubscribeAndSync(obj);
			} else {
				internalSubscribe(obj);
			}
		} finally {
			depth--;
		}
	}

	/**
	 * Unsubscribes an object, if it is subscribed.
	 * 
	 * @param obj
	 *            the model object.
	 */
	public synchronized void unsubscribe(IModelObject obj) {
		if (obj != null && subscribed.remove(obj)) {
			internalUnsubscribe(obj);
		}
	}

	/**
	 * Unsubscribes every subscribed object.
	 */
	protected synchronized void unsubscribeAll() {
		for (IModelObject obj : ImmutableList.copyOf(subscribed)) {
			unsubscribe(obj);
		}
	}

	/**
	 * Starts listening to an object.
	 * 
	 * @param obj
	 *            the model object.
	 */
	protected abstract void internalSubscribe(IModelObject obj);

	/**
	 * Starts listening to an object subscribed from outside, and brings the listener in step with
	 * it. By default, only {@link #internalSubscribe(IModelObject)}.
	 * 
	 * @param obj
	 *            the model object.
	 */
	protected void internalSubscribeAndSync(IModelObject obj) {
		internalSubscribe(obj);
	}

	/**
	 * Stops listening to an object.
	 * 
	 * @param obj
	 *            the model object.
	 */
	protected abstract void internalUnsubscribe(IModelObject obj);
}
