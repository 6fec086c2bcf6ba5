/*
 * Opens or creates a project whose descriptor file lists saved blocks, then builds project blocks
 * through a factory registry and registers each one in a shared Eclipse context. While opening, it
 * checks each saved block's version, can convert older blocks after asking the user, and rewrites
 * the descriptor after each conversion. Later, blocks can be added on demand together with their
 * registry dependencies. Saving writes every block into a fresh descriptor, and a disposable chain
 * releases blocks in reverse creation order. A "dirty" property combines the descriptor's own flag
 * with the dirty state of each block.
 */
package eu.zenladex.block.project.internal;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import eu.zenladex.block.BlockInitializationException;
import eu.zenladex.block.BlockNotFoundException;
import eu.zenladex.block.IBlock;
import eu.zenladex.block.IBlockConverter;
import eu.zenladex.block.OpenException;
import eu.zenladex.block.internal.BlockFactoryRegistry;
import eu.zenladex.block.project.IProject;
import eu.zenladex.block.project.IProjectBlock;
import eu.zenladex.block.project.IProjectBlock.Impl;
import eu.zenladex.block.project.SaveException;
import eu.zenladex.utils.BooleanReference;
import eu.zenladex.utils.Debug;
import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.FileUtils;
import eu.zenladex.utils.IDisposable;
import eu.zenladex.utils.IDisposableChain;
import eu.zenladex.utils.JavaUtils;
import eu.zenladex.utils.exceptions.CancelException;
import eu.zenladex.utils.exceptions.LicenseException;
import eu.zenladex.utils.model.IListenerManager;
import eu.zenladex.utils.model.ModelObject;
import eu.zenladex.utils.model.PropertyListeners;
import eu.zenladex.utils.serialize.ICmdCreator;
import eu.zenladex.utils.serialize.ICommand;
import eu.zenladex.utils.serialize.IProperty;

import java.io.File;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.jface.dialogs.MessageDialog;

public class Project extends ModelObject implements IProject {
	/**
	 * Both parseFile and saveOnFile use this mode, so the descriptor is read in the same format it
	 * is written in.
	 */
	private static final String SERIALIZATION_MODE = "flatbinary";
	private static final String PROJECT_COMMAND_NAME = "project";
	private static final String BLOCK_COMMAND_NAME = "block";
	private static final String BLOCK_VERSION_PROPERTY = "version";
	/**
	 * Shared context. The project is stored under IProject.class, and each block under its id and
	 * its type names.
	 */
	private final IEclipseContext context;
	private final BlockFactoryRegistry blockFactoryRegistry;
	private final IDisposableChain chain = new IDisposableChain.Impl();
	private final String name;
	private final File projectFile;
	private final File projectDirectory;
	private final UISynchronize uiSync;
	/**
	 * Cached result of the last updateDirty call. It is published as the "dirty" property.
	 */
	private boolean dirty = false;
	/**
	 * Set when blocks are added after opening, because the saved descriptor no longer lists them.
	 * Only a real save that writes the descriptor successfully clears it.
	 */
	private boolean projectDescriptorDirty = false;
	/**
	 * List of all project blocks associated with this project. The key of the
	 * map is the block ID.
	 */
	private final Map<String, IProjectBlock> blocks = Maps.newHashMap();

	/**
	 * Block ids in creation order. Disposal walks it backwards, so the most recently created block
	 * is disposed first.
	 */
	private final Deque<String> disposeList = Lists.newLinkedList();
	/**
	 * Watches the "dirty" property of each subscribed block and recomputes the project's dirty
	 * state on every change.
	 */
	private final IListenerManager propertyChangeListener;

