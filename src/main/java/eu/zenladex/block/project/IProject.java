package eu.zenladex.block.project;

import com.google.common.collect.ImmutableSet;

import eu.zenladex.block.BlockInitializationException;
import eu.zenladex.block.BlockNotFoundException;
import eu.zenladex.utils.IDisposable;
import eu.zenladex.utils.exceptions.CancelException;
import eu.zenladex.utils.model.IDirtyableObject;
import eu.zenladex.utils.model.IModelObject;

import java.io.File;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * <p>
 * This object is created/opened when a {@link IProjectManager manager} opens
 * a project or creates it. It is associated to a folder and holds the
 * project blocks of the project.
 * </p>
 *
 */
public interface IProject extends IModelObject, IDirtyableObject {
	
	/**
	 * Folder name where the settings of the application that opens the project will be stored
	 */
	public String SETTINGS_DIR = ".settings";
	
	/**
	 * Context key of the location of the project.
	 */
	public static final String PROJECT_LOCATION = "eu.zenladex.block.project.location";
	
	/**
	 * The monitor of the open process
	 */
	public static final String PROGRESS_MONITOR = "eu.zenladex.block.project.progressMonitor";
	
	/**
	 * Retrieves the public name of the project.
	 * @return
	 */
	public String getName();
	
	/**
	 * Retrieves the folder that represents the context.
	 * @return
	 */
	public File getProjectDirectory();
	
	/**
	 * Indicates if contains a block for that class.
	 * @param c
	 * @return
	 */
	public boolean hasBlock(Class<? extends IProjectBlock> c);
	
	/**
	 * Retrieves all block ids with a non-null project block.
	 * @return
	 */
	public ImmutableSet<String> getBlockIDs();
	
	/**
	 * Retrieves all block nouns with a non-null project block.
	 * @return
	 */
	public ImmutableSet<String> getBlockNames();
	
	/**
	 * Retrieves all block instances of this project.
	 * @return
	 */
	public ImmutableSet<IProjectBlock> getBlocks();
	
	/**
	 * Retrieves the block that corresponds to a set of interfaces
	 * (without considering the implementation) and is in the project.
	 * It must fail if the block is <b>newly</b> created or have not been
	 * initialized yet. In any case: even a single block with the same
	 * interface fail, no matter if there is another one with another
	 * implementation.
	 * <p>
	 * When a block is selected to be removed from the project, it is
	 * marked so any
	 * further call to this method will fail. A new block for that interface
	 * can be added, without closing the project.
	 * </p>
	 * @param blockInterface
	 * @return
	 * @throws BlockNotFoundException if the block is not in the project or
	 * 	it has not been initialized yet.
	 */
	public <T extends IProjectBlock> T getBlock(Class<T> blockInterface) throws BlockNotFoundException;
	
	/**
	 * Retrieves the block that corresponds to an ID. It can fail if the block
	 * is <b>newly</b> created or have not been initialized yet and it is
	 * not in the project.
	 * <p>
	 * When a block is selected to be removed from the project, it is
	 * marked so any
	 * further call to this method will fail. A new block for that interface
	 * can be added, without closing the project.
	 * </p>
	 * @param id
	 * @return
	 * @throws BlockNotFoundException
	 */
	public <T extends IProjectBlock> T getBlock(String id) throws BlockNotFoundException;
	
	/**
	 * Same as {@link #getBlock(Class)} but additionally checking if the implementation
	 * of the block is the one expected.
	 * @param blockInterface
	 * @param blockImpl
	 * @return
	 */
	public <T extends IProjectBlock, R extends T> R getBlock(Class<T> blockInterface, Class<R> blockImpl) throws BlockNotFoundException;

	/**
	 * It adds the the project the blocks with an ID in the set in the project.
	 * It has to be <b>newly</b> created (if it has been initialized on the
	 * constructor, it will fail).<p>When the creation of the block fails its
	 * implementation or constructor has to throw an appropriate block exception.
	 * In this case, the block cannot be added to the project. If the block needs
	 * to be dispose at that moment, the implementation has to "dispose" it, leaving
	 * the internal state of the project in the state it was.</p>
	 * @param ids
	 * @throws BlockNotFoundException
	 * @throws BlockInitializationException
	 */
	public void createBlocks(Set<String> ids, IProgressMonitor monitor) throws BlockNotFoundException, BlockInitializationException;
	
	/**
	 * Returns a block that implements a specific interface. If the block is already in the project
	 * it is returned. If not, it is created and added to the project (see {@link #createBlocks(Set, IProgressMonitor)}.
	 * @param id
	 * @return
	 * @throws BlockNotFoundException
	 * @throws BlockInitializationException
	 */
	public <T extends IProjectBlock> T getOrCreateBlock(String id, IProgressMonitor monitor)
			throws BlockNotFoundException, BlockInitializationException;
	
	/**
	 * Returns a block that implements a specific interface. If the block is already in the project
	 * it is returned. If not, it is created and added to the project (see {@link #createBlocks(Set, IProgressMonitor)}.
	 * @param clazz
	 * @return
	 * @throws BlockNotFoundException
	 * @throws BlockInitializationException
	 */
	public <T extends IProjectBlock> T getOrCreateBlock(Class<T> clazz, IProgressMonitor monitor)
			throws BlockNotFoundException, BlockInitializationException;
	
	/**
	 * Returns a block for a specific interface. If the block is already in the project
	 * and the implementation is the one passed, it returns it. If not, it is
	 * created and added to the project. In this case, the implementation <b>must</b>
	 * extend from {@link IProjectBlock}. If the block is already in the project and
	 * the implementation is not the one expected, throws a BlockDefinition exception.
	 * This exception also implies that the java code is wrong.
	 * @param clazz
	 * @return
	 * @throws BlockNotFoundException
	 * @throws BlockInitializationException
	 */
	public <T extends IProjectBlock, R extends T> R getOrCreateBlock(Class<T> clazz, Class<R> implementation, IProgressMonitor monitor)
			throws BlockNotFoundException, BlockInitializationException;
	
	/**
	 * Indicates whether the context has to be saved.
	 * @return
	 */
	public boolean isDirty();
	
	/**
	 * Saves the context on disk to use it later.
	 * @throws SaveException
	 * @throws CancelException
	 */
	public void save(boolean force, IProgressMonitor progressMonitor) throws SaveException, CancelException;
	
	/**
	 * Saves the context on disk to use it later with no progress monitor.
	 * @throws SaveException
	 */
	public void save(boolean force) throws SaveException ;
	
	/**
	 * Method that has to be invoked to know if the context can be closed. It is supposed to
	 * close the context when called, so the resources are released as soon as possible.
	 */
	public boolean canClose();
	
	/**
	 * The return type follows the argument, so the result needs no cast.
	 */
	public <T extends IDisposable> T addElementToDispose(T disposable);
	
	/**
	 * Counterpart of addElementToDispose, typed the same way.
	 */
	public <T extends IDisposable> T removeElementToDispose(T disposable);
	
}
