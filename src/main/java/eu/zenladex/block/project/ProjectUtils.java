package eu.zenladex.block.project;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import eu.zenladex.block.BlockNotFoundException;
import eu.zenladex.utils.ApplicationContextUtil;
import eu.zenladex.utils.ErrorReport;

import java.io.File;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * A utility class containing helper methods to ease access to the project
 * structures and so on.
 * 
 */
public class ProjectUtils {

	/**
	 * Static helpers only; never instantiated.
	 */
	private ProjectUtils() {
	}

	/**
	 * Get the project currently loaded in the application context
	 * 
	 * @return the active project
	 * @throws BlockNotFoundException
	 *             if no application context is in activity or no project is
	 *             active
	 */
	public static IProject getProject() throws BlockNotFoundException {
		// Both a missing context and a missing project surface as BlockNotFoundException. Only the
		// missing context is also reported with a stack trace.
		IEclipseContext ctx = ApplicationContextUtil.getApplicationContext();
		if (ctx == null) {
			ErrorReport.reportWithStack("No active appliation context");
			throw new BlockNotFoundException("No application context");
		}
		IProject project = ctx.get(IProject.class);
		if (project == null) {
			throw new BlockNotFoundException("No active project");
		}
		return project;
	}

	/**
	 * Each call looks up the active project again, so results follow project switches.
	 */
	public static <T extends IProjectBlock> T getBlock(final String blockID) throws BlockNotFoundException {
		return getProject().getBlock(blockID);
	}

	public static <T extends IProjectBlock> T getBlock(final Class<T> type) throws BlockNotFoundException {
		return getProject().getBlock(type);
	}

	public static <T extends IProjectBlock, R extends T> R getBlock(final Class<T> type, Class<R> realType)
			throws BlockNotFoundException {
		return getProject().getBlock(type, realType);
	}

	/**
	 * Get if the given file is a valid project. The accepted extensions are
	 * read from the "extension" property of the current product. A passed file
	 * is deemed as a project file if and only if the file is not null, exists,
	 * is a regular file and either no extension is configured or it has one of
	 * the configured extensions
	 * 
	 * @param projectFile
	 *            the file that should have the requirements for being a project
	 *            file
	 * @return true if and only if the file is not null, it exists in the file
	 *         system, and it has the appropriate extension
	 */
	public static boolean isProjectFile(File projectFile) {
		String[] extensions = null;
		IProduct product = Platform.getProduct();
		if (product != null) {
			String extensionString = product.getProperty("extension");
			extensions = extensionString != null ? extensionString.split(",") : null;
		}

		// The "extension" property is split on commas, and each entry must include the leading
		// dot. For example, ".prj,.bak" accepts "model.prj", because the file's extension "prj" is
		// compared as ".prj". A missing product, a missing property, or an empty first entry
		// disables the extension check.
		if (projectFile == null || !projectFile.exists() || !projectFile.isFile() || (extensions != null
				&& !Strings.isNullOrEmpty(extensions[0])
				&& !ImmutableList.copyOf(extensions).contains("." + Files.getFileExtension(projectFile.getAbsolutePath())))) {
			return false;
		}
		return true;
	}
}