	@Inject
	public Project(final IEclipseContext context, BlockFactoryRegistry blockFactoryRegistry,
			@Named(IProject.PROJECT_LOCATION) File projectFile,
			@Optional @Named(IProject.PROGRESS_MONITOR) IProgressMonitor progressMonitor,
			@Optional UISynchronize uiSync) throws CancelException, OpenException, BlockNotFoundException, BlockInitializationException {
		// Created before any block exists, so innerCreate can subscribe each block as soon as it
		// is built.
		propertyChangeListener = PropertyListeners.subscribeSome(evt -> updateDirty(), chain, "dirty");

		if (progressMonitor == null) {
			progressMonitor = new NullProgressMonitor();
		}
		// Cancellation is checked before any field or context entry is set.
		if (progressMonitor.isCanceled())
			throw new CancelException();

		this.context = Preconditions.checkNotNull(context);
		this.blockFactoryRegistry = Preconditions.checkNotNull(blockFactoryRegistry);
		this.uiSync = uiSync;
		this.projectFile = projectFile;
		// Blocks receive this directory as their PROJECT_LOCATION, and conversions run against it.
		this.projectDirectory = projectFile.getParentFile();
		this.name = FileUtils.getNameWithoutExtension(projectFile);

		// Walks disposeList in reverse. It removes each block's context entries before disposing
		// the block, so lookups stop finding a block that is being torn down.
		chain.addElementToDispose(() -> {
			Iterator<String> iBlockId = disposeList.descendingIterator();
			while (iBlockId.hasNext()) {
				String blockId = iBlockId.next();
				context.remove(blockId);
				for (Class<? extends IBlock> blockType : blockFactoryRegistry.getTypes(blockId)) {
					context.remove(blockType);
				}
				if (Debug.isEnabled())
					Debug.log("Disposing project block '" + blockId + "'");
				// Every id in disposeList was put into blocks in the same step, so this lookup
				// finds the block.
				IProjectBlock block = blocks.get(blockId);
				block.dispose();
			}

		});

		// The project is registered before open or create, so block factories that read IProject
		// from the context can find it while blocks are built.
		this.context.set(IProject.class, this);
		try {
			if (projectFile.exists()) {
				open(progressMonitor);
			} else {
				create(progressMonitor);
			}
		} catch (Exception e) {
			// A failed open or create disposes the blocks it already created.
			dispose();
			throw e;
		} finally {
			// Runs on success and on failure, so the caller's monitor always ends.
			progressMonitor.done();
		}
	}

	/**
	 * Only makes sure the directory exists. No blocks are created and no descriptor is written
	 * until the first save.
	 */
	private void create(IProgressMonitor progressMonitor) throws OpenException {
		if (!projectDirectory.exists()) {
			if (!projectDirectory.mkdirs()) {
				throw new OpenException("Cannot create project directory at " + projectDirectory.getAbsolutePath());
			}
		}
		progressMonitor.beginTask("Create project " + name, 100);
		progressMonitor.worked(100);
	}

