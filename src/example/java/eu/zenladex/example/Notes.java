package eu.zenladex.example;

import com.google.common.collect.ImmutableList;

import eu.zenladex.block.project.ExportUtils.ExportableModuleData;
import eu.zenladex.block.project.ExportUtils.ExportableModuleData.ExportablePath;
import eu.zenladex.block.project.IProjectBlock;
import eu.zenladex.block.project.ProjectBlockExportable;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Example exportable project block: it needs the {@link Catalog} and keeps a note in
 * {@code notes/note.bin}, which it exports with the rest of the {@code notes} folder.
 */
public class Notes extends ProjectBlockExportable {
	/** The only export key. */
	public static final String MODULE = "notes";

	private final Catalog catalog;
	private final NoteGroup note;

	/**
	 * C'tor: reads the note back when the project has one.
	 * 
	 * @param catalog
	 *            the catalog block.
	 * @param projectDirectory
	 *            the project folder.
	 */
	@Inject
	public Notes(Catalog catalog, @Named(IProjectBlock.PROJECT_LOCATION) File projectDirectory) {
		this.catalog = catalog;
		File file = new File(projectDirectory, "notes" + File.separator + "note.bin");
		if (file.exists()) {
			note = NoteGroup.load(file);
			register(file, note);
		} else {
			note = new NoteGroup();
			add(file, note);
		}
	}

	/**
	 * Returns the catalog this block depends on.
	 * 
	 * @return the catalog.
	 */
	public Catalog getCatalog() {
		return catalog;
	}

	/**
	 * Returns the note.
	 * 
	 * @return the note.
	 */
	public NoteGroup getNote() {
		return note;
	}

	@Override
	protected ExportableModuleData getModuleData(String type) {
		return new ExportableModuleData("Notes", true, new ExportablePath(MODULE),
				new ExportablePath(true, "attachments"));
	}

	@Override
	public int getBlockPriority() {
		return 500;
	}

	@Override
	public Iterable<String> getModuleKeys() {
		return ImmutableList.of(MODULE);
	}

	@Override
	public String getModuleName(String moduleKey) {
		return MODULE.equals(moduleKey) ? "Notes" : null;
	}

	@Override
	public boolean isExportableByDefault(String moduleKey) {
		return MODULE.equals(moduleKey);
	}
}
