/*
 * Supplies the application-wide IProjectManager to the singleton base class by building a
 * ProjectManager with injection from the application context.
 */
package eu.zenladex.block.project.internal;

import eu.zenladex.block.project.IProjectManager;
import eu.zenladex.utils.ApplicationContextClassSingletonCreator;
import eu.zenladex.utils.ApplicationContextUtil;

import java.util.Optional;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

public class ProjectManagerSingletonCreator extends ApplicationContextClassSingletonCreator<IProjectManager> {
	public ProjectManagerSingletonCreator() {
		super(IProjectManager.class);
	}

	@Override
	protected Optional<IProjectManager> createObject(IEclipseContext context) {
		// The passed context is ignored, so the manager's shared context is always the application
		// context; until that exists, no manager is created.
		IEclipseContext appCtx = ApplicationContextUtil.getApplicationContext();
		if (appCtx == null) return Optional.empty();
		return Optional.of(ContextInjectionFactory.make(ProjectManager.class, appCtx));
	}
}
