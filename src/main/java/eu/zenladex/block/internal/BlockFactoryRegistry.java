package eu.zenladex.block.internal;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import eu.zenladex.block.BlockNotFoundException;
import eu.zenladex.block.IBlock;
import eu.zenladex.block.IBlockConverter;
import eu.zenladex.utils.Debug;
import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.Tarjan;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.osgi.framework.Bundle;

/**
 * A class to store all blocks.
 */
@Creatable
@Singleton
public class BlockFactoryRegistry {
	/** Default version. */
	public static final int DEFAULT_BLOCK_VERSION = 0;

	/** The extension point name. */
	private static final String BLOCK_EXTENSION_POINT = "eu.zenladex.block";

	/** Factory by block id. */
	private final Map<String, BlockFactory<?, ?>> factories = Maps.newHashMap();

	/** Block id by type. */
	private final Map<Class<?>, String> typeToID = Maps.newHashMap();

	/**
	 * C'tor.
	 */
	public BlockFactoryRegistry() {
		// The injection-created instance always loads the extension point during construction.
		this(true);
	}

	/**
	 * C'tor.
	 * 
	 * @param loadExtensionPoint
	 *            if {@code true}, load all extension points when creating the
	 *            registry.
	 */
	public BlockFactoryRegistry(boolean loadExtensionPoint) {
		// With false the registry starts empty and is filled only through register.
		if (loadExtensionPoint) {
			registerAllExtensionPoints();
		}
	}

	/**
	 * Register all the block's declared in the extension point.
	 */
	@SuppressWarnings("unchecked")
	public void registerAllExtensionPoints() {
		// Read extension point
		for (IConfigurationElement config : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(BLOCK_EXTENSION_POINT)) {
			// Each contribution has its own try, so one failing element is reported under its
			// namespace and the loop goes on.
			try {
				// Load block implementation class
				Bundle bundle = Platform.getBundle(config.getContributor()
						.getName());
				final String id = config.getAttribute("id");
				// The block name
				final String name = config.getAttribute("name");
				// The block implementation
				String impl = config.getAttribute("impl");
				// Because of erasure, this cast checks nothing; a class that is not an IBlock is
				// not rejected here.
				final Class<? extends IBlock> implClass = (Class<? extends IBlock>) bundle
						.loadClass(impl);

				// Block's version if specified
				String versionString = config.getAttribute("version");
				int version;
				// A missing version gives DEFAULT_BLOCK_VERSION (0); a malformed one is reported
				// and also gives 0, so the block still registers.
				if (versionString == null) {
					version = DEFAULT_BLOCK_VERSION;
				} else {
					try {
						version = Integer.parseInt(versionString);
					} catch (NumberFormatException e) {
						ErrorReport
								.report("Block '"
										+ id
										+ "' has a malformed version attribute: "
										+ versionString);
						version = DEFAULT_BLOCK_VERSION;
					}
				}

				// Load version converter class if specified
				String versionConverter = config
						.getAttribute("versionConverter");
				// Stays null when the attribute is absent; Optional.ofNullable then turns it into
				// an empty Optional.
				Class<? extends IBlockConverter> versionConverterClass = null;
				if (versionConverter != null) {
					versionConverterClass = (Class<? extends IBlockConverter>) bundle
							.loadClass(versionConverter);
				}

				// Register block
				boolean ok = register(id, name, implClass, version,
						Optional.ofNullable(versionConverterClass));
				// register already reported why it failed; this names the contribution and class
				// concerned.
				if (!ok) {
					ErrorReport.report("Failed to register " + id + " ("
							+ implClass.getName() + ")");
				}

			} catch (Exception e) {
				ErrorReport.report(config.getNamespaceIdentifier(), e);
			}
		}

		// The DOT dump walks every factory, so it is built only when debugging is enabled.
		if (Debug.isEnabled()) {
			Debug.log(toDot());
		}
	}

