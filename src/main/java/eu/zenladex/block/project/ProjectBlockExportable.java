/*
 * Copies a block's module directories from the current project directory into an export
 * destination, then writes the block's pending changes there. export asks the subclass for the
 * ExportableModuleData of the requested type and resolves its paths against both base directories.
 * It copies each existing origin directory into the destination entry at the same index. It
 * finishes with saveOnExport, which acts only when the block is dirty: it deletes the exported
 * counterparts of the inherited toRemove entries, then serializes each toWrite entry from the
 * inherited all map into its exported counterpart.
 */
package eu.zenladex.block.project;

import eu.zenladex.block.project.ExportUtils.ExportableModuleData;
import eu.zenladex.block.project.ExportUtils.ExportableModuleData.ExportedAbsolutePath;
import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.FileUtils;
import eu.zenladex.utils.serialize.ICmdCreator;
import eu.zenladex.utils.serialize.ICommand;
import eu.zenladex.utils.serialize.ISerializableGroup;
import eu.zenladex.utils.serialize.ISerializer;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A special extension of {@link ProjectBlock} made for having all the
 * functionalities needed by a user defined block (not only the default ones).
 * <p>
 * All user-defined blocks are exportable, that is, they can tell the nature of
 * the components to export, and these are properly exported when group export
 * functionality is employed.
 * 
 */
public abstract class ProjectBlockExportable extends ProjectBlock implements IExportableBlock {

	/**
	 * Supplies the module layout for the given export type; export resolves it against both base
	 * directories, so the two path arrays line up by index.
	 */
	protected abstract ExportableModuleData getModuleData(String type);

	@Override
	public void export(final String type, final File destinationBaseDir, final IProgressMonitor monitor)
			throws IOException {
		final File originBaseDir = IProjectManager.getInstance().getProject().getProjectDirectory();
		final ExportableModuleData moduleData = getModuleData(type);

		final ExportedAbsolutePath[] originDirList = moduleData.getAbsolutePaths(originBaseDir);
		final ExportedAbsolutePath[] destinationDirList = moduleData.getAbsolutePaths(destinationBaseDir);

		// Origin and destination entries are paired by index, so both resolutions must yield the
		// same count; a mismatch is only reported and the loop still runs over the origin array.
		if (originDirList.length != destinationDirList.length) {
			ErrorReport.report("Origin and destination directories are not matching");
		}

		for (int i = 0; i < originDirList.length; i++) {
			final File originDir = originDirList[i].getPath();
			final boolean isOriginDirNotRequired = originDirList[i].isNotRequired();

			final File destinationDir = destinationDirList[i].getPath();

			// A missing origin directory is an error only when its path is not flagged as not
			// required; optional paths are skipped without a report.
			if (!originDir.exists()) {
				if (!isOriginDirNotRequired) {
					ErrorReport.report("Directory '" + originDir.getName()
							+ "' not exists even though is required by the " + "module");
				}
			} else if (!originDir.isDirectory()) {
				ErrorReport.report("Directory '" + originDir.getName() + "' is not a directory");
			} else {
				destinationDir.mkdir();
				ExportUtils.recursiveFilesCopy(FileUtils.listFilesAndDirsRecursive(originDir), originDir, destinationDir);
			}
		}

		// additionally save on export
		saveOnExport(monitor, originBaseDir, destinationBaseDir);
	}

	private void saveOnExport(final IProgressMonitor monitor, final File originBaseDir, final File destinationBaseDir)
			throws IOException {
		// A clean block has nothing pending, so the export ends with just the copied directories.
		if (!isDirty())
			return;
		final StringBuilder errorBuilder = new StringBuilder();

		{
			final Iterator<String> iter = toRemove.iterator();
			while (iter.hasNext()) {
				final File origFile = FileUtils.getSafeFile(new File(iter.next()));
				final File file = ExportUtils.getEquivalentExported(origFile, originBaseDir, destinationBaseDir);
				FileUtils.deleteFile(file);
			}
		}

		{
			final Iterator<String> iter = toWrite.iterator();
			while (iter.hasNext()) {
				final String path = iter.next();
				final ISerializableGroup group = all.get(path);
				// A queued path with no group is reported and skipped, and it does not count
				// toward the thrown IOException.
				if (group == null) {
					ErrorReport.report("The element queued to write (" + path + ") has not been found");
					continue;
				}
				final ICommand cmd = ISerializer.singleton.serialize(group);
				final File origFile = FileUtils.getSafeFile(new File(path));
				final File file = ExportUtils.getEquivalentExported(origFile, originBaseDir, destinationBaseDir);
				file.getParentFile().mkdirs();
				// Write failures are collected rather than thrown so that every queued group is
				// attempted; they all surface together in one IOException at the end.
				if (!ICmdCreator.singleton.saveOnFile(cmd, file, "flatbinary", true)) {
					errorBuilder.append("\nCannot save " + path);
				}
			}
		}

		final String error = errorBuilder.toString();
		if (!error.isEmpty()) {
			throw new IOException("Unable to save " + getBlockName() + ": " + error);
		}
	}

	@Override
	public IExportableStatus isBlockExportableCurrently() {
		return IExportableBlock.IExportableStatus.ExportableStatus.ALWAYS_EXPORTABLE;
	}
}
