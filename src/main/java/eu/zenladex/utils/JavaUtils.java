package eu.zenladex.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Array;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Reflection and collection helpers.
 */
public final class JavaUtils {
	/**
	 * Hidden C'tor.
	 */
	private JavaUtils() {
		// Nothing
	}

	/**
	 * Returns the class itself and all its superclasses and interfaces that are assignable to
	 * {@code base} and pass {@code filter}, the class first.
	 * 
	 * @param <T>
	 *            the base type.
	 * @param clazz
	 *            the class.
	 * @param base
	 *            the base type.
	 * @param filter
	 *            the filter.
	 * @return the set of classes.
	 */
	public static <T> Set<Class<? extends T>> getAllSuperclasses(Class<? extends T> clazz, Class<T> base,
			Predicate<Class<? extends T>> filter) {
		LinkedHashSet<Class<? extends T>> result = Sets.newLinkedHashSet();
		Set<Class<?>> visited = Sets.newHashSet();
		Deque<Class<?>> toVisit = Lists.newLinkedList();
		toVisit.add(clazz);
		while (!toVisit.isEmpty()) {
			Class<?> c = toVisit.removeFirst();
			if (c == null || !visited.add(c)) {
				continue;
			}
			if (base.isAssignableFrom(c)) {
				Class<? extends T> sub = c.asSubclass(base);
				if (filter.test(sub)) {
					result.add(sub);
				}
			}
			toVisit.add(c.getSuperclass());
			for (Class<?> i : c.getInterfaces()) {
				toVisit.add(i);
			}
		}
		return result;
	}

	/**
	 * Returns the class name of an object.
	 * 
	 * @param object
	 *            the object, may be {@code null}.
	 * @return the class name, or {@code "null"}.
	 */
	public static String getClassName(Object object) {
		return object == null ? "null" : object.getClass().getName();
	}

	/**
	 * Hands a value, or each element of an {@link Iterable} or an array, that is an instance of
	 * {@code clazz} to the consumer.
	 * 
	 * @param <T>
	 *            the type to consume.
	 * @param value
	 *            the value.
	 * @param clazz
	 *            the type to consume.
	 * @param consumer
	 *            the consumer.
	 */
	public static <T> void consumeAll(Object value, Class<T> clazz, Consumer<? super T> consumer) {
		if (clazz.isInstance(value)) {
			consumer.accept(clazz.cast(value));
		} else if (value instanceof Iterable<?>) {
			for (Object element : (Iterable<?>) value) {
				if (clazz.isInstance(element)) {
					consumer.accept(clazz.cast(element));
				}
			}
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				Object element = Array.get(value, i);
				if (clazz.isInstance(element)) {
					consumer.accept(clazz.cast(element));
				}
			}
		}
	}
}