	/**
	 * Register a block.
	 * 
	 * @param <T>
	 *            the block implementation
	 * @param id
	 *            the block id
	 * @param name
	 *            the block name
	 * @param impl
	 *            the block implementation
	 * @param version
	 *            the block version
	 * @param versionConverterClass
	 *            the version converter class
	 * @return {@code true} iff the block has been registered.
	 */
	public synchronized <T extends IBlock, V extends IBlockConverter> boolean register(
			final String id, final String name, final Class<T> impl,
			final int version, Optional<Class<V>> versionConverterClass) {
		// Test id uniqueness
		if (factories.containsKey(id)) {
			// The first registration of an id wins; a later duplicate is rejected and changes
			// nothing.
			ErrorReport.report("Block " + id + " already registered to "
					+ factories.get(id).getImpl().getName() + " (current: "
					+ impl.getName() + ")");
			return false;
		}

		// The factory, with its reflection work, is built before the type and loop checks, even if
		// it is then rejected.
		BlockFactory<T, V> factory = new BlockFactory<>(id, name, impl,
				version, versionConverterClass);

		// Test that all types have not yet been registered
		ImmutableSet<Class<? extends IBlock>> blockTypes = factory.getTypes();
		// Any single type already provided rejects the whole block. For example, a block with
		// types {X, Y}, where Y already belongs to another block, registers neither X nor Y.
		for (Class<? extends IBlock> type : blockTypes) {
			String otherID = typeToID.get(type);
			if (otherID != null) {
				ErrorReport.report("Type " + type.getName()
						+ " already provided by " + otherID + " (current: "
						+ id + ")");
				return false;
			}
		}

		// Circular dependency test
		List<List<String>> loops = Tarjan.execute(id, (blockId) -> {
			// Switch between current factory and existing factory by id
			BlockFactory<?, ?> f;
			// The block being registered is not yet in factories, so its own factory is supplied
			// here.
			if (blockId == id) {
				f = factory;
			} else {
				f = factories.get(blockId);
			}
			// An unknown id has no outgoing edges, so it cannot close a loop.
			if (f == null) {
				// Does not loop
				return Collections.emptySet();
			}
			// A dependency met by the new block's own types points to the new id, and any other
			// goes to its registered provider. Types with no provider are dropped, so only loops
			// through blocks already registered are found.
			return f
					.getDependencies()
					.stream()
					// Find dependency by type
					.map((dep) -> blockTypes.contains(dep) ? factory.getId()
							: typeToID.get(dep))
					// Filter block without dependency
					.filter((e) -> e != null).collect(Collectors.toSet());
		});

		// Every loop found is reported, and the block is rejected if there is at least one.
		if (!loops.isEmpty()) {
			for (List<String> loop : loops) {
				ErrorReport.report("Circular dependency between blocks: "
						+ Joiner.on(", ").join(loop));
			}
			return false;
		}

		// Register all the information
		factories.put(id, factory);
		// The maps are written only after every check has passed, so a failed register leaves the
		// registry unchanged.
		for (Class<? extends IBlock> blockType : blockTypes) {
			typeToID.put(blockType, id);
		}
		return true;
	}

	/**
	 * Return an immutable set of block's id.
	 * 
	 * @return the set of block's ID.
	 */
	public ImmutableSet<String> getBlockIds() {
		return ImmutableSet.copyOf(factories.keySet());
	}

	/**
	 * Return an immutable set of block's factories.
	 * 
	 * @return the set of block's factories.
	 */
	public ImmutableSet<BlockFactory<?, ?>> getFactories() {
		return ImmutableSet.copyOf(factories.values());
	}

	/**
	 * Get block's id for a given type.
	 * 
	 * @param type
	 *            the type in a class.
	 * @return the block id, may be {@code null} if the type does not match any
	 *         known block.
	 */
	public String getTypeId(Class<? extends IBlock> type) {
		return typeToID.get(type);
	}

	/**
	 * Return all direct (thus not transitive) dependencies of {@code block}.
	 * 
	 * @param id
	 *            the id of the block.
	 * @param includeOptional
	 *            flag to indicate whether to include approximated optional
	 *            dependencies ({@link BlockFactory#getOptionalDependencies()})
	 * @return a copy of the direct dependencies.
	 * @throws BlockNotFoundException
	 *             if dependencies cannot be resolved (should not happen after a
	 *             successful creation).
	 */
	public ImmutableSet<String> getDirectDependencies(final String id,
			boolean includeOptional) throws BlockNotFoundException {
		return getDirectDependencies(id, includeOptional, IBlock.class);
	}

