/*
 * Supplies the platform block registry singleton for the application context. The registry is
 * built by injection from the application context, so its constructor receives that context and
 * the block factory registry.
 */
package eu.zenladex.block.platform.internal;

import eu.zenladex.block.platform.IPlatformBlockRegistry;
import eu.zenladex.utils.ApplicationContextClassSingletonCreator;
import eu.zenladex.utils.ApplicationContextUtil;

import java.util.Optional;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

public class PlatformBlockRegistrySingletonCreator extends ApplicationContextClassSingletonCreator<IPlatformBlockRegistry> {
	
	public PlatformBlockRegistrySingletonCreator() {
		super(IPlatformBlockRegistry.class);
	}

	@Override
	protected Optional<IPlatformBlockRegistry> createObject(IEclipseContext context) {
		// The context argument is not used; without an application context no registry is
		// produced.
		IEclipseContext appCtx = ApplicationContextUtil.getApplicationContext();
		if (appCtx == null) return Optional.empty();
		return Optional.of(ContextInjectionFactory.make(PlatformBlockRegistry.class, appCtx));
	}

}
