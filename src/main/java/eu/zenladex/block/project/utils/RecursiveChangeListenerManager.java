/*
 * Watches a whole tree of model objects and reports any change through one Runnable. Subscribing
 * an object attaches a shared property listener and subscribes each model object returned by its
 * submodel getters, walking the tree; unsubscribing walks it the same way. On a property change
 * other than "dirty", the callback runs and listening moves from model objects that left the
 * property value to those that entered it, keeping new branches covered. Getter lists per class
 * are cached in a static map shared by all instances.
 */
package eu.zenladex.block.project.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.JavaUtils;
import eu.zenladex.utils.model.AListenerManager;
import eu.zenladex.utils.model.IModelObject;
import eu.zenladex.utils.model.ModelObjectReflection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

public class RecursiveChangeListenerManager extends AListenerManager {

	private final Runnable	changeListener;
	private final String	objectID;

	public RecursiveChangeListenerManager(Runnable changeListener, String objectID) {
		this.changeListener = Preconditions.checkNotNull(changeListener);
		this.objectID = Preconditions.checkNotNull(objectID);
	}

	private final PropertyChangeListener listener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Changes to the dirty property neither run the callback nor alter subscriptions.
			if ("dirty".equals(evt.getPropertyName()))
				return;
			changed();
			@SuppressWarnings("unchecked")
			ImmutableSet<IModelObject> oldValue = getModels(evt.getOldValue()), newValue = getModels(evt.getNewValue());
			for (IModelObject removed : Sets.difference(oldValue, newValue))
				unsubscribe(removed);
			for (IModelObject added : Sets.difference(newValue, oldValue))
				subscribe(added);
		}

		@SuppressWarnings("unchecked")
		private ImmutableSet<IModelObject> getModels(Object obj) {
			if (obj instanceof IModelObject)
				return ImmutableSet.of((IModelObject) obj);
			if (obj instanceof Iterable<?>)
				return ImmutableSet.copyOf(Iterables.filter((Iterable<?>) obj, IModelObject.class));
			return ImmutableSet.of();
		}

		@Override
		public String toString() {
			return objectID;
		}

	};

	private static final Map<Class<?>, ImmutableCollection<Method>> submodels = Maps.newConcurrentMap();

	private static ImmutableCollection<Method> getSubmodelsGetters(Class<?> modelClass) {
		ImmutableCollection<Method> getters = submodels.get(modelClass);
		// The first lookup is lock-free on the concurrent map; the re-check under the lock lets
		// only one thread compute and store a class's getters.
		if (getters == null) {
			synchronized (submodels) {
				getters = submodels.get(modelClass);
				if (getters == null)
					submodels.put(modelClass, getters = ImmutableList.copyOf(Iterables.filter(Arrays.asList(modelClass.getMethods()), method -> ModelObjectReflection.isGetterSubmodel(method))));
			}
		}
		return getters;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void internalSubscribe(IModelObject obj) {
		obj.addPropertyChangeListener(listener);
		for (Method m : getSubmodelsGetters(obj.getClass()))
			try {
				// A failing getter is reported and the remaining getters are still walked.
				JavaUtils.consumeAll(m.invoke(obj), IModelObject.class, this::subscribe);
			} catch (Exception e) {
				ErrorReport.report(e);
			}
	}

	@Override
	protected void internalSubscribeAndSync(IModelObject obj) {
		internalSubscribe(obj);
		// Same as subscribing, plus one immediate callback run.
		changed();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void internalUnsubscribe(IModelObject obj) {
		obj.removePropertyChangeListener(listener);
		for (Method m : getSubmodelsGetters(obj.getClass()))
			try {
				JavaUtils.consumeAll(m.invoke(obj), IModelObject.class, this::unsubscribe);
			} catch (Exception e) {
				ErrorReport.report(e);
			}
	}

	/**
	 * Callback exceptions are reported, not thrown, so in propertyChange the subscription updates
	 * still run after a failing callback.
	 */
	public final void changed() {
		try {
			changeListener.run();
		} catch (Exception exc) {
			ErrorReport.report(exc);
		}
	}

	@Override
	public String toString() {
		// The listener and the manager both use objectID as their string form.
		return objectID;
	}
}
