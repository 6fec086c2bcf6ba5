/*
 * Maps absolute file paths to serializable groups and keeps two pending sets, one of paths to
 * write and one of paths to delete. The block's dirty state is derived from these sets alone. A
 * listener on each group moves its path into or out of the write set as the group's own dirty flag
 * changes, and save then flushes both sets to disk.
 */
package eu.zenladex.block.project;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Sets;

import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.FileUtils;
import eu.zenladex.utils.exceptions.CancelException;
import eu.zenladex.utils.serialize.ICmdCreator;
import eu.zenladex.utils.serialize.ICommand;
import eu.zenladex.utils.serialize.ISerializableGroup;
import eu.zenladex.utils.serialize.ISerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class ProjectBlock extends IProjectBlock.Impl implements IProjectBlock {
	
	/**
	 * The block's dirty value is read before the sets change, so the fired event carries the old
	 * and new value.
	 */
	private final PropertyChangeListener listener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("dirty".equals(evt.getPropertyName()) && evt.getSource() instanceof ISerializableGroup) {
				final boolean dirty = isDirty();
				ISerializableGroup group = (ISerializableGroup) evt.getSource();
				String file = inverse.get(group);
				if (group.isDirty())
					toWrite.add(file);
				else
					toWrite.remove(file);
				firePropertyChange("dirty", dirty, isDirty());
			}
		}
	};
	
	/**
	 * Keys are absolute paths; as a bimap it refuses to bind one group to two different paths.
	 */
	final BiMap<String,ISerializableGroup> all = HashBiMap.create();
	/**
	 * A live view of the map above: removing a group here also drops its path from it.
	 */
	protected final BiMap<ISerializableGroup,String> inverse = all.inverse();
	final Set<String> toWrite = Sets.newHashSet();
	/**
	 * Paths of removed groups, deleted from disk only by a forced save.
	 */
	final Set<String> toRemove = Sets.newHashSet();
	
	@Override
	public boolean isDirty() {
		return ! toWrite.isEmpty() || ! toRemove.isEmpty();
	}
	
	/**
	 * This method is invoked after a new serializable element has been added
	 * to the project. Therefore "dirty" has to become true because a new element
	 * has to be written.
	 * @param file
	 * @param group
	 */
	protected void add(File file, ISerializableGroup group) {
		// The duplicate check runs only while reporting is enabled, and the put below then
		// replaces the earlier group for that path.
		if (ErrorReport.isEnabled() && all.containsKey(file.getAbsolutePath()))
			ErrorReport.report("Duplicated element " + file.getAbsolutePath());
		final boolean dirty = isDirty();
		group.addPropertyChangeListener("dirty", listener);
		all.put(file.getAbsolutePath(), group);
		// A newly added element is always queued, even when the group itself is not dirty.
		toWrite.add(file.getAbsolutePath());
		firePropertyChange("dirty", dirty, isDirty());
	}
	
	/**
	 * Registers a new element which is not added by the user but remembered
	 * from a previous working session
	 * @param file
	 * @param group
	 */
	protected void register(File file, ISerializableGroup group) {
		if (ErrorReport.isEnabled() && all.containsKey(file.getAbsolutePath()))
			ErrorReport.report("Duplicated element " + file.getAbsolutePath());
		all.put(file.getAbsolutePath(), group);
		group.addPropertyChangeListener("dirty", listener);
		// only an element that is already dirty is queued for writing
		if (group.isDirty()) {
			final boolean dirty = isDirty();
			toWrite.add(file.getAbsolutePath());
			firePropertyChange("dirty", dirty, isDirty());
		}
	}
	
	/**
	 * Remove an element
	 * @param group
	 */
	protected void removed(ISerializableGroup group) {
		if (group == null) return;
		final boolean dirty = isDirty();
		// If the group was never registered, nothing is changed beyond the report.
		String old = inverse.remove(group);
		if (old == null) {
			ErrorReport.report("No such element " + group);
			return;
		}
		group.removePropertyChangeListener("dirty", listener);
		// The path also leaves the write queue, so a later save does not rewrite a file that is
		// about to be deleted.
		toRemove.add(old);
		toWrite.remove(old);
		firePropertyChange("dirty", dirty, isDirty());
	}
	
	/**
	 * Saves the elements that must be written.
	 */
	@Override
	public void save(boolean force, ICommand sourceLanguage, IProgressMonitor monitor) throws Exception, CancelException {
		// A clean block returns before the monitor is started.
		if (! isDirty()) return;
		// Each queued write counts two units, serialize and save. For example, 3 writes and 2
		// removals give 8 units when forced and 6 otherwise.
		monitor.beginTask("Saving " + getBlockName(), toWrite.size() * 2 + (force ? toRemove.size() : 0));
		try {
			StringBuilder errorBuilder = new StringBuilder();
			// Without force, removals stay queued, so the block remains dirty.
			if (force) {
				Iterator<String> iter = toRemove.iterator();
				
				while (iter.hasNext()) {
					File file = FileUtils.getSafeFile(new File(iter.next()));
					FileUtils.deleteFile(file);
					iter.remove();
					monitor.worked(1);
				}
			}
			Iterator<String> iter = toWrite.iterator();
			while (iter.hasNext()) {
				String path = iter.next();
				ISerializableGroup group = all.get(path);
				// A queued path with no group still uses its two units so the monitor total stays
				// consistent.
				if (group == null) {
					ErrorReport.report("The element queued to write (" + path + ") has not been found");
					monitor.worked(2);
					continue;
				}
				ICommand cmd = ISerializer.singleton.serialize(group);
				monitor.worked(1); // 1 per serializer
				File file = FileUtils.getSafeFile(new File(path));
				file.getParentFile().mkdirs();
				boolean ok = ICmdCreator.singleton.saveOnFile(cmd, file, "flatbinary", force);
				monitor.worked(1); // 2 per saver
				// Only a forced, successful save dequeues the path and marks the group saved; an
				// unforced save writes the file but leaves the block dirty.
				if (ok) {
					if (force) {
						iter.remove();
						group.saved();
					}
				} else {
					// Failures do not stop the loop; all failed paths are collected into a single
					// IOException after it.
					errorBuilder.append("\nCannot save " + path);
				}
			}
			String error = errorBuilder.toString();
			if (! error.isEmpty()) throw new IOException("Unable to save " + getBlockName() + ": " + error);
			// The old value is true because the method returned early when the block was clean.
			if (force) // fires to justify that dirty has gone to save
				firePropertyChange("dirty", true, isDirty());
		} finally {
			monitor.done();
		}
		
	}

}
