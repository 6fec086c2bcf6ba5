package eu.zenladex.block.project;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * <p>
 * Interface designed to indicate that a block provides information to export
 * the result to an external location.
 * </p>
 *
 */
public interface IExportableBlock {
	
	/**
	 * Exportable status for a module
	 *
	 */
	public interface IExportableStatus {
		
		/**
		 * Indicates whether the block is exportable or not
		 * @return true if the block is currently exportable
		 */
		public boolean isExportable();
		
		/**
		 * Text explaining the status. It may be null, as in ALWAYS_EXPORTABLE.
		 */
		public String getCause();
		
		/**
		 * Keeps a fixed cause and leaves isExportable to subclasses, so exportability can be
		 * computed each time it is asked.
		 */
		public static abstract class ExportableStatus implements IExportableStatus {

			/**
			 * Shared status that is always exportable. Its cause is null.
			 */
			public static final ExportableStatus ALWAYS_EXPORTABLE = new ExportableStatus(null) {
				
				@Override
				public boolean isExportable() {
					return true;
				}
			};
			
			private final String cause;
			
			/**
			 * Initializes the cause field
			 * @param cause
			 */
			public ExportableStatus(String cause) {
				// The cause is stored as given, and null is accepted.
				this.cause = cause;
			}
			
			@Override
			public String getCause() {
				return cause;
			}
			
			/**
			 * Redeclared abstract so every subclass must decide; the cause alone does not fix the
			 * answer.
			 */
			@Override
			public abstract boolean isExportable();
			
		}
		
	}
	
	/**
	 * It is trivial: it answers the question, this block is currently exportable?
	 * The answer must be calculated at this moment since the project may change.
	 * @return the current exportable status of the block
	 */
	public IExportableStatus isBlockExportableCurrently();
	
	/**
	 * Indicates when this block has to be exported. The order is important in
	 * some cases. It is a number between 0 and 1000, the smaller the number
	 * the greater the priority. Blocks with priority value between 0 and 499
	 * are supposed to be exported always the same exporting everything, while
	 * blocks with priority between 500 and 999 must be exported always the same.
	 * The order between different blocks may change under different circumstances
	 * but all 500-999 must be exported after any 0-499 blocks. The invariant here
	 * is that two block with priority p1 and p2 in the same range (0-499,500-999)
	 * can be exported in any order, but if one is above 500 and the other below,
	 * the further below 500 block will always be exported first.
	 * @return a number between 0 and 1000
	 */
	public int getBlockPriority();
	
	/**
	 * Gets the list of module keys that can be exported. Depending on the content
	 * of the block, several exports can be done. 
	 * @return an iterable with all the keys that can be used to export the data.
	 * 		It cannot return <code>null</code>.
	 */
	public Iterable<String> getModuleKeys();
	
	/**
	 * Gets the name of the module that can be exported, according to its key.
	 * @param moduleKey the key to the module that is requested
	 * @return the name of the module to be shown to the user or <code>null</code>
	 * 		if the moduleKey is not valid (a key that has not been returned by
	 * 		{@link #getModuleKeys()}. It is supposed it does not return
	 * 		an empty string.
	 */
	public String getModuleName(String moduleKey);
	
	/**
	 * Indicates whether the block is exportable by default.
	 * @return if the module key is not valid it should return false.
	 */
	public boolean isExportableByDefault(String moduleKey);
		
	/**
	 * Indicates that the content has to be exported to the location defined.
	 * This operation must be synchronous. If the block is not able to export
	 * the content for any reason it must throw an {@link IOException}
	 * @param moduleKey if the module key is not valid it should throw an
	 * 		{@link IllegalArgumentException}
	 * @param destination
	 * @param progressMonitor
	 * @throws IOException
	 */
	public void export(String moduleKey, File destination, IProgressMonitor progressMonitor) throws IOException;

}