	/**
	 * Progress budget of 100: 5 parse, 5 index, 5 dependencies, 5 version check, 20 conversion, 5,
	 * 50 block creation, 5 finish.
	 */
	private void open(IProgressMonitor progressMonitor)
			throws OpenException, BlockInitializationException, BlockNotFoundException, CancelException {
		SubMonitor subMonitor = SubMonitor.convert(progressMonitor, "Open Project " + name, 100);

		// A path that exists but is not a regular file, such as a directory, is rejected.
		if (!projectFile.isFile()) {
			throw new OpenException("The project file should be a file (" + projectFile.getAbsolutePath() + ")");
		}

		ICommand projectCmd = ICmdCreator.singleton.parseFile(projectFile, SERIALIZATION_MODE, false);
		// Descends through unnamed wrapper commands by taking the first sub-command each time. If
		// nothing named is found, the project opens with no blocks.
		while (projectCmd != null && projectCmd.getName() == null) {
			projectCmd = Iterables.getFirst(projectCmd.getAllSubCmd(), null);
		}
		if (projectCmd == null) {
			return;
		} else {
			subMonitor.worked(5);

			// Get all block commands, keyed by block id
			Map<String, ICommand> blockCommands = Maps.newHashMap();
			for (ICommand cmd : projectCmd.getAllSubCmdByName(BLOCK_COMMAND_NAME)) {
				blockCommands.put(cmd.getValue(), cmd);
			}
			subMonitor.worked(5);

			// Compute all mandatory dependencies
			Set<String> mandatoryDeps = Sets.newHashSet();
			LinkedHashSet<String> allDeps = Sets.newLinkedHashSet();
			// mandatoryDeps gathers ids returned with flag false. allDeps accumulates, in order,
			// ids returned with flag true. toCreate keeps allDeps order but only the ids also in
			// mandatoryDeps.
			for (String blockId : blockCommands.keySet()) {
				mandatoryDeps.addAll(blockFactoryRegistry.getAllDependencies(blockId, false, IProjectBlock.class));
				allDeps = blockFactoryRegistry.getAllDependenciesWorker(blockId, true, IProjectBlock.class, allDeps);
			}
			ImmutableList<String> toCreate = ImmutableList.copyOf(Iterables.filter(allDeps, Predicates.in(mandatoryDeps)));
			subMonitor.worked(5);

			// Check if any versions needs to be converted
			Map<String, IBlockConverter> requiredConversions = Maps.newLinkedHashMap();
			for (String blockId : toCreate) {
				ICommand blockCommand = blockCommands.get(blockId);
				// A dependency with no saved command skips the version check and is later created
				// empty with a null command.
				if (blockCommand != null) {
					int savedVersion = getBlockVersion(blockCommand);
					int availableVersion = blockFactoryRegistry.getVersion(blockId);
					// A newer saved version aborts before any block is created. For example, saved
					// 3 against available 2 fails here.
					if (savedVersion > availableVersion) {
						subMonitor.done();
						throw new OpenException(
								"This project has been created with a newer major version of the Software and cannot be opened here.\n"
										+ "Please update your installation of the Software to open this project.");
					} else if (savedVersion < availableVersion) {
						// If the registry offers no converter, the block loads at its older saved
						// version without conversion.
						blockFactoryRegistry.createVersionConverter(blockId, context)
								.ifPresent(converter -> requiredConversions.put(blockId, converter));
					}
				}
			}
			subMonitor.worked(5);

			if (!requiredConversions.isEmpty()) {
				// Confirmation is asked only when a UI synchronizer was injected. Without one,
				// conversion proceeds without asking.
				if (uiSync != null) {
					String blockNames = requiredConversions.keySet().stream()
							.map(id -> blockFactoryRegistry.getName(id)).collect(Collectors.joining(", "));
					String confirmMessage = "The project you are opening has been created with an older version of the Software and the following modules will need to be converted: "
							+ blockNames + ".\nPlease "
							+ "be aware that once converted, you will no longer be able to open the project with previous "
							+ "versions of the Software.\n\nWould you like to continue?";
					BooleanReference answer = new BooleanReference(false);
					// syncExec runs the dialog on the UI thread and waits. The reply is passed out
					// through BooleanReference because the lambda cannot assign a local variable.
					uiSync.syncExec(() -> answer.setValue(
							MessageDialog.openConfirm(null /* parent */, "Convert Modules", confirmMessage)));
					if (!answer.getValue()) {
						// Declining cancels opening. The constructor then disposes the project and
						// rethrows.
						throw new CancelException("");
					}
				}

				// The 20 conversion units are split into 100 per converted block. For example, two
				// conversions give 200 sub-units.
				SubMonitor conversionProgress = SubMonitor.convert(subMonitor.newChild(20),
						100 * requiredConversions.size());

				for (Entry<String, IBlockConverter> e : requiredConversions.entrySet()) {
					final String blockId = e.getKey();
					final IBlockConverter converter = e.getValue();
					final ICommand blockCommand = blockCommands.get(blockId);
					// The version is read again here because the command still holds the old value
					// until the conversion below succeeds.
					int savedVersion = getBlockVersion(blockCommand);
					int availableVersion = blockFactoryRegistry.getVersion(blockId);

					if (!converter.convert(savedVersion, blockCommand, projectDirectory,
							conversionProgress.newChild(100))) {
						subMonitor.done();
						throw new OpenException(
								"Unable to convert project module '" + blockFactoryRegistry.getName(blockId) + "'");
					}
					// After a successful conversion, the command is stamped with the current
					// version. The property is added if the saved block had none.
					IProperty<Integer> versionProperty = blockCommand.getPropertyByName(BLOCK_VERSION_PROPERTY);
					if (versionProperty == null) {
						blockCommand.addProperty(ICmdCreator.singleton.newIntegerProperty(BLOCK_VERSION_PROPERTY,
								availableVersion));
					} else {
						versionProperty.setValue(availableVersion);
					}
					// The whole descriptor is rewritten after each converted block, so a later
					// failure still leaves the earlier conversions recorded on disk.
					if (!saveProjectDescriptor(projectCmd, true)) {
						subMonitor.done();
						throw new OpenException("Unable to record the conversion of project module '"
								+ blockFactoryRegistry.getName(blockId) + "'");
					}
				}

				// The settings directory is deleted once, and only after every conversion has
				// succeeded.
				final File settingsDir = new File(projectDirectory, IProject.SETTINGS_DIR);
				FileUtils.deleteDirectory(settingsDir);
			}
			subMonitor.worked(5);

			SubMonitor localMonitor = SubMonitor.convert(subMonitor.newChild(50), 100 * toCreate.size());
			for (String blockId : toCreate) {
				// Each block receives its saved command, or null if the file had no entry for it.
				innerCreate(blockId, blockCommands.get(blockId), localMonitor.newChild(100));
			}
			// blocks was empty before open, so there is no beforeAddingNewBlocks call here. Each
			// Impl block is told once that all blocks now exist.
			for (Impl block : Iterables.filter(blocks.values(), IProjectBlock.Impl.class)) {
				block.afterAddingNewBlocks();
			}
			subMonitor.worked(5);
			subMonitor.done();
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public File getProjectDirectory() {
		return projectDirectory;
	}

	@Override
	public boolean hasBlock(Class<? extends IProjectBlock> type) {
		// A type unknown to the registry gives false rather than an exception.
		String id = blockFactoryRegistry.getTypeId(type);
		if (id == null)
			return false;

		return blocks.containsKey(id);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IProjectBlock> T getBlock(String blockID) throws BlockNotFoundException {
		if (blockID == null)
			throw new BlockNotFoundException("Null block");
		// Unchecked cast. A wrong T surfaces as a ClassCastException at the caller, not here.
		T block = (T) blocks.get(blockID);
		if (block == null) {
			throw new BlockNotFoundException("Block " + blockID + " does not belong to the current project");
		}
		return block;
	}

	@Override
	public <T extends IProjectBlock> T getBlock(Class<T> type) throws BlockNotFoundException {
		String id = blockFactoryRegistry.getTypeId(type);
		if (id == null) {
			throw new BlockNotFoundException("Unknown block " + type.getName());
		}

		return getBlock(id);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IProjectBlock, R extends T> R getBlock(Class<T> type, Class<R> realType)
			throws BlockNotFoundException {
		// A block of the wrong implementation is reported with a stack trace and then treated like
		// a missing block.
		T block = getBlock(type);
		if (!realType.isInstance(block)) {
			ErrorReport.reportWithStack("The block is not an instance of the desired implementation ("
					+ JavaUtils.getClassName(block) + " is not an instance of " + realType.getName() + ")");
			throw new BlockNotFoundException("Block " + type.getName()
					+ " has a different implementation than the one expected (" + realType.getName() + ")");
		}

		return (R) block;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IProjectBlock, R extends T> R getOrCreateBlock(Class<T> type, Class<R> realType,
			IProgressMonitor progressMonitor) throws BlockNotFoundException, BlockInitializationException {
		T block = getOrCreateBlock(type, progressMonitor);
		if (!realType.isInstance(block)) {
			ErrorReport.reportWithStack("The block is not an instance of the desired implementation ("
					+ JavaUtils.getClassName(block) + " is not an instance of " + realType.getName() + ")");
			throw new BlockNotFoundException("Block " + type.getName()
					+ " has a different implementation than the one expected (" + realType.getName() + ")");
		}

		return (R) block;
	}

	@Override
	public <T extends IProjectBlock> T getOrCreateBlock(Class<T> blockType, IProgressMonitor progressMonitor)
			throws BlockNotFoundException, BlockInitializationException {
		String blockId = blockFactoryRegistry.getTypeId(blockType);
		if (blockId == null) {
			throw new BlockNotFoundException("Unknown block " + blockType.getName());
		}

		return getOrCreateBlock(blockId, progressMonitor);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IProjectBlock> T getOrCreateBlock(String blockId, IProgressMonitor progressMonitor)
			throws BlockNotFoundException, BlockInitializationException {
		// An existing block is returned without touching the monitor.
		T block = (T) blocks.get(blockId);
		if (block != null) {
			return block;
		}

		// createBlocks also creates any missing dependencies. If the requested id is still absent
		// afterwards, it is reported and treated as an internal error.
		createBlocks(ImmutableSet.of(blockId), progressMonitor);
		T createdBlock = (T) blocks.get(blockId);
		if (createdBlock != null) {
			return createdBlock;
		}

		ErrorReport.report("Block " + blockId + " not created. Available blocks: " + blocks.keySet());
		throw new BlockNotFoundException("Internal Error");
	}

	@Override
	public void createBlocks(Set<String> blockIDs, IProgressMonitor progressMonitor)
			throws BlockNotFoundException, BlockInitializationException {
		// This first pass only counts the missing blocks. Sets.difference is a view, so its size
		// is taken before anything is created.
		Set<String> allBlocks = Sets.newHashSet();
		for (String id : blockIDs) {
			allBlocks.addAll(blockFactoryRegistry.getAllDependencies(id, false, IProjectBlock.class));
		}

		allBlocks = Sets.difference(allBlocks, blocks.keySet());
		int nBlocks = allBlocks.size();
		if (nBlocks <= 0)
			return;

		// Budget: 100 before, 100 per missing block, 100 after. For example, two missing blocks
		// give 400.
		SubMonitor monitor = SubMonitor.convert(progressMonitor, 2 * 100 + nBlocks * 100);
		try {
			for (Impl block : Iterables.filter(blocks.values(), IProjectBlock.Impl.class)) {
				block.beforeAddingNewBlocks();
			}
			monitor.worked(100);

			// Creating a block for one id may throw. In that case earlier blocks stay registered,
			// while afterAddingNewBlocks and the dirty flag are skipped.
			for (String blockID : blockIDs) {
				LinkedHashSet<String> allDeps = blockFactoryRegistry.getAllDependencies(blockID, false,
						IProjectBlock.class);

				// Missing blocks are recomputed for each requested id against the current map. If
				// ids A and B both need C, C is created with A and filtered out for B.
				ImmutableList<String> toCreate = ImmutableList
						.copyOf(Iterables.filter(allDeps, Predicates.not(Predicates.in(blocks.keySet()))));

				for (String dep : toCreate) {
					innerCreate(dep, /* openCmd */ null, monitor.newChild(100, SubMonitor.SUPPRESS_NONE));
				}

			}
			for (Impl block : Iterables.filter(blocks.values(), IProjectBlock.Impl.class)) {
				block.afterAddingNewBlocks();
			}
			monitor.worked(100);
			// The block list changed, so the saved descriptor is out of date until the next real
			// save.
			projectDescriptorDirty = true;
			updateDirty();
		} finally {
			monitor.done();
		}

	}

	private IProjectBlock innerCreate(String blockId, ICommand openCmd, IProgressMonitor progressMonitor)
			throws BlockNotFoundException, BlockInitializationException {
		if (progressMonitor == null) {
			progressMonitor = new NullProgressMonitor();
		}

		// A per-call context carries the saved command, monitor and directory to the factory. It
		// is disposed in the finally block whether creation succeeds or fails.
		IEclipseContext localContext = EclipseContextFactory.create();
		if (openCmd != null) {
			localContext.set(ICommand.class, openCmd);
		}
		localContext.set(IProjectBlock.PROGRESS_MONITOR, progressMonitor);
		localContext.set(IProjectBlock.PROJECT_LOCATION, this.projectDirectory);

		try {
			IProjectBlock block = (IProjectBlock) blockFactoryRegistry.create(blockId, context, localContext);

			// The block is registered, queued for disposal and watched for dirty changes only
			// after the factory returns it.
			blocks.put(blockId, block);
			disposeList.add(blockId);
			propertyChangeListener.subscribe(block);

			for (Class<? extends IBlock> type : blockFactoryRegistry.getTypes(blockId)) {
				// The id entry is set only inside this loop, so an id with no registered types
				// gets no context entry.
				context.set(blockId, block);
				if (IProjectBlock.class.isAssignableFrom(type)) {
					// Stored under the type's fully qualified class name string.
					context.set(type.getName(), block);
				} else {
					ErrorReport.report(type.getName() + " is not a projectBlock");
				}
			}
			return block;
		} catch (Exception e) {
			ErrorReport.report(e);
			if (isLicenseException(e)) {
				throw new BlockNotFoundException("License Error: unable to initialise project block " + blockId
						+ ".\nUnable to find a valid license for the required features.");
			} else {
				throw new BlockNotFoundException("Internal Error: unable to initialise project block " + blockId
						+ ".\nThis may be due to a corrupted project or to missing installation packages.");
			}
		} finally {
			localContext.dispose();
		}
	}

	/**
	 * Returns true if e or any exception in its cause chain is a LicenseException.
	 */
	private static boolean isLicenseException(Exception e) {
		Throwable ee = e;
		do {
			if (ee instanceof LicenseException) {
				return true;
			}
			ee = ee.getCause();
		} while (ee != null);
		return false;
	}

	@Override
	public ImmutableSet<IProjectBlock> getBlocks() {
		// Returns a copy, so callers can iterate while new blocks are being created.
		return ImmutableSet.copyOf(blocks.values());
	}

	@Override
	public ImmutableSet<String> getBlockIDs() {
		return ImmutableSet.copyOf(blocks.keySet());
	}

	@Override
	public ImmutableSet<String> getBlockNames() {
		// This is a set, so two ids with the same display name yield one entry.
		return ImmutableSet.copyOf(Iterables.transform(blocks.keySet(), (id) -> blockFactoryRegistry.getName(id)));
	}

	/**
	 * The descriptor flag takes precedence. Otherwise the project is dirty if any block is dirty,
	 * and an empty project is clean.
	 */
	private void updateDirty() {
		boolean newDirty;
		if (projectDescriptorDirty) {
			newDirty = true;
		} else {
			newDirty = getBlocks().stream().anyMatch(IProjectBlock::isDirty);
		}
		Boolean oldDirty = dirty;
		dirty = newDirty;
		this.firePropertyChange("dirty", oldDirty, newDirty);
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void save(boolean realSave) throws SaveException {
		try {
			save(realSave, null);
		} catch (CancelException e) {
			ErrorReport.report(e);
			throw new SaveException("Internal error");
		}
	}

	@Override
	public void save(boolean realSave, IProgressMonitor progressMonitor) throws SaveException, CancelException {
		// The initial budget assumes every block has an id. It is reset below once the blocks with
		// ids are known.
		final SubMonitor subMonitor = SubMonitor.convert(progressMonitor, "Saving project",
				100 * blocks.size() + 20);
		try {
			Map<String, Exception> failures = Maps.newHashMap();

			// Shadows the field. The TreeMap sorts by id, so blocks are written to the descriptor
			// in a stable order.
			SortedMap<String, IProjectBlock> blocks = Maps.newTreeMap(String::compareTo);
			for (IProjectBlock block : getBlocks()) {
				String blockID = blockFactoryRegistry.getTypeId(block.getClass());
				// A block whose class has no registry id is recorded as a failure and is not
				// saved.
				if (blockID == null) {
					failures.put(JavaUtils.getClassName(block), new BlockNotFoundException(
							"Cannot find the ID for block " + block.getClass().getName()));
				} else {
					blocks.put(blockID, block);
				}
			}

			subMonitor.worked(10);
			subMonitor.setWorkRemaining(10 + 100 * blocks.size());

			// The descriptor is rebuilt from scratch. Each block writes into its own child command
			// stamped with the current version, so the next open needs no conversion.
			ICommand projectCommand = ICmdCreator.singleton.newCommand(PROJECT_COMMAND_NAME, null);
			for ( Entry<String, IProjectBlock> e : blocks.entrySet()) {
				if (subMonitor.isCanceled())
					throw new CancelException();

				String blockID =  e.getKey();
				IProjectBlock block = e.getValue();
				String blockName = blockFactoryRegistry.getName(blockID);
				try {
					subMonitor.subTask("Saving " + blockName);
					ICommand blockCommand = ICmdCreator.singleton.newCommand(projectCommand, BLOCK_COMMAND_NAME,
							blockID);
					blockCommand.addProperty(ICmdCreator.singleton.newIntegerProperty(BLOCK_VERSION_PROPERTY,
							blockFactoryRegistry.getVersion(blockID)));

					block.save(realSave, blockCommand, subMonitor.newChild(100));
				} catch (CancelException exc) {
					throw exc;
				} catch (RuntimeException exc) {
					ErrorReport.report(exc);
					failures.put(blockName, exc);
				} catch (Exception exc) {
					failures.put(blockName, exc);
				}
			}

			subMonitor.subTask("Saving Project Descriptor");
			// The descriptor is written even if some blocks failed. The realSave flag is passed
			// through to saveOnFile.
			boolean ok = saveProjectDescriptor(projectCommand, realSave);
			if (ok) {
				if (realSave) {
					projectDescriptorDirty = false;
				}
			} else {
				failures.put(PROJECT_COMMAND_NAME, new Exception("Cannot save the project description"));
			}
			subMonitor.worked(10);

			// The dirty state is recomputed only after a real save.
			if (realSave) {
				updateDirty();
			}
			if (!failures.isEmpty()) {
				// All block and descriptor failures are thrown together, after the descriptor
				// attempt.
				throw new SaveException(failures);
			}
		} finally {
			subMonitor.done();
		}
	}

	@Override
	public boolean canClose() {
		// Every block must agree. A project with no blocks can always close.
		return getBlocks().stream().allMatch(IProjectBlock::canClose);
	}

	@Override
	public <T extends IDisposable> T addElementToDispose(T d) {
		return chain.addElementToDispose(d);
	}

	@Override
	public <T extends IDisposable> T removeElementToDispose(T d) {
		return chain.removeElementToDispose(d);
	}

	public void dispose() {
		// Runs the chain, including the block disposal added in the constructor.
		chain.dispose();
	}

	private boolean saveProjectDescriptor(ICommand projectCommand, boolean realSave) {
		return ICmdCreator.singleton.saveOnFile(projectCommand, projectFile, SERIALIZATION_MODE, realSave);
	}

	private static int getBlockVersion(ICommand blockCommand) {
		@SuppressWarnings("unchecked")
		IProperty<Integer> versionProperty = blockCommand.getPropertyByName(BLOCK_VERSION_PROPERTY);
		// A missing version property reads as 0, so an unversioned saved block counts as older
		// than any positive available version.
		return java.util.Optional.ofNullable(versionProperty).map(IProperty::getValue).orElse(0);
	}

}
