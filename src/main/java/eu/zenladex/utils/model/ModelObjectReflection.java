package eu.zenladex.utils.model;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;

/**
 * Reflection on model objects.
 */
public final class ModelObjectReflection {
	/**
	 * Hidden C'tor.
	 */
	private ModelObjectReflection() {
		// Nothing
	}

	/**
	 * Indicates whether a method is a getter of submodels: a public, non-static getter with no
	 * argument whose result is an {@link IModelObject} or an {@link Iterable} of them.
	 * 
	 * @param method
	 *            the method.
	 * @return {@code true} iff the method is a getter of submodels.
	 */
	public static boolean isGetterSubmodel(Method method) {
		int modifiers = method.getModifiers();
		if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || method.getParameterCount() != 0
				|| !method.getName().startsWith("get")) {
			return false;
		}
		Class<?> type = method.getReturnType();
		if (IModelObject.class.isAssignableFrom(type)) {
			return true;
		}
		if (!Iterable.class.isAssignableFrom(type)
				|| !(method.getGenericReturnType() instanceof ParameterizedType)) {
			return false;
		}
		Type[] arguments = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments();
		if (arguments.length != 1) {
			return false;
		}
		Type element = arguments[0];
		if (element instanceof WildcardType) {
			element = ((WildcardType) element).getUpperBounds()[0];
		}
		if (element instanceof ParameterizedType) {
			element = ((ParameterizedType) element).getRawType();
		}
		return element instanceof Class<?> && IModelObject.class.isAssignableFrom((Class<?>) element);
	}
}
