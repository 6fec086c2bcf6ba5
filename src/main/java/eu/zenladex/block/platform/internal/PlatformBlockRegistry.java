/*
 * Makes every platform block available through the application context without creating it up
 * front. Blocks are then looked up by interface, either unchecked or checked against an expected
 * implementation class. A block is built only when one of its keys is first read from the context.
 */
package eu.zenladex.block.platform.internal;

import eu.zenladex.block.BlockNotFoundException;
import eu.zenladex.block.IBlock;
import eu.zenladex.block.internal.BlockFactoryRegistry;
import eu.zenladex.block.platform.IPlatformBlock;
import eu.zenladex.block.platform.IPlatformBlockRegistry;
import eu.zenladex.utils.ErrorReport;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Registers a context function for every platform block factory, so the
 * blocks are created lazily when first requested.
 */
public class PlatformBlockRegistry implements IPlatformBlockRegistry {
	
	private final IEclipseContext context;
	
	@Inject
	public PlatformBlockRegistry(IEclipseContext applicationContext, BlockFactoryRegistry blockFactoryRegistry) {
		this.context = applicationContext;
		// One function instance is bound to the factory id and to every type name. Whichever key
		// is read first triggers creation, and the function then overwrites all of these keys with
		// the same block.
		blockFactoryRegistry.getFactories().stream().filter(f -> IPlatformBlock.class.isAssignableFrom(f.getImpl())).forEach(factory -> {
			ContextBlockFunction contextFunction = new ContextBlockFunction(factory);
			context.set(factory.getId(), contextFunction);
			for (Class<? extends IBlock> clazz : factory.getTypes()) {
				context.set(clazz.getName(), contextFunction);
			}
		});
	}

	@Override
	public <T extends IPlatformBlock> T getBlock(Class<T> clazz) throws BlockNotFoundException {
		// Reading by class uses the class name as key, which matches the type-name keys bound in
		// the constructor; a failed creation yields null and ends in the exception below.
		T res = context.get(clazz);
		if (res != null) return res;
		throw new BlockNotFoundException("Cannot find block " + clazz.getName());
	}

	@Override
	public <T extends IPlatformBlock, R extends T> R getBlock(Class<T> type, Class<R> realType) throws BlockNotFoundException {
		T block = getBlock(type);
		// The cast is only reached after the isInstance check, so a wrong implementation is
		// reported with a stack trace and thrown rather than cast.
		if (realType.isInstance(block)) return (R) block;
		ErrorReport.reportWithStack("The block is not an instance of the desired implementation (" + block.getClass().getName() + " is not an instance of " + realType.getName() + ")");
		throw new BlockNotFoundException("Block " + type.getName() + " has a different implementation than the one expected (" + realType.getName() + ")");
	}

}
