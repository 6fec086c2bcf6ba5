/*
 * Checks how the block registry reads each implementation class: its exported types, its required
 * and optional injected dependencies, refusal of duplicates and dependency loops, the order of a
 * block's dependencies, the dot graph, and creation of blocks and converters through an Eclipse
 * context. The nested types are fixtures whose constructors and post-construct methods form the
 * graph: A needs B by constructor and C by post-construct, B needs C, and the other classes add an
 * optional block, an optional loop, a self loop or a longer loop.
 */
package blocktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import eu.zenladex.block.BlockNotFoundException;
import eu.zenladex.block.IBlock;
import eu.zenladex.block.IBlockConverter;
import eu.zenladex.block.annotations.IgnoreType;
import eu.zenladex.block.internal.BlockFactory;
import eu.zenladex.block.internal.BlockFactoryRegistry;
import eu.zenladex.utils.model.ModelObject;
import eu.zenladex.utils.serialize.ICommand;

import java.io.File;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.Test;

public class BlockFactoryRegistryTest {
	public interface IA extends IBlock {}
	public interface IB extends IBlock {}
	public interface IC extends IBlock {}
	public interface IOpt extends IBlock {}
	/**
	 * A implements this interface too, yet the test expects A's types to hold only A and IA, so
	 * the annotation keeps it out of the exported types.
	 */
	@IgnoreType
	public interface IHidden extends IBlock {}

	public static class C extends ModelObject implements IC {}

	public static class B extends ModelObject implements IB {
		final IC c;

		@Inject
		public B(IC c) {
			this.c = c;
		}
	}

	/** Needs B and C; Opt only from the optional post-construct; a parameter marked optional is left out. */
	public static class A extends ModelObject implements IA, IHidden {
		/**
		 * Together with the post-construct methods below, this gives the expected required
		 * dependencies IB and IC, and an optional set holding those plus IOpt.
		 */
		@Inject
		public A(IB b, @org.eclipse.e4.core.di.annotations.Optional IHidden left) {}

		/**
		 * Both init overloads are post-construct methods; this one is optional, so IOpt counts
		 * only among the optional dependencies.
		 */
		@PostConstruct
		@org.eclipse.e4.core.di.annotations.Optional
		public void init(IOpt opt) {}

		@PostConstruct
		public void init(IC c) {}
	}

	public static class Opt extends ModelObject implements IOpt {}

	/** Optionally needs A, which optionally needs it back. */
	public static class OptBack extends ModelObject implements IOpt {
		@PostConstruct
		@org.eclipse.e4.core.di.annotations.Optional
		public void init(IA a) {}
	}

	/** Needs itself: a loop of one block. */
	public static class Self extends ModelObject implements IBlock {
		@Inject
		public Self(Self self) {}
	}

	/** Needs A: closes the loop A, B, C once C is registered as CLoop. */
	public static class CLoop extends ModelObject implements IC {
		@Inject
		public CLoop(IA a) {}
	}

	public static class Converter implements IBlockConverter {
		@Override
		public boolean convert(int oldVersion, ICommand model, File location, IProgressMonitor monitor) {
			return true;
		}
	}

	/**
	 * Registers under the id with the upper-cased id as name, version 0 and no converter, and
	 * returns whether the registry accepted it.
	 */
	private static <T extends IBlock> boolean register(BlockFactoryRegistry registry, String id, Class<T> impl) {
		return registry.register(id, id.toUpperCase(), impl, 0, Optional.empty());
	}

	private static BlockFactoryRegistry abc() {
		BlockFactoryRegistry registry = new BlockFactoryRegistry(false);
		assertTrue(register(registry, "a", A.class));
		assertTrue(register(registry, "b", B.class));
		assertTrue(register(registry, "c", C.class));
		return registry;
	}

	@Test
	public void registerReadsTypesAndDependencies() {
		BlockFactory<?, ?> a = Iterables.find(abc().getFactories(), f -> f.getId().equals("a"));
		assertEquals(ImmutableSet.of(A.class, IA.class), a.getTypes());
		assertEquals(ImmutableSet.of(IB.class, IC.class), a.getDependencies());
		assertEquals(ImmutableSet.of(IB.class, IC.class, IOpt.class), a.getOptionalDependencies());
	}

