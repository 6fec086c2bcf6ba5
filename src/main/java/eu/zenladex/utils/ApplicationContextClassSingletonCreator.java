package eu.zenladex.utils;

import java.util.Optional;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Context function that creates one object the first time it is computed and stores it in the
 * application context under the class name, so every later lookup gets the same instance.
 * 
 * @param <T>
 *            the type of the object.
 */
public abstract class ApplicationContextClassSingletonCreator<T> extends ContextFunction {
	/** The class under whose name the object is stored. */
	private final Class<T> clazz;

	/** The object, once created. */
	private T instance;

	/**
	 * C'tor.
	 * 
	 * @param clazz
	 *            the class under whose name the object is stored.
	 */
	protected ApplicationContextClassSingletonCreator(Class<T> clazz) {
		this.clazz = clazz;
	}

	/**
	 * Creates the object.
	 * 
	 * @param context
	 *            the context in which the function is computed.
	 * @return the object, or empty if it cannot be created yet.
	 */
	protected abstract Optional<T> createObject(IEclipseContext context);

	@Override
	public synchronized Object compute(IEclipseContext context, String contextKey) {
		if (instance == null) {
			instance = createObject(context).orElse(null);
			if (instance == null) {
				return null;
			}
		}
		IEclipseContext appContext = ApplicationContextUtil.getApplicationContext();
		if (appContext != null) {
			appContext.set(clazz.getName(), instance);
		}
		return instance;
	}
}
