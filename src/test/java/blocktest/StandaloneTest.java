/*
 * Exercises the block platform without a running framework. Each test gets a fresh Eclipse
 * context, installed as the application context, with a factory registry holding one working block
 * and one whose constructor fails. The tests then check that platform blocks are created lazily
 * and only once, that instances are reused per context, and how the singleton creators behind the
 * getInstance methods behave.
 */
package blocktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import eu.zenladex.block.BlockNotFoundException;
import eu.zenladex.block.Standalone;
import eu.zenladex.block.internal.BlockFactoryRegistry;
import eu.zenladex.block.platform.IPlatformBlock;
import eu.zenladex.block.platform.IPlatformBlockRegistry;
import eu.zenladex.block.platform.internal.PlatformBlockRegistrySingletonCreator;
import eu.zenladex.block.project.IProjectManager;
import eu.zenladex.block.project.internal.ProjectManagerSingletonCreator;
import eu.zenladex.utils.ApplicationContextUtil;
import eu.zenladex.utils.model.ModelObject;

import java.util.Optional;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StandaloneTest {
	public interface ICounted extends IPlatformBlock {}
	public interface IBroken extends IPlatformBlock {}

	public static class Counted extends ModelObject implements ICounted {
		/**
		 * Counts constructions across every test in the JVM, so the test compares against the
		 * value read before the lookup instead of assuming zero.
		 */
		static int made = 0;

		public Counted() {
			made++;
		}
	}

	public static class OtherCounted extends ModelObject implements ICounted {}

	public static class Broken extends ModelObject implements IBroken {
		public Broken() {
			// A failing constructor lets the test check that a block which cannot be created
			// surfaces as BlockNotFoundException.
			throw new IllegalStateException("cannot start");
		}
	}

	private IEclipseContext context;

	@Before
	public void setUp() {
		context = EclipseContextFactory.create();
		ApplicationContextUtil.setApplicationContext(context);
		BlockFactoryRegistry registry = new BlockFactoryRegistry(false);
		registry.register("t.counted", "Counted", Counted.class, 0, Optional.empty());
		registry.register("t.broken", "Broken", Broken.class, 0, Optional.empty());
		context.set(BlockFactoryRegistry.class, registry);
	}

	@After
	public void tearDown() {
		// Clears the static application context before disposing, so later tests and getInstance
		// calls do not reach this disposed context.
		ApplicationContextUtil.setApplicationContext(null);
		context.dispose();
	}

	@Test
	public void platformBlocksAreCreatedOnceOnLookup() throws Exception {
		IPlatformBlockRegistry platform = Standalone.createPlatformBlockRegistry(context);
		int before = Counted.made;
		ICounted block = platform.getBlock(ICounted.class);
		assertEquals(before + 1, Counted.made);
		assertSame(block, platform.getBlock(Counted.class));
		assertSame(block, platform.getBlock(ICounted.class, Counted.class));
		// The created block is also stored in the context under its registered id.
		assertSame(block, context.get("t.counted"));
		assertEquals(before + 1, Counted.made);
		// OtherCounted implements the interface but was never registered, so asking for it as the
		// implementation fails.
		assertThrows(BlockNotFoundException.class, () -> platform.getBlock(ICounted.class, OtherCounted.class));
		assertThrows(BlockNotFoundException.class, () -> platform.getBlock(IBroken.class));
	}

	@Test
	public void standaloneReusesTheInstancesOfTheContext() {
		assertSame(Standalone.getProjectManager(context), Standalone.getProjectManager(context));
		assertSame(Standalone.createPlatformBlockRegistry(context), Standalone.createPlatformBlockRegistry(context));
	}

	@Test
	public void singletonCreatorsGiveOneInstance() {
		context.set(IProjectManager.class.getName(), new ProjectManagerSingletonCreator());
		context.set(IPlatformBlockRegistry.class.getName(), new PlatformBlockRegistrySingletonCreator());
		IProjectManager manager = IProjectManager.getInstance();
		IPlatformBlockRegistry platform = IPlatformBlockRegistry.getInstance();
		assertNotNull(manager);
		assertNotNull(platform);
		assertSame(manager, IProjectManager.getInstance());
		assertSame(platform, IPlatformBlockRegistry.getInstance());
		// Without an application context, both getInstance methods return null rather than the
		// instance they returned before.
		ApplicationContextUtil.setApplicationContext(null);
		assertNull(IProjectManager.getInstance());
		assertNull(IPlatformBlockRegistry.getInstance());
	}
}
