package eu.zenladex.block.internal;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import eu.zenladex.block.IBlock;
import eu.zenladex.block.IBlockConverter;
import eu.zenladex.block.annotations.IgnoreType;
import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.JavaUtils;
import eu.zenladex.utils.LambdaUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Factory to create a block from its ID or type.
 * 
 * 
 * @param <T>
 *            the block implementation type
 */
public class BlockFactory<T extends IBlock, V extends IBlockConverter> {
	/** Block's ID. */
	private final String id;

	/** Block's name. */
	private final String name;

	/** Block's implementation class. */
	private final Class<T> impl;

	/** Block's version. */
	private final int version;

	/** Optional version converter. */
	private final Optional<Class<V>> versionConverterClass;

	/** The types of the block. */
	private final ImmutableSet<Class<? extends IBlock>> types;

	/** Dependencies of the block. */
	private final ImmutableSet<Class<? extends IBlock>> dependencies;

	/** Optional dependencies of the block. */
	private final ImmutableSet<Class<? extends IBlock>> optionalDependencies;

	/**
	 * C'tor.
	 * 
	 * @param id
	 *            the block id.
	 * @param name
	 *            the block name.
	 * @param impl
	 *            the block implementation class.
	 * @param version
	 *            the block version.
	 * @param versionConverterClass
	 *            the class to convert the block from previous version.
	 */
	public BlockFactory(String id, String name, Class<T> impl, int version,
			Optional<Class<V>> versionConverterClass) {
		// Every set is computed once here by reflection on impl; the getters then return the same
		// immutable sets.
		this.id = id;
		this.name = name;
		this.impl = impl;
		this.version = version;
		this.versionConverterClass = versionConverterClass;
		// Compulsory dependencies are the public @Inject constructor and @PostConstruct parameters
		// whose type is assignable to IBlock, skipping any member or parameter marked @Optional.
		this.dependencies = computeDependencies(impl, IBlock.class);
		// Example: constructor(A a) and an @Optional post-construct method m(C c) give
		// dependencies {A} and optional dependencies {A, C}.
		this.optionalDependencies = computeOptionalDependencies(impl,
				IBlock.class);
		// The prefix check ends with a dot, so classes in eu.zenladex.block and in every subpackage
		// are excluded, while a package like eu.zenladex.blocks is not.
		this.types = ImmutableSet.copyOf(JavaUtils.getAllSuperclasses(impl,
				IBlock.class, (c) -> {
					return !c.getName().startsWith("eu.zenladex.block.")
							&& !c.isAnnotationPresent(IgnoreType.class);
				}));
		// An empty type set is only reported; the factory is still built, but no other block can
		// depend on it by type.
		if (types.isEmpty()) {
			ErrorReport.report("Empty types for " + id + " (" + impl + ")");
		}
	}

	/**
	 * Compute the <b>compulsory</b> dependencies from a block class.
	 * 
	 * @param <T>
	 *            the dependency type.
	 * 
	 * @param block
	 *            the block.
	 * @param base
	 *            the dependency base type
	 * @return the set of dependencies.
	 */
	// Unchecked cast if OK as the type is checked in the lambda.
	@SuppressWarnings("unchecked")
	private static <T> ImmutableSet<Class<? extends T>> computeDependencies(
			Class<?> block, final Class<T> base) {
		// An @Optional constructor or method drops all of its parameters; otherwise @Optional
		// drops only the marked parameter.
		Set<Class<? extends T>> deps = Stream
				.concat(constructors(block), postConstructors(block))
				// Filter @Optional constructors and methods
				.filter((m) -> !m.isAnnotationPresent(org.eclipse.e4.core.di.annotations.Optional.class))
				// Map to parameters
				.flatMap((m) -> Arrays.stream(m.getParameters()))
				// Filter optional parameters
				.filter((p) -> !p.isAnnotationPresent(org.eclipse.e4.core.di.annotations.Optional.class))
				// Map to the dependency type
				.map((p) -> p.getType())
				// Filter Class instances
				.flatMap(LambdaUtils.instanceOf(Class.class))
				// Filter the type that can be assigned to "base"
				.flatMap((t) -> {
					// The assignability test comes first, so asSubclass below cannot throw
					// ClassCastException.
					if (!base.isAssignableFrom(t)) {
						return Stream.empty();
					}
					Class<? extends T> asSubclass = t.asSubclass(base);
					return Stream.of(asSubclass);
				})
				// Store in a set.
				.collect(Collectors.toSet());

		// Copied into an immutable set so callers of getDependencies cannot modify it.
		return ImmutableSet.copyOf(deps);
	}