	/**
	 * Return all direct (thus not transitive) dependencies of {@code block} of
	 * the given type.
	 * 
	 * @param id
	 *            the id of the block.
	 * @param includeOptional
	 *            flag to indicate whether to include approximated optional
	 *            dependencies ({@link BlockFactory#getOptionalDependencies()})
	 * @param baseType
	 *            the type of the base dependecies.
	 * @return a copy of the direct dependencies.
	 * @throws BlockNotFoundException
	 *             if the dependencies could not be resolved (should not happen
	 *             after a successful creation).
	 */
	public ImmutableSet<String> getDirectDependencies(final String id,
			boolean includeOptional, final Class<? extends IBlock> baseType)
			throws BlockNotFoundException {
		// Unlike getName or getTypes, an unknown id here throws instead of returning a
		// placeholder.
		BlockFactory<?, ?> f = factories.get(id);
		if (f == null) {
			throw new BlockNotFoundException("Cannot find block " + id);
		}

		// The builder removes duplicates and keeps first-insertion order, so compulsory
		// dependencies come first, and the optional set, which repeats them, adds only the new
		// ones.
		ImmutableSet.Builder<String> deps = ImmutableSet.builder();
		// Dependencies
		for (Class<? extends IBlock> depType : Iterables.filter(
				f.getDependencies(),
				(type) -> baseType.isAssignableFrom(type))) {
			String depID = typeToID.get(depType);
			// Each compulsory type must have a registered provider; one missing provider fails the
			// whole call.
			if (depID == null) {
				throw new BlockNotFoundException("Cannot reslove dependency for " + depType);
			}
			deps.add(depID);
		}
		if (includeOptional) {
			// Optional dependencies
			for (Class<? extends IBlock> depType : Iterables.filter(
					f.getOptionalDependencies(), (type) -> baseType.isAssignableFrom(type))) {
				String depID = typeToID.get(depType);
				// With includeOptional, an optional type that no block provides also throws; it is
				// not skipped.
				if (depID == null) {
					throw new BlockNotFoundException("Cannot reslove dependency for " + depType);
				}
				deps.add(depID);
			}

		}
		return deps.build();
	}

	/**
	 * Return all dependencies of {@code block}.
	 * 
	 * @param blockId
	 *            the id of the block.
	 * @param includeOptional
	 *            flag to indicate whether to include approximated optional
	 *            dependencies ({@link BlockFactory#getOptionalDependencies()})
	 * @return the dependencies, followed by the block itself.
	 * @throws BlockNotFoundException
	 *             if the dependencies could not be resolved (should not happen
	 *             after a successful creation).
	 */
	public LinkedHashSet<String> getAllDependencies(final String blockId,
			boolean includeOptional) throws BlockNotFoundException {
		return getAllDependencies(blockId, includeOptional, IBlock.class);
	}

	/**
	 * Return all dependencies of {@code block}.
	 * 
	 * @param blockId
	 *            the id of the block.
	 * @param includeOptional
	 *            flag to indicate whether to include approximated optional
	 *            dependencies ({@link BlockFactory#getOptionalDependencies()})
	 * @param baseType
	 *            the type of the base dependencies.
	 * @return the dependencies, followed by the block itself.
	 * @throws BlockNotFoundException
	 *             if the dependencies could not be resolved (should not happen
	 *             after a successful creation).
	 */
	public LinkedHashSet<String> getAllDependencies(final String blockId,
			boolean includeOptional, final Class<? extends IBlock> baseType
	) throws BlockNotFoundException {
		return getAllDependenciesWorker(blockId, includeOptional, baseType,
				Sets.newLinkedHashSet());
	}

	/**
	 * Worker function for
	 * {@link #getAllDependencies(String, boolean, Class)}.
	 * 
	 * @param blockId
	 *            the id of the block.
	 * @param includeOptional
	 *            flag to indicate whether to include approximated optional
	 *            dependencies ({@link BlockFactory#getOptionalDependencies()})
	 * @param baseType
	 *            the type of the base dependecies.
	 * @param ret
	 *            the set in which store the results.
	 * @return {@code ret}, enriched with the dependencies and the block.
	 * @throws BlockNotFoundException
	 *             if the dependencies could not be resolved (should not happen
	 *             after a successful creation).
	 */
	public LinkedHashSet<String> getAllDependenciesWorker(final String blockId,
			boolean includeOptional, final Class<? extends IBlock> baseType,
			LinkedHashSet<String> ret) throws BlockNotFoundException {
		// Get direct dependencies that have not yet been managed
		Set<String> newDeps = Sets.difference(
				getDirectDependencies(blockId, includeOptional, baseType), ret);
		// Added before its dependencies, so a loop through optional dependencies ends here
		boolean added = ret.add(blockId);
		// And enrich them with their own dependencies
		for (String dep : newDeps) {
			// newDeps is a lazy view over ret, so a dependency already added through an earlier
			// sibling is skipped. Example: A needs B and C, and B needs C; the result is [C, B,
			// A].
			getAllDependenciesWorker(dep, includeOptional, baseType, ret);
		}
		// (Post-order DFS) Move the block after its dependencies
		if (added) {
			ret.remove(blockId);
			ret.add(blockId);
		}
		// Post-order: every block comes after its dependencies. Loops among compulsory
		// dependencies are rejected by register; in a loop through optional dependencies, the
		// block reached first comes last.
		return ret;
	}

