/*
 * Round-trips a command tree through the flat binary file format, and checks that the reflective
 * serializer turns bean properties into command properties and submodels into named sub-commands.
 */
package blocktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import eu.zenladex.example.NoteGroup;

import eu.zenladex.utils.serialize.ICmdCreator;
import eu.zenladex.utils.serialize.ICommand;
import eu.zenladex.utils.serialize.IProperty;
import eu.zenladex.utils.serialize.ISerializer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlatBinaryTest {
	/**
	 * Adds a NoteGroup-typed getter to NoteGroup, giving the serializer one submodel to emit as a
	 * sub-command named part.
	 */
	public static class Group extends NoteGroup {
		final NoteGroup part = new NoteGroup();

		public NoteGroup getPart() {
			return part;
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void treeReadsBackEqual() throws Exception {
		ICmdCreator creator = ICmdCreator.singleton;
		// A null name and a non-ASCII value exercise the presence flag and the UTF-8 byte length
		// of strings.
		ICommand root = creator.newCommand(null, "é");
		// One value for each non-null type tag the writer supports; the null property below uses
		// tag 0.
		ImmutableList<Object> values = ImmutableList.of("text", true, 7, 8L, 1.5, 2.5f, (short) 3, (byte) 4, 'c');
		for (int i = 0; i < values.size(); i++) {
			root.addProperty(new IProperty.Impl<>("p" + i, values.get(i)));
		}
		root.addProperty(new IProperty.Impl<>("none", null));
		ICommand first = creator.newCommand(root, "block", "a");
		creator.newCommand(first, "leaf", null);
		creator.newCommand(root, "block", "b");
		File file = tmp.newFile();
		// The last argument is not used by this mode.
		creator.saveOnFile(root, file, "flatbinary", false);

		ICommand read = creator.parseFile(file, "flatbinary", false);
		assertNull(read.getName());
		assertEquals("é", read.getValue());
		for (int i = 0; i < values.size(); i++) {
			assertEquals(values.get(i), read.getPropertyByName("p" + i).getValue());
		}
		assertNull(read.getPropertyByName("none").getValue());
		assertEquals(2, read.getAllSubCmdByName("block").size());
		assertEquals("b", read.getAllSubCmd().get(1).getValue());
		assertEquals("leaf", read.getAllSubCmd().get(0).getAllSubCmd().get(0).getName());
		// The temporary root is a directory, which cannot be opened for writing, so the save
		// reports the error and returns false.
		assertFalse(creator.saveOnFile(root, tmp.getRoot(), "flatbinary", true));
		// A missing file is reported and read as null rather than thrown.
		assertNull(creator.parseFile(new File(tmp.getRoot(), "missing"), "flatbinary", false));
	}

	@Test
	public void serializerWritesPropertiesAndSubmodels() {
		Group group = new Group();
		group.setText("outer");
		group.part.setText("inner");
		ICommand cmd = ISerializer.singleton.serialize(group);
		assertEquals("Group", cmd.getName());
		assertEquals("outer", cmd.getPropertyByName("text").getValue());
		ICommand part = Iterables.getOnlyElement(cmd.getAllSubCmdByName("part"));
		assertEquals("inner", part.getPropertyByName("text").getValue());
	}
}