	/**
	 * Compute the <b>optional</b> dependencies from a block class.
	 * 
	 * @param <T>
	 *            the dependency type.
	 * 
	 * @param block
	 *            the block.
	 * @param base
	 *            the dependency base type
	 * @return the set of optional dependencies.
	 */
	// Unchecked cast if OK as the type is checked in the lambda.
	@SuppressWarnings("unchecked")
	private static <T> ImmutableSet<Class<? extends T>> computeOptionalDependencies(
			Class<?> block, final Class<T> base) {
		// Compute optional dependencies first
		Set<Class<? extends T>> optionalDeps = Stream
				.concat(constructors(block), postConstructors(block))
				// Keep @Optional constructors and methods
				.filter((m) -> m.isAnnotationPresent(org.eclipse.e4.core.di.annotations.Optional.class))
				// Map to parameters
				.flatMap((m) -> Arrays.stream(m.getParameters()))
				// Map to the dependency type
				.map((p) -> p.getType())
				// Filter Class instances
				.flatMap(LambdaUtils.instanceOf(Class.class))
				// Filter the typed that can be assigned to "base"
				.flatMap((t) -> {
					// Keeps the parameters of @Optional members only; the compulsory ones are
					// added by the second stream below.
					if (!base.isAssignableFrom(t)) {
						return Stream.empty();
					}
					Class<? extends T> asSubclass = t.asSubclass(base);
					return Stream.of(asSubclass);
				})
				// Store in a set.
				.collect(Collectors.toSet());

		// Also add the parameters without @Optional annotation of all
		// constructors and PostConstruct methods.
		Set<Class<? extends T>> requiredDeps = Stream
				.concat(constructors(block), postConstructors(block))
				// Map to parameters
				.flatMap((m) -> Arrays.stream(m.getParameters()))
				// Filter optional parameters
				.filter((p) -> !p.isAnnotationPresent(org.eclipse.e4.core.di.annotations.Optional.class))
				// Map to the dependency type
				.map((p) -> p.getType())
				// Filter Class instances
				.flatMap(LambdaUtils.instanceOf(Class.class))
				// Filter the typed that can be assigned to base
				.flatMap((t) -> {
					// This stream applies no member filter, so the result always contains every
					// compulsory dependency as well.
					if (!base.isAssignableFrom(t)) {
						return Stream.empty();
					}
					Class<? extends T> asSubclass = t.asSubclass(base);
					return Stream.of(asSubclass);
				})
				// Store in a set.
				.collect(Collectors.toSet());

		// Create the final (immutable) optional dependency set
		return ImmutableSet.copyOf(Iterables.concat(optionalDeps,
				requiredDeps));
	}

	/**
	 * Returns all constructors annotated by @Inject.
	 * 
	 * @param block
	 *            the block class.
	 * @return the stream of {@link Constructor}.
	 */
	private static Stream<Constructor<?>> constructors(Class<?> block) {
		// getConstructors returns public constructors only; a non-public @Inject constructor is
		// never scanned for dependencies.
		return Arrays
				.stream(block.getConstructors())
				// Filter @Inject constructors
				.filter((c) -> c.isAnnotationPresent(Inject.class));
	}

	/**
	 * Returns all methods annotated by @PostConstruct.
	 * 
	 * @param block
	 *            the block class.
	 * @return the stream of {@link Method}.
	 */
	private static Stream<Method> postConstructors(Class<?> block) {
		// getMethods returns public methods, inherited ones included; a non-public @PostConstruct
		// method is not scanned.
		return Arrays
				.stream(block.getMethods())
				// Filter PostConstruct methods
				.filter((c) -> c.isAnnotationPresent(PostConstruct.class));
	}

	/**
	 * Return the block's ID.
	 * 
	 * @return the block's ID.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Return the block's name.
	 * 
	 * @return the block's name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Return all the types of the block.
	 * 
	 * @return the types of the block.
	 */
	public ImmutableSet<Class<? extends IBlock>> getTypes() {
		return types;
	}

	/**
	 * Return the block's implementation class.
	 * 
	 * @return the block's implementation class.
	 */
	public Class<T> getImpl() {
		return impl;
	}

	/**
	 * Return block's version.
	 * 
	 * @return the block's version.
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Return block's version converter class.
	 * 
	 * @return the block's version converter class.
	 */
	public Optional<Class<V>> getVersionConverterClass() {
		return versionConverterClass;
	}

	/**
	 * Return block's dependent classes.
	 * 
	 * @return block's dependent classes.
	 */
	public ImmutableSet<Class<? extends IBlock>> getDependencies() {
		return dependencies;
	}

	/**
	 * Return block's optional dependent classes.
	 * 
	 * @return block's optional dependent classes.
	 */
	public ImmutableSet<Class<? extends IBlock>> getOptionalDependencies() {
		return optionalDependencies;
	}

	/**
	 * Create the block using an {@link IEclipseContext}.
	 * 
	 * @param context
	 *            the {@link IEclipseContext}.
	 * @param localContext
	 *            the localContext.
	 * @return the created block.
	 */
	public T create(IEclipseContext context, IEclipseContext localContext) {
		// Each call makes a new instance; localContext is passed as the static context, which E4
		// consults before context.
		return ContextInjectionFactory.make(impl, context, localContext);
	}

	/**
	 * Create the block version converter using an {@link IEclipseContext}.
	 * 
	 * @param context
	 *            the {@link IEclipseContext}.
	 * @return the created block version converter, if the converter was
	 *         defined.
	 */
	public Optional<V> createVersionConverter(IEclipseContext context) {
		// Returns empty when no converter class was declared; otherwise a new converter is made on
		// every call.
		return versionConverterClass.map((clazz) -> ContextInjectionFactory
				.make(clazz, context));
	}

	@Override
	public String toString() {
		// Names are sorted so the text does not depend on set iteration order; optional
		// dependencies are not shown.
		return Objects
				.toStringHelper("BlockFactory")
				.add("id", id)
				.add("name", name)
				.add("impl", impl.getName())
				.add("types",
						types.stream().map(Class::getName).sorted()
								.collect(Collectors.toList()))
				.add("deps",
						dependencies.stream().map(Class::getName).sorted()
								.collect(Collectors.toList())).toString();
	}
}