	/**
	 * Return the block's name.
	 * 
	 * @param id
	 *            the block's id
	 * @return the block's name.
	 */
	public String getName(String id) {
		// An unknown id is reported, and a readable placeholder is returned rather than an
		// exception thrown.
		BlockFactory<?, ?> f = factories.get(id);
		if (f != null) {
			return f.getName();
		}
		ErrorReport.reportWithStack("Unknown block " + id);
		return "Unknown name for block " + id;
	}

	/**
	 * Get the block's version.
	 * 
	 * @param id
	 *            the block's id
	 * @return the block's version, {@link #DEFAULT_BLOCK_VERSION} if the block
	 *         is unknown.
	 */
	public int getVersion(String id) {
		// An unknown id is reported and gets the default version 0, the same value as an
		// undeclared version.
		BlockFactory<?, ?> f = factories.get(id);
		if (f != null) {
			return f.getVersion();
		}
		ErrorReport.reportWithStack("Unknown block " + id);
		return DEFAULT_BLOCK_VERSION;
	}

	/**
	 * Get the types of a block.
	 * 
	 * @param id
	 *            the block's id.
	 * @return the list of type, may be empty of the block id is unknown.
	 */
	public ImmutableSet<Class<? extends IBlock>> getTypes(String id) {
		// An unknown id is reported and returns an empty set, which also matches a block whose
		// type set is empty.
		BlockFactory<?, ?> f = factories.get(id);
		if (f != null) {
			return f.getTypes();
		}
		ErrorReport.reportWithStack("Unknown block " + id);
		return ImmutableSet.of();
	}

	/**
	 * Create the block using an {@link IEclipseContext}.
	 * 
	 * @param blockId
	 *            the block's id.
	 * @param context
	 *            the {@link IEclipseContext}.
	 * @param localContext
	 *            the localContext.
	 * @return the created block.
	 * @throws BlockNotFoundException
	 *             if the id is not found.
	 */
	public IBlock create(String blockId, IEclipseContext context,
			IEclipseContext localContext) throws BlockNotFoundException {
		BlockFactory<?, ?> f = factories.get(blockId);
		if (f != null) {
			return f.create(context, localContext);
		}
		// Reported with the stack before throwing, so the caller's location is logged even if the
		// exception is swallowed.
		ErrorReport.reportWithStack("Unknown block " + blockId);
		throw new BlockNotFoundException("Cannot find block with ID "
				+ blockId);
	}

	/**
	 * Create the block version converter using an {@link IEclipseContext}.
	 * 
	 * @param blockId
	 *            the block's id.
	 * @param context
	 *            the {@link IEclipseContext}.
	 * @return the created block version converter, or {@link Optional#empty()}.
	 */
	public Optional<? extends IBlockConverter> createVersionConverter(
			String blockId, IEclipseContext context) {
		BlockFactory<?, ?> f = factories.get(blockId);
		// An empty result means either an unknown id or no declared converter; only the first case
		// is reported.
		if (f != null) {
			return f.createVersionConverter(context);
		}
		ErrorReport.reportWithStack("Unknown block " + blockId);
		return Optional.empty();
	}

