/*
 * Exercises export of the Notes block's module: exporting into a folder where the note file's path
 * is already a directory must fail, then a real export must copy nested and top-level files of the
 * module folder, write the note with its unsaved text, leave out an attachments folder and leave
 * the project's own files as saved. Context, registry and project manager are set up by hand and
 * released in the finally block.
 */
package blocktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.google.common.io.Files;

import eu.zenladex.block.Standalone;
import eu.zenladex.block.internal.BlockFactoryRegistry;
import eu.zenladex.block.project.IProject;
import eu.zenladex.block.project.IProjectManager;
import eu.zenladex.example.Catalog;
import eu.zenladex.example.NoteGroup;
import eu.zenladex.example.Notes;
import eu.zenladex.utils.ApplicationContextUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportCopiesModuleFoldersAndPendingChanges() throws Exception {
		IEclipseContext context = EclipseContextFactory.create();
		ApplicationContextUtil.setApplicationContext(context);
		BlockFactoryRegistry registry = new BlockFactoryRegistry(false);
		registry.register("example.catalog", "Catalog", Catalog.class, 1, Optional.empty());
		registry.register("example.notes", "Notes", Notes.class, 1, Optional.empty());
		context.set(BlockFactoryRegistry.class, registry);
		IProjectManager manager = Standalone.getProjectManager(context);
		try {
			File dir = tmp.newFolder("project");
			IProject project = manager.create(new File(dir, "p.prj"));
			Notes notes = project.getOrCreateBlock(Notes.class, null);
			// newFolder creates blocked/notes/note.bin as a directory; going up twice yields
			// blocked, so writing the note file there must fail.
			File blocked = tmp.newFolder("blocked", "notes", "note.bin").getParentFile().getParentFile();
			assertThrows(IOException.class, () -> notes.export(Notes.MODULE, blocked, new NullProgressMonitor()));
			notes.getNote().setText("saved");
			project.save(true);
			File deep = new File(dir, "notes/a/b/deep.txt");
			deep.getParentFile().mkdirs();
			Files.asCharSink(deep, StandardCharsets.UTF_8).write("deep");
			Files.asCharSink(new File(dir, "notes/top.txt"), StandardCharsets.UTF_8).write("top");
			// Changed after the save, so only the exported copy should carry this text.
			notes.getNote().setText("pending");

			File out = tmp.newFolder("out");
			notes.export(Notes.MODULE, out, new NullProgressMonitor());
			assertEquals("deep", Files.asCharSource(new File(out, "notes/a/b/deep.txt"), StandardCharsets.UTF_8).read());
			assertEquals("top", Files.asCharSource(new File(out, "notes/top.txt"), StandardCharsets.UTF_8).read());
			assertEquals("pending", NoteGroup.load(new File(out, "notes/note.bin")).getText());
			assertFalse(new File(out, "attachments").exists());
			assertEquals("saved", NoteGroup.load(new File(dir, "notes/note.bin")).getText());
			// The export must not have written into the project folder.
			assertFalse(new File(dir, "out").exists());
		} finally {
			manager.closeProject();
			ApplicationContextUtil.setApplicationContext(null);
			context.dispose();
		}
	}
}
