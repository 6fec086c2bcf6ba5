/*
 * Lazily builds a single block from its factory the first time a context key bound to this
 * function is looked up. It then stores the built block in the application context under the
 * factory id and each of the factory's type names, so later lookups get the instance rather than
 * calling the function again. On any failure the error is reported and null is returned.
 */
package eu.zenladex.block.platform.internal;

import com.google.common.base.Preconditions;

import eu.zenladex.block.IBlock;
import eu.zenladex.block.IBlockConverter;
import eu.zenladex.block.internal.BlockFactory;
import eu.zenladex.utils.ApplicationContextUtil;
import eu.zenladex.utils.ErrorReport;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.InjectionException;

final class ContextBlockFunction extends ContextFunction {
	
	private final BlockFactory<? extends IBlock, ? extends IBlockConverter> factory;
	
	public ContextBlockFunction(BlockFactory<? extends IBlock, ? extends IBlockConverter> factory) {
		this.factory = Preconditions.checkNotNull(factory);
	}

	@Override
	public Object compute(IEclipseContext context, String contextKey) {
		try {
			IEclipseContext appContext = ApplicationContextUtil.getApplicationContext();
			IBlock block = factory.create(appContext, null);
			// A factory that returns null is turned into an exception here, so it is reported by
			// the generic catch below and compute returns null.
			if (block == null) throw new NullPointerException("Null Block");
			appContext.set(factory.getId(), block);
			for (Class<? extends IBlock> clazz : factory.getTypes()) {
				appContext.set(clazz.getName(), block);
			}
			return block;
		} catch (InjectionException e) {
			// The injection wrapper is stripped so the report shows the underlying cause.
			ErrorReport.report("Error creating " + factory.getId(), e.getCause());
		} catch (Exception e) {
			ErrorReport.report("Error creating " + factory.getId(), e);
		}
		return null;
	}

}
