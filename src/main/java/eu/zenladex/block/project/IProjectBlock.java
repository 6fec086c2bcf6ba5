package eu.zenladex.block.project;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import eu.zenladex.block.IBlock;
import eu.zenladex.block.internal.BlockFactoryRegistry;
import eu.zenladex.utils.IDisposable;
import eu.zenladex.utils.IDisposableChain;
import eu.zenladex.utils.exceptions.CancelException;
import eu.zenladex.utils.model.IDirtyableObject;
import eu.zenladex.utils.model.ModelObject;
import eu.zenladex.utils.serialize.ICommand;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * <p>
 * A block related to the open project.
 * </p>
 * <p>
 * The basic type of a project block is a connection to the the serializable elements.
 * to keep the same model in memory (by default) and the serializable. When an element
 * is "unregistered" (deleted), the operations that must be done to that element are
 * removed from the serialization queue of operations, but no operation is done until
 * saving the project.
 * </p>
 * 
 *
 */
public interface IProjectBlock extends IBlock, IDirtyableObject, IDisposable {
	
	/**
	 * Context key of the location of the project.
	 */
	public static final String PROJECT_LOCATION = "eu.zenladex.block.project.location";
	
	/**
	 * Context key of the monitor of the open process.
	 */
	public static final String PROGRESS_MONITOR = "eu.zenladex.block.project.progressMonitor";
	
	/**
	 * Indicates whether the context has to be saved.
	 * @return
	 */
	public boolean isDirty();
	
	/**
	 * Saves the context on disk.
	 * @param sourceLanguage the properties of the save operation
	 * @throws Exception
	 * @throws CancelException
	 */
	public void save(boolean force, ICommand sourceLanguage, IProgressMonitor progressMonitor) throws Exception, CancelException;
	
	/**
	 * Method that has to be invoked to know if the context can be closed. It is supposed to
	 * close the context when called, so the resources are released as soon as possible.
	 */
	public boolean canClose();
	
	/**
	 * It is called when the project is closed. All the external resources (such as
	 * color devices) must be close; it is like canClose. Nevertheless, it does not
	 * need to return like canClose neither it must check anything.
	 */
	public void dispose();
	
	/**
	 * This interface manages the temporal folders associated to the proyect
	 *
	 */
	public interface WithTempDirs extends IProjectBlock {
		
		/**
		 * Immutable group of temporary directories, with a display name and whether they are
		 * deleted by default.
		 */
		public static final class TempProjectDirsContainer {
			private final String name;
			private final boolean deleteByDefault;
			private final ImmutableList<File> dirs;
			
			/**
			 * Initializes the fields, keeping only the existing directories
			 * @param name
			 * @param deleteByDefault
			 * @param dirs
			 */
			public TempProjectDirsContainer(String name, boolean deleteByDefault, List<File> dirs) {
				// A null name or a null list fails at once with NullPointerException.
				this.name = Preconditions.checkNotNull(name);
				this.deleteByDefault = deleteByDefault;
				// The list is filtered once when built. Missing paths and plain files are dropped,
				// and an empty result is allowed. A directory created or deleted later is not
				// reflected. A null element throws at f.exists().
				this.dirs = Preconditions.checkNotNull(dirs).stream().
						filter(f -> f.exists() && f.isDirectory()).
						collect(Collectors.collectingAndThen(
								Collectors.toList(), 
								ImmutableList::copyOf));
			}
			
			public String getName() {
				return name;
			}
			
			public boolean isDeleteByDefault() {
				return deleteByDefault;
			}
			
			public ImmutableList<File> getDirs() {
				return dirs;
			}
			
		}
		
		/**
		 * Gets the temporal directories associated to this proyect
		 * @return the containers with the temporal folders
		 */
		public List<TempProjectDirsContainer> getTempProjectDirs();
		
		
	}
	
	/**
	 * This is an abstract implementation of the project block that serves to take
	 * common code to the implementations.
	 *
	 */
	abstract class Impl extends ModelObject implements IProjectBlock {
		
		/**
		 * Contains all disposables that will be disposed when {@link #dispose()}
		 * is called.
		 */
		protected final IDisposableChain chain = new IDisposableChain.Impl();
		
		/**
		 * Plain flag behind setDirty. ProjectBlock overrides isDirty and ignores this field.
		 */
		private boolean dirty = false;
		
		/**
		 * Injected registry to retrieve information about this block
		 * from its {@link #getClass()}.
		 */
		@Inject
		private BlockFactoryRegistry blockFactoryRegistry;
		
		/**
		 * Relies on the injected registry. Before field injection, for example from a constructor,
		 * the field is null and this throws.
		 */
		protected final String getBlockId() {
			return blockFactoryRegistry.getTypeId(this.getClass());
		}
		
		/**
		 * The name is resolved from the id that getBlockId derives from the runtime class.
		 */
		protected final String getBlockName() {
			return blockFactoryRegistry.getName(getBlockId());
		}
		
		@Override
		public boolean isDirty() {
			return dirty;
		}
		
		/**
		 * Marks the block as dirty or not.
		 * @param dirty
		 */
		protected void setDirty(boolean dirty){
			// The old value is captured before the assignment so the event carries both old and
			// new values.
			Boolean oldDirty = this.dirty;
			this.dirty = dirty;
			firePropertyChange("dirty", oldDirty, dirty);
		}
		

		/**
		 * Called before some blocks are added to the project context.
		 */
		public void beforeAddingNewBlocks() {
			// do nothing by default
		}
		
		/**
		 * Called after some blocks are added to the project context.
		 */
		public void afterAddingNewBlocks() {
			// do nothing by default
		}
		
		/**
		 * By default a block never blocks closing.
		 */
		@Override
		public boolean canClose() {
			return true;
		}
		
		@Override
		public void dispose() {
			// Disposes everything added to chain. Overrides must call this or chain entries are
			// never disposed.
			this.chain.dispose();
		}
		
		
		
		
	}
	
}
