package eu.zenladex.utils;

import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Helpers for lambdas and streams.
 */
public final class LambdaUtils {
	/**
	 * Hidden C'tor.
	 */
	private LambdaUtils() {
		// Nothing
	}

	/**
	 * A function for {@link Stream#flatMap} that keeps the instances of a class.
	 * 
	 * @param <T>
	 *            the type to keep.
	 * @param clazz
	 *            the class to keep.
	 * @return a function giving a stream of the value cast to {@code T}, or an empty stream.
	 */
	public static <T> Function<Object, Stream<T>> instanceOf(Class<T> clazz) {
		return (o) -> clazz.isInstance(o) ? Stream.of(clazz.cast(o)) : Stream.empty();
	}
}