	/**
	 * Convert the registered information to a DOT notation.
	 * 
	 * @return the DOT text.
	 */
	public String toDot() {
		// List all block ids
		SortedMap<String, String> blockIdConverter = dotBlockIdConverter();

		// List all block types and create a text representation of the
		// dependency graph
		Map<Class<? extends IBlock>, String> typeIdConverter = dotBlockTypeConverter(blockIdConverter);

		// Create the text for the dependency graph
		StringBuilder sb = new StringBuilder();
		sb.append("digraph blockDependencies {");

		// Create record classes for all types
		for (Class<? extends IBlock> type : sortByName(typeIdConverter.keySet())) {
			String dotId = typeIdConverter.get(type);
			sb.append("\n  ").append(dotId);
			sb.append(" [label=\"").append(type.getName()).append("\"");
			// Dependency types that no block provides are drawn in red.
			if (dotId.startsWith("unsat")) {
				sb.append(",color=red");
			}
			sb.append("];");
		}

		// For all blocks, create the box that links types and dependencies.
		// Also creates the edges between types and the block
		for (String blockID : blockIdConverter.keySet()) {
			// Ids come from factories itself, so the lookup never returns null.
			BlockFactory<?, ?> factory = factories.get(blockID);
			String blockDot = blockIdConverter.get(blockID);
			sb.append("\n  ").append(blockDot)
					.append(" [shape=box,label=\"")
					.append(blockID).append("\\n(")
					.append(factory.getImpl().getName()).append(")\"];");
			// Edges from type to block
			for (Class<? extends IBlock> type : sortByName(factory.getTypes())) {
				// Every type of every factory was numbered by dotBlockTypeConverter, so this
				// lookup is never null.
				sb.append("\n  ").append(typeIdConverter.get(type))
						.append(" -> ").append(blockDot).append(";");
			}
			// Edges from block to type
			for (Class<? extends IBlock> dep : sortByName(factory
					.getDependencies())) {
				// A dependency is either a provided type or was added as an unsat entry, so it
				// always has a node id.
				sb.append("\n  ").append(blockDot).append(" -> ")
						.append(typeIdConverter.get(dep)).append(";");
			}
		}
		sb.append("\n}\n");

		return sb.toString();
	}

	/**
	 * List all block types and create a mapping between types and their
	 * simplification for DOT notation.
	 * 
	 * @return the mapping.
	 */
	private Map<Class<? extends IBlock>, String> dotBlockTypeConverter(
			SortedMap<String, String> blockIdConverter) {
		// One counter is shared by both prefixes, so node ids never clash. For example, three
		// provided types become type0 to type2, and the first unsatisfied dependency becomes
		// unsat3.
		int typeCounter = 0;
		Map<Class<? extends IBlock>, String> typeIdConverter = Maps
				.newHashMap();
		for (String blockID : blockIdConverter.keySet()) {
			BlockFactory<?, ?> factory = factories.get(blockID);

			for (Class<? extends IBlock> type : sortByName(factory.getTypes())) {
				typeIdConverter.put(type, "type" + (typeCounter++));
			}
		}

		// Only compulsory dependencies are checked; optional ones never appear in the graph.
		Set<Class<? extends IBlock>> unsatDeps = factories.values().stream()
				.flatMap((f) -> f.getDependencies().stream())
				.filter((d) -> !typeIdConverter.containsKey(d))
				.collect(Collectors.toSet());
		for (Class<? extends IBlock> dep : sortByName(unsatDeps)) {
			typeIdConverter.put(dep, "unsat" + (typeCounter++));
		}
		return typeIdConverter;
	}

	/**
	 * List all block IDs and create a mapping between blocks and their
	 * simplification for DOT notation.
	 * 
	 * @return the mapping.
	 */
	private SortedMap<String, String> dotBlockIdConverter() {
		// Numbering follows sorted id order, so ids "b" and "a" become a=block0 and b=block1,
		// whatever the registration order.
		SortedMap<String, String> blockIdConverter = Maps.newTreeMap();
		int blockCounter = 0;
		for (String blockID : ImmutableSortedSet.copyOf(factories.keySet())) {
			blockIdConverter.put(blockID, "block" + (blockCounter++));
		}
		return blockIdConverter;
	}

	/**
	 * Sort a collection of class and dependencies by names. Two classes with the same name from
	 * different class loaders compare equal, so only one of them is kept.
	 * 
	 * @param <T>
	 *            the generic type of the dependencies.
	 * 
	 * @param deps
	 *            the dependencies.
	 * @return the sorted dependencies.
	 */
	@SuppressWarnings("unchecked")
	private static <T> ImmutableSortedSet<Class<? extends T>> sortByName(
			Set<Class<? extends T>> deps) {
		// Sorting is needed as otherwise, generated DOT depends on the order on
		// which blocks are registered.
		return ImmutableSortedSet.copyOf(
				(a, b) -> a.getName().compareTo(b.getName()), deps);
	}

	@Override
	public String toString() {
		return getBlockIds().stream().sorted().map((id) -> {
			// Scans the whole type map once for each block to collect the types that map back to
			// that id.
			String types = typeToID.entrySet().stream()
					.filter((e) -> id.equals(e.getValue()))
					.map((e) -> e.getKey().getName()).sorted()
					.collect(Collectors.joining(", "));
			return id + " " + types;
		}).collect(Collectors.joining("\n"));
	}
}
