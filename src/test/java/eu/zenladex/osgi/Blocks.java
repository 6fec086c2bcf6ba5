package eu.zenladex.osgi;

import eu.zenladex.block.IBlock;
import eu.zenladex.block.IBlockConverter;
import eu.zenladex.utils.model.ModelObject;
import eu.zenladex.utils.serialize.ICommand;

import java.io.File;

import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Blocks that {@link EquinoxBundleTest} contributes through a bundle of its own; they are loaded
 * there, not from the test's class path.
 */
public final class Blocks {
	/**
	 * Hidden C'tor.
	 */
	private Blocks() {
		// Nothing
	}

	/** A block without dependency. */
	public static class Base extends ModelObject implements IBlock {
		// Nothing
	}

	/** A block that depends on {@link Base}. */
	public static class Dependent extends ModelObject implements IBlock {
		/**
		 * C'tor.
		 * 
		 * @param base
		 *            the block it depends on.
		 */
		@Inject
		public Dependent(Base base) {
			// Nothing
		}
	}

	/** A block declared with a malformed version. */
	public static class Malformed extends ModelObject implements IBlock {
		// Nothing
	}

	/** The version converter of {@link Dependent}. */
	public static class Converter implements IBlockConverter {
		@Override
		public boolean convert(int oldVersion, ICommand model, File location, IProgressMonitor monitor) {
			return false;
		}
	}
}
