package eu.zenladex.block;

import eu.zenladex.utils.serialize.ICommand;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Interface for block converting models.
 */
public interface IBlockConverter {
	/**
	 * Convert a model from an old version of the block.
	 * 
	 * @param oldVersion
	 *            the version of the old model
	 * @param model
	 *            the deserialized model
	 * @param location
	 *            the location of the old model
	 * @param monitor
	 *            the progress monitor
	 * @return {@code true} iff the new model must be stored.
	 */
	public boolean convert(int oldVersion, ICommand model, File location,
			IProgressMonitor monitor);
}
