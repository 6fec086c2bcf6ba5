package eu.zenladex.utils;

import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.util.List;

/**
 * File helpers.
 */
public final class FileUtils {
	/**
	 * Hidden C'tor.
	 */
	private FileUtils() {
		// Nothing
	}

	/**
	 * Returns the file's name without its extension.
	 * 
	 * @param file
	 *            the file.
	 * @return the name without extension.
	 */
	public static String getNameWithoutExtension(File file) {
		return Files.getNameWithoutExtension(file.getName());
	}

	/**
	 * Lists every file and folder under a folder, parents before children, the folder itself left
	 * out.
	 * 
	 * @param dir
	 *            the folder.
	 * @return the files and folders.
	 */
	public static List<File> listFilesAndDirsRecursive(File dir) {
		List<File> result = Lists.newArrayList();
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				result.add(child);
				if (child.isDirectory()) {
					result.addAll(listFilesAndDirsRecursive(child));
				}
			}
		}
		return result;
	}

	/**
	 * Returns the file with its path made absolute and normalised.
	 * 
	 * @param file
	 *            the file.
	 * @return the absolute, normalised file.
	 */
	public static File getSafeFile(File file) {
		return file.toPath().toAbsolutePath().normalize().toFile();
	}

	/**
	 * Deletes a file, or a folder with its content.
	 * 
	 * @param file
	 *            the file or folder.
	 * @return {@code true} iff it no longer exists.
	 */
	public static boolean deleteFile(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		return file.delete() || !file.exists();
	}

	/**
	 * Deletes a folder with its content.
	 * 
	 * @param dir
	 *            the folder.
	 * @return {@code true} iff it no longer exists.
	 */
	public static boolean deleteDirectory(File dir) {
		return deleteFile(dir);
	}
}
