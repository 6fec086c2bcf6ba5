/*
 * Runs the library standalone from start to end. It sets the application context, puts a block
 * factory registry for three example block types into it, then gets the project manager and
 * platform block registry from that context. It then creates a project, adds the Notes block,
 * edits and saves it, closes and reopens the project to read the note back, and exports the notes
 * module. Each step relies on the one before it, so the context and registry are in place before
 * Standalone is called.
 */
package eu.zenladex.example;

import eu.zenladex.block.internal.BlockFactoryRegistry;
import eu.zenladex.block.Standalone;
import eu.zenladex.block.platform.IPlatformBlockRegistry;
import eu.zenladex.block.project.IProject;
import eu.zenladex.block.project.IProjectManager;
import eu.zenladex.utils.ApplicationContextUtil;
import eu.zenladex.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Optional;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * The library used standalone: the host's part, then a project created, saved, opened again and
 * exported.
 */
public final class Example {
	/**
	 * Hidden C'tor.
	 */
	private Example() {
		// Nothing
	}

	/**
	 * Runs the example.
	 * 
	 * @param args
	 *            the project folder, optional (a new temporary folder by default).
	 * @throws Exception
	 *             on any failure.
	 */
	public static void main(String[] args) throws Exception {
		// The host's part: the application context, with a registry of the example's blocks.
		IEclipseContext context = EclipseContextFactory.create("example");
		// Other code finds the context here: ApplicationContextUtil.getContextObject looks objects
		// up in it, and ApplicationContextClassSingletonCreator stores its singletons in it.
		ApplicationContextUtil.setApplicationContext(context);
		BlockFactoryRegistry registry = new BlockFactoryRegistry(false);
		registry.register("example.greeter", "Greeter", Greeter.class, 1, Optional.empty());
		registry.register("example.catalog", "Catalog", Catalog.class, 1, Optional.empty());
		registry.register("example.notes", "Notes", Notes.class, 1, Optional.empty());
		context.set(BlockFactoryRegistry.class, registry);
		IProjectManager manager = Standalone.getProjectManager(context);
		IPlatformBlockRegistry platform = Standalone.createPlatformBlockRegistry(context);

		System.out.println("Registry:\n" + registry);
		System.out.println("Dependency graph:\n" + registry.toDot());
		System.out.println("Platform block: " + platform.getBlock(IGreeter.class).greet("standalone"));

		// With no argument, a fresh temporary folder is used, so each run starts from an empty
		// project.
		File folder = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("example").toFile();
		File projectFile = new File(folder, "example.prj");
		IProject project = manager.create(projectFile);
		System.out.println("Created project " + project.getName() + " in " + project.getProjectDirectory());

		// The Notes constructor is injected with a Catalog, so the block IDs printed next show
		// every block that creating Notes brought in.
		Notes notes = project.getOrCreateBlock(Notes.class, null);
		System.out.println("Blocks added: " + project.getBlockIDs());
		// setText marks the NoteGroup dirty; the next line shows whether the project reports that
		// change.
		notes.getNote().setText("Written before saving");
		System.out.println("Dirty after the change: " + project.isDirty());
		project.save(true);
		System.out.println("Saved; dirty: " + project.isDirty());

		manager.closeProject();
		System.out.println("Closed; open project: " + manager.getProject());
		project = manager.open(projectFile);
		// Reopening runs the Notes constructor again; this time notes/note.bin exists, so the note
		// is loaded from the file rather than created empty.
		notes = project.getBlock(Notes.class);
		System.out.println("Opened again; blocks: " + project.getBlockNames() + ", note: \""
				+ notes.getNote().getText() + "\"");

		// This text is never saved, so only the export can carry it; the output below reads it
		// back with NoteGroup.load.
		notes.getNote().setText("Pending change, exported only");
		File destination = new File(folder, "export");
		destination.mkdirs();
		notes.export(Notes.MODULE, destination, new NullProgressMonitor());
		System.out.println("Exported to " + destination + ": " + FileUtils.listFilesAndDirsRecursive(destination)
				+ ", note: \"" + NoteGroup.load(new File(destination, "notes/note.bin")).getText() + "\"");
		manager.closeProject();
	}
}
