package eu.zenladex.block.project;

import eu.zenladex.block.BlockInitializationException;
import eu.zenladex.block.BlockNotFoundException;
import eu.zenladex.block.OpenException;
import eu.zenladex.utils.ApplicationContextUtil;
import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.exceptions.CancelException;
import eu.zenladex.utils.exceptions.ObjectNotFoundException;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The manager serves to integrate the open project with its surrounding
 * elements.
 * 
 *
 */
public interface IProjectManager {
	
	/**
	 * Retrieves the singleton of the project manager.<p>The manager is registered 
	 * in the application context, if it is found.
	 * @return the manager or <code>null</code>
	 */
	public static IProjectManager getInstance() {
		// A missing manager is reported and turned into null rather than an exception, so callers
		// must check the result.
		try {
			// The manager is looked up in the application context by its interface class.
			return ApplicationContextUtil.getContextObject(IProjectManager.class);
		} catch(ObjectNotFoundException e) {
			ErrorReport.report(e);
		}
		return null;
	}
	
	/**
	 * Opens a project on the folder selected by the user. The returned project is
	 * registered on the context of the manager.
	 * @param projectFolder
	 * @param monitor
	 * @return
	 * @throws IllegalStateException
	 * @throws CancelException
	 * @throws OpenException an exception on opening (the context folder has already
	 * 		been selected and the stream cannot be open for any reason).
	 * @throws BlockNotFoundException a block to open the context has not been found.
	 * @throws BlockInitializationException a block to open the context cannot be
	 * 		initialized for any reason
	 */
	public IProject open(File projectFolder, IProgressMonitor monitor) throws IllegalStateException, CancelException, OpenException, BlockNotFoundException, BlockInitializationException;
	
	/**
	 * Same as {@link #open(File, IProgressMonitor)} without a progress monitor.
	 * @param projectFolder
	 * @return
	 * @throws IllegalStateException
	 * @throws OpenException an exception on opening (the context folder has already
	 * 		been selected and the stream cannot be open for any reason).
	 * @throws BlockNotFoundException a block to open the context has not been found.
	 * @throws BlockInitializationException a block to open the context cannot be
	 * 		initialized for any reason
	 */
	public IProject open(File projectFolder) throws IllegalStateException, OpenException, BlockNotFoundException, BlockInitializationException;
	
	/**
	 * Creates a project on the folder selected by the user. The returned project is
	 * registered on the context of the manager.
	 * @param projectFolder
	 * @param monitor
	 * @return
	 * @throws IllegalStateException
	 * @throws CancelException
	 * @throws OpenException an exception on opening (the context folder has already
	 * 		been selected and the stream cannot be open for any reason).
	 * @throws BlockNotFoundException a block to open the context has not been found.
	 * @throws BlockInitializationException a block to open the context cannot be
	 * 		initialized for any reason
	 */
	public IProject create(File projectFolder, IProgressMonitor monitor) throws IllegalStateException, CancelException, OpenException, BlockNotFoundException, BlockInitializationException;
	
	/**
	 * Creates a project on the folder selected by the user. The returned project is
	 * registered on the context of the manager.
	 * @param projectFolder
	 * @return
	 * @throws IllegalStateException
	 * @throws OpenException an exception on opening (the context folder has already
	 * 		been selected and the stream cannot be open for any reason).
	 * @throws BlockNotFoundException a block to open the context has not been found.
	 * @throws BlockInitializationException a block to open the context cannot be
	 * 		initialized for any reason
	 */
	public IProject create(File projectFolder) throws IllegalStateException, OpenException, BlockNotFoundException, BlockInitializationException;
	
	/**
	 * Gets the current open project. Null if there isn't.
	 * @return
	 */
	public IProject getProject();

	/**
	 * Invokes the closing method of the current project ({@link IProject#canClose()})
	 * and the context will be removed if the project is able to close.
	 */
	public void closeProject() throws CancelException;
	
	
}
