package eu.zenladex.utils;

import eu.zenladex.utils.exceptions.ObjectNotFoundException;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Holds the application's {@link IEclipseContext}. The application hands it over once at start.
 */
public final class ApplicationContextUtil {
	/** The application context, {@code null} until the application sets it. */
	private static volatile IEclipseContext applicationContext;

	/**
	 * Hidden C'tor.
	 */
	private ApplicationContextUtil() {
		// Nothing
	}

	/**
	 * Sets the application context.
	 * 
	 * @param context
	 *            the application context, {@code null} to forget it.
	 */
	public static void setApplicationContext(IEclipseContext context) {
		applicationContext = context;
	}

	/**
	 * Returns the application context.
	 * 
	 * @return the application context, may be {@code null}.
	 */
	public static IEclipseContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * Looks an object up in the application context by its class.
	 * 
	 * @param <T>
	 *            the type of the object.
	 * @param clazz
	 *            the class of the object.
	 * @return the object.
	 * @throws ObjectNotFoundException
	 *             if there is no application context or no such object in it.
	 */
	public static <T> T getContextObject(Class<T> clazz) throws ObjectNotFoundException {
		IEclipseContext context = applicationContext;
		if (context == null) {
			throw new ObjectNotFoundException("No application context to look up " + clazz.getName());
		}
		T object = context.get(clazz);
		if (object == null) {
			throw new ObjectNotFoundException("No " + clazz.getName() + " in the application context");
		}
		return object;
	}
}
