/*
 * Keeps at most one open project for the application and builds it through Eclipse dependency
 * injection. Both open and create check whether the file is a project file, in opposite
 * directions, and then share openInner. openInner refuses to run while a project is held, passes
 * the file and optional progress monitor in a per-call context, and maps injection failures back
 * to the checked exceptions callers expect. closeProject must succeed before another project can
 * be opened. openInner is called only from synchronized methods, so every access to the project
 * field happens under the manager's lock.
 */
package eu.zenladex.block.project.internal;

import com.google.common.base.Throwables;

import eu.zenladex.block.BlockInitializationException;
import eu.zenladex.block.BlockNotFoundException;
import eu.zenladex.block.OpenException;
import eu.zenladex.block.project.IProject;
import eu.zenladex.block.project.IProjectManager;
import eu.zenladex.block.project.ProjectUtils;
import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.exceptions.CancelException;

import java.io.File;

import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.InjectionException;

@SuppressWarnings("unchecked")
public class ProjectManager implements IProjectManager {

	/**
	 * The single open project, or null when none is open; openInner sets it, and closeProject or a
	 * failed open clears it.
	 */
	private Project			project	= null;

	private final IEclipseContext	context;

	@Inject
	public ProjectManager(IEclipseContext context) {
		this.context = context;
	}

	@Override
	public synchronized IProject open(File projectFile, IProgressMonitor monitor) throws IllegalStateException, CancelException, OpenException, BlockNotFoundException, BlockInitializationException {
		if (!ProjectUtils.isProjectFile(projectFile))
			throw new IllegalStateException("No project found at this location");
		return openInner(projectFile, monitor);
	}

	@Override
	public IProject open(File projectFile) throws IllegalStateException, OpenException, BlockNotFoundException, BlockInitializationException {
		try {
			// A null monitor means no PROGRESS_MONITOR entry is put in the per-call context; a
			// CancelException is reported and rethrown as IllegalStateException because this
			// overload does not declare it.
			return open(projectFile, null);
		} catch (CancelException e) {
			ErrorReport.report(e);
			throw new IllegalStateException("Something went wrong");
		}
	}

	@Override
	public synchronized IProject create(File projectFile, IProgressMonitor monitor) throws IllegalStateException, CancelException, OpenException, BlockNotFoundException, BlockInitializationException {
		if (ProjectUtils.isProjectFile(projectFile))
			throw new IllegalStateException("A project already exists at this location");
		return openInner(projectFile, monitor);
	}

	@Override
	public IProject create(File projectFile) throws IllegalStateException, OpenException, BlockNotFoundException, BlockInitializationException {
		try {
			return create(projectFile, null);
		} catch (CancelException e) {
			ErrorReport.report(e);
			throw new IllegalStateException("Something went wrong");
		}
	}

	private IProject openInner(File projectFile, IProgressMonitor monitor) throws IllegalStateException, CancelException, OpenException, BlockNotFoundException, BlockInitializationException {
		if (project != null)
			throw new IllegalStateException("Please close the current project before opening a new one");
		// Per-call values go in a separate context passed as the static context to make, so they
		// are found before the shared context is consulted and never leak into it.
		IEclipseContext localContext = EclipseContextFactory.create();
		localContext.set(IProject.PROJECT_LOCATION, projectFile);
		if (monitor != null)
			localContext.set(IProject.PROGRESS_MONITOR, monitor);
		try {
			return project = ContextInjectionFactory.make(Project.class, context, localContext);
		} catch (InjectionException e) {
			if (project != null)
				project.dispose();
			// Clears any IProject entry from the shared context so a failed open leaves no project
			// visible there.
			context.remove(IProject.class);
			project = null;
			// InjectionException wraps what Project's construction threw; the four declared types
			// are rethrown unchanged, and any other cause is reported and surfaces as a
			// CancelException.
			Throwable cause = e.getCause();
			Throwables.propagateIfInstanceOf(cause, OpenException.class);
			Throwables.propagateIfInstanceOf(cause, CancelException.class);
			Throwables.propagateIfInstanceOf(cause, BlockNotFoundException.class);
			Throwables.propagateIfInstanceOf(cause, BlockInitializationException.class);
			ErrorReport.report(cause);
			throw new CancelException();
		}
	}

	@Override
	public synchronized IProject getProject() {
		return project;
	}

	@Override
	public synchronized void closeProject() throws CancelException {
		// Closing with no open project does nothing.
		if (project == null)
			return;
		// If the project refuses to close, it stays open and untouched, and the caller gets a
		// CancelException.
		if (!project.canClose())
			throw new CancelException();
		project.dispose();
		context.remove(IProject.class);
		project = null;
	}

}