	@Test
	public void registerRefusesDuplicatesAndLoops() {
		BlockFactoryRegistry registry = abc();
		// The string form is a snapshot: it must be unchanged after the three refused calls, so a
		// refusal leaves no partial entry.
		String before = registry.toString();
		assertFalse(register(registry, "c", Opt.class));
		// The same class under a new id is refused as well, and IC still maps to the first id.
		assertFalse(register(registry, "c2", C.class));
		assertFalse(register(registry, "self", Self.class));
		assertEquals(before, registry.toString());
		assertEquals("c", registry.getTypeId(IC.class));

		BlockFactoryRegistry loop = new BlockFactoryRegistry(false);
		assertTrue(register(loop, "a", A.class));
		assertTrue(register(loop, "b", B.class));
		// CLoop needs IA, closing a, b and c into a loop, so it is refused and only a and b
		// remain.
		assertFalse(register(loop, "c", CLoop.class));
		assertEquals(ImmutableSet.of("a", "b"), loop.getBlockIds());
	}

	@Test
	public void allDependenciesComeBeforeTheBlock() throws Exception {
		BlockFactoryRegistry registry = abc();
		// Each block comes after what it needs: A needs B and C, B needs C, giving c, b, a.
		// Including optional dependencies fails while no block provides IOpt.
		assertEquals(ImmutableList.of("c", "b", "a"), ImmutableList.copyOf(registry.getAllDependencies("a", false)));
		assertThrows(BlockNotFoundException.class, () -> registry.getAllDependencies("a", true));
		assertTrue(register(registry, "opt", Opt.class));
		assertEquals(ImmutableList.of("c", "b", "opt", "a"),
				ImmutableList.copyOf(registry.getAllDependencies("a", true)));
		// OptBack and A need each other only optionally; instead of failing on the loop, the
		// expected order puts back before a.
		BlockFactoryRegistry optionalLoop = abc();
		assertTrue(register(optionalLoop, "back", OptBack.class));
		assertEquals(ImmutableList.of("c", "b", "back", "a"),
				ImmutableList.copyOf(optionalLoop.getAllDependencies("a", true)));

		BlockFactoryRegistry missing = new BlockFactoryRegistry(false);
		register(missing, "b", B.class);
		// B's constructor needs IC, which nothing in this registry provides.
		assertThrows(BlockNotFoundException.class, () -> missing.getAllDependencies("b", false));
	}

	@Test
	public void toDotMarksUnsatisfiedDependencies() {
		BlockFactoryRegistry registry = new BlockFactoryRegistry(false);
		register(registry, "b", B.class);
		register(registry, "a", A.class);
		// Each dollar sign in the expected text becomes this prefix of the nested class names. IC
		// has no provider, so it is a red unsat node that both blocks point to, while provided
		// types point into their blocks.
		String t = "blocktest.BlockFactoryRegistryTest$";
		assertEquals(("digraph blockDependencies {\n"
				+ "  type0 [label=\"$A\"];\n"
				+ "  type2 [label=\"$B\"];\n"
				+ "  type1 [label=\"$IA\"];\n"
				+ "  type3 [label=\"$IB\"];\n"
				+ "  unsat4 [label=\"$IC\",color=red];\n"
				+ "  block0 [shape=box,label=\"a\\n($A)\"];\n"
				+ "  type0 -> block0;\n"
				+ "  type1 -> block0;\n"
				+ "  block0 -> type3;\n"
				+ "  block0 -> unsat4;\n"
				+ "  block1 [shape=box,label=\"b\\n($B)\"];\n"
				+ "  type2 -> block1;\n"
				+ "  type3 -> block1;\n"
				+ "  block1 -> unsat4;\n"
				+ "}\n").replace("$", t), registry.toDot());
	}

	@Test
	public void createInjectsDependenciesAndConverters() throws Exception {
		BlockFactoryRegistry registry = new BlockFactoryRegistry(false);
		register(registry, "b", B.class);
		// C gets version 2 and a converter class; b keeps the helper's defaults and so has no
		// converter.
		registry.register("c", "C", C.class, 2, Optional.of(Converter.class));
		IEclipseContext context = EclipseContextFactory.create();
		C c = new C();
		context.set(IC.class, c);
		// B's constructor receives the C placed in the context, not a block made by the registry.
		assertSame(c, ((B) registry.create("b", context, null)).c);
		assertTrue(registry.createVersionConverter("c", context).get() instanceof Converter);
		assertFalse(registry.createVersionConverter("b", context).isPresent());
		assertThrows(BlockNotFoundException.class, () -> registry.create("x", context, null));
		context.dispose();
	}
}
