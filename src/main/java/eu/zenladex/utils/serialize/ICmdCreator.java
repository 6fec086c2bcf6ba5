package eu.zenladex.utils.serialize;

import eu.zenladex.utils.ErrorReport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Creates commands and properties, and reads and writes command trees on files.
 */
public interface ICmdCreator {
	/** The mode that writes a plain binary layout of the tree. */
	public static final String FLAT_BINARY = "flatbinary";

	/** The shared creator. */
	public static final ICmdCreator singleton = new Impl();

	/**
	 * Creates a command.
	 * 
	 * @param name
	 *            the name.
	 * @param value
	 *            the value, may be {@code null}.
	 * @return the command.
	 */
	public ICommand newCommand(String name, String value);

	/**
	 * Creates a command and adds it under a parent.
	 * 
	 * @param parent
	 *            the parent.
	 * @param name
	 *            the name.
	 * @param value
	 *            the value, may be {@code null}.
	 * @return the command.
	 */
	public ICommand newCommand(ICommand parent, String name, String value);

	/**
	 * Creates an integer property.
	 * 
	 * @param name
	 *            the name.
	 * @param value
	 *            the value.
	 * @return the property.
	 */
	public IProperty<Integer> newIntegerProperty(String name, int value);

	/**
	 * Reads a command tree from a file.
	 * 
	 * @param file
	 *            the file.
	 * @param mode
	 *            the mode, {@value #FLAT_BINARY}.
	 * @param flag
	 *            accepted for the callers; the {@value #FLAT_BINARY} mode does not use it.
	 * @return the root command, or {@code null} if the file cannot be read.
	 */
	public ICommand parseFile(File file, String mode, boolean flag);

	/**
	 * Writes a command tree on a file. The file is written whatever the flag.
	 * 
	 * @param command
	 *            the root command.
	 * @param file
	 *            the file.
	 * @param mode
	 *            the mode, {@value #FLAT_BINARY}.
	 * @param flag
	 *            accepted for the callers; the {@value #FLAT_BINARY} mode does not use it.
	 * @return {@code true} iff the file was written.
	 */
	public boolean saveOnFile(ICommand command, File file, String mode, boolean flag);

	/**
	 * Default implementation. A command is written as its name and value (each a presence flag
	 * then UTF-8 bytes with their length), its properties (count, then name, type tag and value)
	 * and its sub-commands (count, then each command).
	 */
	public static class Impl implements ICmdCreator {

		@Override
		public ICommand newCommand(String name, String value) {
			return new ICommand.Impl(name, value);
		}

		@Override
		public ICommand newCommand(ICommand parent, String name, String value) {
			ICommand command = newCommand(name, value);
			parent.addSubCmd(command);
			return command;
		}

		@Override
		public IProperty<Integer> newIntegerProperty(String name, int value) {
			return new IProperty.Impl<>(name, value);
		}

		@Override
		public ICommand parseFile(File file, String mode, boolean flag) {
			checkMode(mode);
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
				return readCommand(in);
			} catch (IOException | RuntimeException e) {
				ErrorReport.report("Cannot read " + file, e);
				return null;
			}
		}

		@Override
		public boolean saveOnFile(ICommand command, File file, String mode, boolean flag) {
			checkMode(mode);
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
				writeCommand(out, command);
				return true;
			} catch (IOException | RuntimeException e) {
				ErrorReport.report("Cannot write " + file, e);
				return false;
			}
		}

		private static void checkMode(String mode) {
			if (!FLAT_BINARY.equals(mode)) {
				throw new IllegalArgumentException("Unknown serialization mode " + mode);
			}
		}

		@SuppressWarnings("rawtypes")
		private static void writeCommand(DataOutputStream out, ICommand command) throws IOException {
			writeString(out, command.getName());
			writeString(out, command.getValue());
			List<IProperty> properties = command.getAllProperties();
			out.writeInt(properties.size());
			for (IProperty<?> property : properties) {
				writeString(out, property.getName());
				writeValue(out, property.getValue());
			}
			List<ICommand> subCommands = command.getAllSubCmd();
			out.writeInt(subCommands.size());
			for (ICommand sub : subCommands) {
				writeCommand(out, sub);
			}
		}

		private static ICommand readCommand(DataInputStream in) throws IOException {
			ICommand command = new ICommand.Impl(readString(in), readString(in));
			int properties = in.readInt();
			for (int i = 0; i < properties; i++) {
				command.addProperty(new IProperty.Impl<>(readString(in), readValue(in)));
			}
			int subCommands = in.readInt();
			for (int i = 0; i < subCommands; i++) {
				command.addSubCmd(readCommand(in));
			}
			return command;
		}

		private static void writeString(DataOutputStream out, String s) throws IOException {
			out.writeBoolean(s != null);
			if (s != null) {
				byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
				out.writeInt(bytes.length);
				out.write(bytes);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			if (!in.readBoolean()) {
				return null;
			}
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return new String(bytes, StandardCharsets.UTF_8);
		}

		private static void writeValue(DataOutputStream out, Object value) throws IOException {
			if (value == null) {
				out.writeByte(0);
			} else if (value instanceof String) {
				out.writeByte(1);
				writeString(out, (String) value);
			} else if (value instanceof Boolean) {
				out.writeByte(2);
				out.writeBoolean((Boolean) value);
			} else if (value instanceof Integer) {
				out.writeByte(3);
				out.writeInt((Integer) value);
			} else if (value instanceof Long) {
				out.writeByte(4);
				out.writeLong((Long) value);
			} else if (value instanceof Double) {
				out.writeByte(5);
				out.writeDouble((Double) value);
			} else if (value instanceof Float) {
				out.writeByte(6);
				out.writeFloat((Float) value);
			} else if (value instanceof Short) {
				out.writeByte(7);
				out.writeShort((Short) value);
			} else if (value instanceof Byte) {
				out.writeByte(8);
				out.writeByte((Byte) value);
			} else if (value instanceof Character) {
				out.writeByte(9);
				out.writeChar((Character) value);
			} else {
				throw new IOException("Unsupported property type " + value.getClass().getName());
			}
		}

		private static Object readValue(DataInputStream in) throws IOException {
			byte tag = in.readByte();
			switch (tag) {
			case 0:
				return null;
			case 1:
				return readString(in);
			case 2:
				return in.readBoolean();
			case 3:
				return in.readInt();
			case 4:
				return in.readLong();
			case 5:
				return in.readDouble();
			case 6:
				return in.readFloat();
			case 7:
				return in.readShort();
			case 8:
				return in.readByte();
			case 9:
				return in.readChar();
			default:
				throw new IOException("Unknown property type tag " + tag);
			}
		}
	}
}
