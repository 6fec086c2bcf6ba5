package eu.zenladex.example;

import eu.zenladex.utils.model.ModelObject;
import eu.zenladex.utils.serialize.ICmdCreator;
import eu.zenladex.utils.serialize.ICommand;
import eu.zenladex.utils.serialize.IProperty;
import eu.zenladex.utils.serialize.ISerializableGroup;

import java.io.File;

/**
 * Example content of a project block: a text saved to one file.
 */
public class NoteGroup extends ModelObject implements ISerializableGroup {
	private String text = "";
	private boolean dirty = false;

	/**
	 * Reads a note from its file.
	 * 
	 * @param file
	 *            the file written by a save.
	 * @return the note, clean.
	 */
	public static NoteGroup load(File file) {
		NoteGroup note = new NoteGroup();
		ICommand cmd = ICmdCreator.singleton.parseFile(file, ICmdCreator.FLAT_BINARY, false);
		IProperty<?> text = cmd == null ? null : cmd.getPropertyByName("text");
		if (text != null) {
			note.text = (String) text.getValue();
		}
		return note;
	}

	/**
	 * Returns the text.
	 * 
	 * @return the text.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Changes the text; the note becomes dirty.
	 * 
	 * @param text
	 *            the new text.
	 */
	public void setText(String text) {
		String old = this.text;
		this.text = text;
		firePropertyChange("text", old, text);
		setDirty(true);
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void saved() {
		setDirty(false);
	}

	private void setDirty(boolean dirty) {
		boolean old = this.dirty;
		this.dirty = dirty;
		firePropertyChange("dirty", old, dirty);
	}
}
