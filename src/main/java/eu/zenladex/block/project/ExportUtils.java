package eu.zenladex.block.project;

import com.google.common.io.Files;

import eu.zenladex.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the export operations.
 *
 */
public class ExportUtils {
	
	/**
	 * Empty constructor
	 */
	private ExportUtils() {}
	
	/**
	 * Used to declare what the user can export in the module.
	 * This class reflects one entry on the list to export that will
	 * be shown to the user. 
	 *
	 */
	public static class ExportableModuleData {
		
		/**
		 * A path, relative to the module, that can be exported
		 *
		 */
		public static class ExportablePath {
			
			/**
			 * Segments relative to the module. They are joined with the platform separator.
			 */
			private final String[] path;
			private final boolean notRequired;
			
			/**
			 * Paths are required unless stated otherwise.
			 */
			public ExportablePath(String...path) {
				this(false,path);
			}
			
			public ExportablePath(boolean notRequired, String...path) {
				this.path = path;
				this.notRequired = notRequired;
			}
			
			/**
			 * Gets access to the path to the desired objects inside
			 * <code>module</code>
			 * @return an array with the path to reach the object
			 */
			public String[] getPath() {
				return path;
			}
			
			/**
			 * Indicates whether this exportable path can be ignored
			 * or not.
			 */
			public boolean isNotRequired() {
				return notRequired;
			}
			
		}
		
		/**
		 * Class to pass the path to an object and some properties it has
		 */
		public static class ExportedAbsolutePath {
			
			private final File path;
			private final boolean notRequired;
			
			/**
			 * Indicates that the file is required. The same
			 * as <code>ExportedAbsolutePath(false, path)</code>.
			 * @param path
			 */
			ExportedAbsolutePath(File path) {
				this(false, path);
			}
			
			/**
			 * Initializes the fields
			 * @param notRequired
			 * @param path
			 */
			ExportedAbsolutePath(boolean notRequired, File path) {
				this.path = path;
				this.notRequired = notRequired;
			}
			
			/**
			 * Gets access to the absolute path
			 * @return the path
			 */
			public File getPath() {
				return path;
			}
			
			/**
			 * Indicates whether this exportable path can be ignored
			 * or not.
			 */
			public boolean isNotRequired() {
				return notRequired;
			}
			
		}
		
		private final String name;
		private final boolean exportableByDefault;
		private final ExportablePath[] paths;
		
		/**
		 * Only initializes fields
		 * @param name the name of the module
		 * @param exportableByDefault
		 * @param paths the paths to the objects that can be exported
		 */
		public ExportableModuleData(String name, boolean exportableByDefault, ExportablePath...paths) {
			this.name = name;
			this.exportableByDefault = exportableByDefault;
			this.paths = paths;
		}
		
		/**
		 * Gets access to the name of the module, to be shown
		 * @return the name of the module
		 */
		public String getName() {
			return name;
		}
		
		/**
		 * Indicates whether the exportable data has to be
		 * selected by default or not.
		 * @return <code>true</code> if it is exported by default
		 */
		public boolean isExportableByDefault() {
			return exportableByDefault;
		}
		
		/**
		 * Gets the list with the objects that can be exported.
		 * @param base the path to the module, where all the paths
		 * 		of this <code>ExportableModuleData</code> will start
		 * 		from.
		 * @return an array with the paths, ready to be used
		 */
		public ExportedAbsolutePath[] getAbsolutePaths(File base) {
			// The result has one entry per declared path, in the same order.
			ExportedAbsolutePath[] files = new ExportedAbsolutePath[this.paths.length];
			int index = 0;
			for (ExportablePath exportablePath : paths) {
				// Each segment is prefixed with the separator. For example, {"data", "a.bin"}
				// gives "/data/a.bin" on Unix, and new File(base, it) places it under base.
				String path = "";
				for (String segment : exportablePath.getPath()) {
					path += File.separator + segment;
				}
				files[index++] = new ExportedAbsolutePath(exportablePath.isNotRequired(),new File(base, path));
			}
			return files;
		}
		
	}
	
	/**
	 * Recursively copy files and folders
	 * @param dirs the files and directories to export
	 * @param originBaseDir the base folder that contains all the objects in <code>dirs</code>
	 * @param destinationBasedir the folder that takes the place of <code>originBaseDir</code>
	 * 		in the copies
	 * @throws IOException if any of the copies fail.
	 */
	public static void recursiveFilesCopy(Iterable<File> dirs, File originBaseDir, File destinationBasedir) throws IOException {
		File destination;
		for (File origin : dirs) {
			// Mapped by replacing the origin base path inside the absolute path, so the layout
			// relative to originBaseDir is kept.
			destination = getEquivalentExported(origin, originBaseDir, destinationBasedir);
			if (origin.isDirectory()) {
				// mkdir creates only the last level and its result is ignored, so the
				// destination's parent must already exist.
				destination.mkdir();
				// Listed entries are mapped against the same two base dirs as the top-level ones.
				recursiveFilesCopy(FileUtils.listFilesAndDirsRecursive(origin), originBaseDir, destinationBasedir);
			} else {
				// Guava's Files.copy overwrites an existing destination file.
				Files.copy(origin, destination);
			}
		}
	}
	
	/**
	 * Only the first occurrence of the base path is replaced, which is the prefix of an origin
	 * inside the base. For example, /p/m/x with base /p/m and destination /out gives /out/x. An
	 * origin outside the base comes out unchanged.
	 */
	public static File getEquivalentExported(File origin, File originBaseDir, File destinationBasedir) {
		return new File(origin.getAbsolutePath().replaceFirst(Pattern.quote(originBaseDir.getAbsolutePath()),
				Matcher.quoteReplacement(destinationBasedir.getAbsolutePath())));
	}
	
}
