/*
 * Drives the project manager over a registry of fixture blocks: creating, opening and closing
 * projects, creating blocks with their dependencies, dirty tracking and saving, version conversion
 * on open, cleanup after a failed open and the order of disposal. Fixtures report through static
 * state: DISPOSED records dispose calls, Top's flags make it refuse to close or fail to construct,
 * and Converter keeps its last arguments and returns a preset answer. These statics outlive a
 * test, so setUp resets them before each one.
 */
package blocktest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import eu.zenladex.block.BlockNotFoundException;
import eu.zenladex.block.IBlockConverter;
import eu.zenladex.block.OpenException;
import eu.zenladex.block.Standalone;
import eu.zenladex.block.internal.BlockFactoryRegistry;
import eu.zenladex.block.project.IProject;
import eu.zenladex.block.project.IProjectManager;
import eu.zenladex.block.project.ProjectBlock;
import eu.zenladex.block.project.ProjectUtils;
import eu.zenladex.block.project.SaveException;
import eu.zenladex.example.NoteGroup;
import eu.zenladex.utils.ApplicationContextUtil;
import eu.zenladex.utils.exceptions.CancelException;
import eu.zenladex.utils.exceptions.LicenseException;
import eu.zenladex.utils.serialize.ICmdCreator;
import eu.zenladex.utils.serialize.ICommand;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectTest {
	/**
	 * Appended to by the dispose methods, so tests can check which blocks were disposed and in
	 * what order.
	 */
	static final List<String> DISPOSED = Lists.newArrayList();

	public static class Base extends ProjectBlock {
		@Override
		public void dispose() {
			DISPOSED.add("base");
			super.dispose();
		}
	}

	/**
	 * Never registered; used only to ask for Base's block with a subclass that block is not.
	 */
	public static class SubBase extends Base {}

	/** Needs Base; keeps the command it was opened with. */
	public static class Top extends ProjectBlock {
		/**
		 * Read by canClose; tearDown sets it back so the project can close even when a test stops
		 * halfway.
		 */
		static boolean closable = true;
		static boolean broken;
		final Base base;
		final ICommand saved;

		/**
		 * On open the optional command is expected to be the one saved for this block, whose value
		 * is its id t.top.
		 */
		@Inject
		public Top(Base base, @org.eclipse.e4.core.di.annotations.Optional ICommand saved) {
			if (broken)
				throw new IllegalStateException("broken");
			this.base = base;
			this.saved = saved;
		}

		@Override
		public boolean canClose() {
			return closable;
		}

		@Override
		public void dispose() {
			DISPOSED.add("top");
			super.dispose();
		}
	}

	/** Holds the groups a test hands it. */
	public static class Docs extends ProjectBlock {
		/**
		 * Expose the block's protected add and removed calls so tests can add and remove groups.
		 */
		public void put(File file, NoteGroup group) {
			add(file, group);
		}

		public void drop(NoteGroup group) {
			removed(group);
		}
	}

	/**
	 * Every save throws, to check that one failing block stops neither the other writes nor the
	 * rewrite of the project file.
	 */
	public static class Unsaved extends ProjectBlock {
		@Override
		public void save(boolean force, ICommand cmd, IProgressMonitor monitor) throws Exception {
			throw new IOException("disk full");
		}
	}

	public static class Licensed extends ProjectBlock {
		public Licensed() throws LicenseException {
			throw new LicenseException("no licence");
		}
	}

	public static class Failing extends ProjectBlock {
		public Failing() {
			throw new IllegalStateException("broken");
		}
	}

	public static class Converter implements IBlockConverter {
		static boolean answer;
		static int oldVersion;
		static ICommand model;
		static File location;

		/**
		 * Records its arguments in static fields for the test to inspect, and returns the preset
		 * answer.
		 */
		@Override
		public boolean convert(int version, ICommand cmd, File dir, IProgressMonitor monitor) {
			oldVersion = version;
			model = cmd;
			location = dir;
			return answer;
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private IEclipseContext context;
	private IProjectManager manager;
	private File dir;
	private File projectFile;

	/**
	 * Only Top's version varies, so a project saved with one registry can be opened with one
	 * claiming an older or newer Top; Top is also the only block given a converter.
	 */
	private static BlockFactoryRegistry registry(int topVersion) {
		BlockFactoryRegistry registry = new BlockFactoryRegistry(false);
		registry.register("t.base", "Base", Base.class, 0, Optional.empty());
		registry.register("t.top", "Top", Top.class, topVersion, Optional.of(Converter.class));
		registry.register("t.docs", "Docs", Docs.class, 0, Optional.empty());
		registry.register("t.unsaved", "Unsaved", Unsaved.class, 0, Optional.empty());
		registry.register("t.licensed", "Licensed", Licensed.class, 0, Optional.empty());
		registry.register("t.failing", "Failing", Failing.class, 0, Optional.empty());
		return registry;
	}

	@Before
	public void setUp() {
		// Each test gets a fresh context, installed as the application context, with Top at
		// version 1. The project folder is only named here; creating the project makes it.
		context = EclipseContextFactory.create();
		ApplicationContextUtil.setApplicationContext(context);
		context.set(BlockFactoryRegistry.class, registry(1));
		manager = Standalone.getProjectManager(context);
		dir = new File(tmp.getRoot(), "p");
		projectFile = new File(dir, "proj.prj");
		DISPOSED.clear();
		Top.closable = true;
		Top.broken = false;
		Converter.answer = true;
	}

	@After
	public void tearDown() throws Exception {
		// Reset first, since closeProject throws CancelException while Top refuses to close.
		Top.closable = true;
		manager.closeProject();
		ApplicationContextUtil.setApplicationContext(null);
		context.dispose();
	}

	@Test
	public void createAndRefusals() throws Exception {
		IProject project = manager.create(projectFile);
		assertTrue(dir.isDirectory());
		assertSame(project, ProjectUtils.getProject());
		assertThrows(IllegalStateException.class, () -> manager.create(new File(tmp.getRoot(), "q/other.prj")));
		project.save(true);
		manager.closeProject();
		assertThrows(BlockNotFoundException.class, ProjectUtils::getProject);
		// After closing, creating over the existing file is refused, as is opening a missing file
		// or a directory.
		assertThrows(IllegalStateException.class, () -> manager.create(projectFile));
		assertThrows(IllegalStateException.class, () -> manager.open(new File(dir, "none.prj")));
		assertThrows(IllegalStateException.class, () -> manager.open(dir));
	}

	@Test
	public void blocksComeWithTheirDependencies() throws Exception {
		IProject project = manager.create(projectFile);
		// Creating Top also creates the Base its constructor needs, and the project returns that
		// same Base instance.
		Top top = project.getOrCreateBlock(Top.class, null);
		assertEquals(ImmutableSet.of("t.base", "t.top"), project.getBlockIDs());
		assertEquals(ImmutableSet.of("Base", "Top"), project.getBlockNames());
		assertSame(project.getBlock(Base.class), top.base);
		assertSame(top, project.getBlock("t.top"));
		assertSame(top, project.getBlock(Top.class, Top.class));
		assertSame(top, context.get(Top.class));
		assertTrue(project.hasBlock(Base.class));
		assertFalse(project.hasBlock(Docs.class));
		assertThrows(BlockNotFoundException.class, () -> project.getBlock(Base.class, SubBase.class));

		// A licence failure and a constructor failure both surface as BlockNotFoundException, told
		// apart by the message prefix, and neither leaves a block id or context entry behind.
		String licence = assertThrows(BlockNotFoundException.class,
				() -> project.getOrCreateBlock("t.licensed", null)).getMessage();
		assertTrue(licence, licence.startsWith("License Error"));
		String failure = assertThrows(BlockNotFoundException.class,
				() -> project.getOrCreateBlock(Failing.class, null)).getMessage();
		assertTrue(failure, failure.startsWith("Internal Error"));
		assertEquals(ImmutableSet.of("t.base", "t.top"), project.getBlockIDs());
		assertNull(context.get("t.failing"));
	}

	@Test
	public void dirtyStateAndSave() throws Exception {
		IProject project = manager.create(projectFile);
		Docs docs = project.getOrCreateBlock(Docs.class, null);
		project.save(true);
		assertFalse(project.isDirty());

		File a = new File(dir, "docs/a.bin");
		NoteGroup note = new NoteGroup();
		docs.put(a, note);
		assertTrue(docs.isDirty());
		assertTrue(project.isDirty());
		// A non-forced save is expected to write the new group's file while the project stays
		// dirty; only the forced save clears it.
		project.save(false);
		assertTrue(a.isFile());
		assertTrue(project.isDirty());
		project.save(true);
		assertFalse(docs.isDirty());
		assertFalse(project.isDirty());
		note.setText("changed");
		assertTrue(project.isDirty());
		project.save(true);
		assertEquals("changed", NoteGroup.load(a).getText());

		// Removing the group marks the project dirty, and the next save deletes its file.
		docs.drop(note);
		assertTrue(project.isDirty());
		project.save(true);
		assertFalse(a.exists());

		project.getOrCreateBlock(Unsaved.class, null);
		File b = new File(dir, "docs/b.bin");
		docs.put(b, new NoteGroup());
		// The project file is deleted to show the save still rewrites it after Unsaved fails; the
		// exception carries the name Unsaved.
		projectFile.delete();
		assertEquals("Unsaved", assertThrows(SaveException.class, () -> project.save(true)).getMessage());
		assertTrue(b.isFile());
		assertTrue(projectFile.isFile());
	}

	@Test
	public void openRecreatesBlocksAndConvertsVersions() throws Exception {
		IProject project = manager.create(projectFile);
		project.getOrCreateBlock(Top.class, null);
		Docs docs = project.getOrCreateBlock(Docs.class, null);
		NoteGroup note = new NoteGroup();
		note.setText("kept");
		File a = new File(dir, "docs/a.bin");
		docs.put(a, note);
		project.save(true);
		manager.closeProject();

		project = manager.open(projectFile);
		Top top = project.getBlock(Top.class);
		// After reopening, Top receives the command saved for it and the same Base the project
		// holds.
		assertEquals("t.top", top.saved.getValue());
		assertSame(project.getBlock(Base.class), top.base);
		assertEquals(ImmutableSet.of("t.base", "t.top", "t.docs"), project.getBlockIDs());
		assertEquals("kept", NoteGroup.load(a).getText());
		manager.closeProject();

		// The stored version 1 is newer than the registered version 0, so open must fail and leave
		// the file byte for byte as it was.
		byte[] saved = Files.readAllBytes(projectFile.toPath());
		context.set(BlockFactoryRegistry.class, registry(0));
		assertThrows(OpenException.class, () -> manager.open(projectFile));
		assertArrayEquals(saved, Files.readAllBytes(projectFile.toPath()));

		context.set(BlockFactoryRegistry.class, registry(2));
		// Top is now at version 2, so opening calls the converter; its refusal fails the open and
		// leaves no project open.
		Converter.answer = false;
		assertThrows(OpenException.class, () -> manager.open(projectFile));
		assertNull(manager.getProject());

		Converter.answer = true;
		// Made before a successful open, which is expected to remove it.
		File settings = new File(dir, ".settings");
		settings.mkdir();
		assertNotNull(manager.open(projectFile));
		// The converter gets the stored version, Top's saved command and the project folder.
		assertEquals(1, Converter.oldVersion);
		assertEquals("t.top", Converter.model.getValue());
		assertEquals(dir, Converter.location);
		assertFalse(settings.exists());
		// Reads the rewritten project file directly: Top's sub-command must now record version 2.
		ICommand topCommand = ICmdCreator.singleton.parseFile(projectFile, "flatbinary", false).getAllSubCmd()
				.stream().filter(c -> "t.top".equals(c.getValue())).findFirst().get();
		assertEquals(2, topCommand.getPropertyByName("version").getValue());
	}

	@Test
	public void failedOpenDisposesTheBlocksItCreated() throws Exception {
		manager.create(projectFile).getOrCreateBlock(Top.class, null);
		manager.getProject().save(true);
		manager.closeProject();
		DISPOSED.clear();
		// Top's constructor now throws during open; Base is created first, so only it is disposed,
		// and neither it nor the project stays in the context.
		Top.broken = true;
		assertThrows(BlockNotFoundException.class, () -> manager.open(projectFile));
		assertEquals(ImmutableList.of("base"), DISPOSED);
		assertNull(context.get("t.base"));
		assertNull(context.get(IProject.class));
	}

	/** A conversion that cannot be recorded in the project file fails the open. */
	@Test
	public void openRefusesAnUnrecordedConversion() throws Exception {
		manager.create(projectFile).getOrCreateBlock(Top.class, null);
		manager.getProject().save(true);
		manager.closeProject();
		// With Top at version 2 the open must rewrite the file, which the immutable flag set next
		// prevents; the test is skipped unless chattr sets that flag.
		context.set(BlockFactoryRegistry.class, registry(2));
		// Read-only even for root, who may write a file without write permission.
		assumeTrue(new ProcessBuilder("chattr", "+i", projectFile.getPath()).start().waitFor() == 0);
		try {
			assertThrows(OpenException.class, () -> manager.open(projectFile));
			assertNull(manager.getProject());
		} finally {
			// Clears the immutable flag so the temporary folder can be deleted.
			new ProcessBuilder("chattr", "-i", projectFile.getPath()).start().waitFor();
		}
	}

	@Test
	public void closeDisposesNewestFirst() throws Exception {
		IProject project = manager.create(projectFile);
		project.getOrCreateBlock(Top.class, null);
		// A block refusing to close cancels the whole close: the project stays open and nothing is
		// disposed.
		Top.closable = false;
		assertThrows(CancelException.class, manager::closeProject);
		assertSame(project, manager.getProject());
		assertTrue(DISPOSED.isEmpty());

		Top.closable = true;
		manager.closeProject();
		// Blocks are disposed newest first: Top was created after the Base it needs.
		assertEquals(ImmutableList.of("top", "base"), DISPOSED);
		assertNull(context.get(IProject.class));
		assertNull(context.get("t.top"));
		assertNotNull(manager.create(new File(tmp.getRoot(), "r/next.prj")));
	}
}
