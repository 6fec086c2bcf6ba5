package eu.zenladex.block;

import eu.zenladex.block.platform.IPlatformBlockRegistry;
import eu.zenladex.block.platform.internal.PlatformBlockRegistry;
import eu.zenladex.block.project.IProjectManager;
import eu.zenladex.block.project.internal.ProjectManager;
import eu.zenladex.utils.ErrorReport;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Matched class for standalone execution when Eclipse is not running.
 */
public class Standalone {
	/**
	 * Hidden C'tor.
	 */
	private Standalone() {
		// Nothing
	}

	/**
	 * Create an {@link IProjectManager} instance. Calling this methods is an
	 * anti-pattern, however since there is only one instance created, the
	 * {@link IProjectManager} object is allowed to share major resources. This
	 * means that sharing project manager through dependency injection is
	 * recommended.
	 * 
	 * @param context
	 *            the E4 context, used to resolve dependencies.
	 * @return the {@link IProjectManager}.
	 */
	public static IProjectManager getProjectManager(IEclipseContext context) {
		// IEclipseContext.get(Class) looks the value up by the class name, so it finds what an
		// earlier call stored under getName().
		IProjectManager projectManager = context.get(IProjectManager.class);
		// An existing manager is returned so the context keeps one instance; the report only flags
		// that this method should not have been needed.
		if (projectManager != null) {
			ErrorReport
					.reportWithStack("Project Manager available in the context. Please use Dependency Injection or call IProjectManager.getInstance()");
			return projectManager;
		}
		// Reached only when the context holds none; make resolves ProjectManager's injected
		// dependencies from this same context.
		projectManager = ContextInjectionFactory.make(ProjectManager.class,
				context);

		// Store the project manager, so that all objects refer to the same
		// manager.
		context.set(IProjectManager.class.getName(), projectManager);

		return projectManager;
	}

	/**
	 * Create a new {@link PlatformBlockRegistry}.
	 * 
	 * @param context
	 *            the E4 context, used to resolve dependencies.
	 * @return the {@link IPlatformBlockRegistry} object.
	 */
	public static IPlatformBlockRegistry createPlatformBlockRegistry(
			IEclipseContext context) {
		// Same rule as getProjectManager: one registry per context, and reuse is reported but
		// still allowed.
		IPlatformBlockRegistry platformRegistry = context
				.get(IPlatformBlockRegistry.class);
		if (platformRegistry != null) {
			ErrorReport
					.reportWithStack("IPlatformBlockRegistry available in the context. Please use Dependency Injection");
			return platformRegistry;
		}
		// Stored below under the interface name, which is the key get(Class) uses on the next
		// call.
		platformRegistry = ContextInjectionFactory.make(
				PlatformBlockRegistry.class, context);

		// Store the platform, so that all objects refer to the same
		// platform block registry.
		context.set(IPlatformBlockRegistry.class.getName(), platformRegistry);

		return platformRegistry;
	}
}
