package eu.zenladex.utils.serialize;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A node of a command tree: a name, an optional value, named typed properties and ordered
 * sub-commands.
 */
public interface ICommand {
	/**
	 * Returns the name.
	 * 
	 * @return the name, may be {@code null}.
	 */
	public String getName();

	/**
	 * Returns the value.
	 * 
	 * @return the value, may be {@code null}.
	 */
	public String getValue();

	/**
	 * Returns the sub-commands, in order.
	 * 
	 * @return the sub-commands.
	 */
	public ImmutableList<ICommand> getAllSubCmd();

	/**
	 * Returns the sub-commands of a name, in order.
	 * 
	 * @param name
	 *            the name.
	 * @return the sub-commands of that name.
	 */
	public ImmutableList<ICommand> getAllSubCmdByName(String name);

	/**
	 * Returns the properties, in order.
	 * 
	 * @return the properties.
	 */
	@SuppressWarnings("rawtypes")
	public ImmutableList<IProperty> getAllProperties();

	/**
	 * Returns the property of a name.
	 * 
	 * @param name
	 *            the name.
	 * @return the property, or {@code null}.
	 */
	@SuppressWarnings("rawtypes")
	public IProperty getPropertyByName(String name);

	/**
	 * Adds a property.
	 * 
	 * @param property
	 *            the property.
	 */
	public void addProperty(IProperty<?> property);

	/**
	 * Adds a sub-command.
	 * 
	 * @param command
	 *            the sub-command.
	 */
	public void addSubCmd(ICommand command);

	/**
	 * Default implementation.
	 */
	public static class Impl implements ICommand {
		private final String name;
		private final String value;
		@SuppressWarnings("rawtypes")
		private final List<IProperty> properties = Lists.newArrayList();
		private final List<ICommand> subCommands = Lists.newArrayList();

		/**
		 * C'tor.
		 * 
		 * @param name
		 *            the name.
		 * @param value
		 *            the value.
		 */
		public Impl(String name, String value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public ImmutableList<ICommand> getAllSubCmd() {
			return ImmutableList.copyOf(subCommands);
		}

		@Override
		public ImmutableList<ICommand> getAllSubCmdByName(String subName) {
			return ImmutableList.copyOf(Iterables.filter(subCommands, (c) -> subName.equals(c.getName())));
		}

		@Override
		@SuppressWarnings("rawtypes")
		public ImmutableList<IProperty> getAllProperties() {
			return ImmutableList.copyOf(properties);
		}

		@Override
		@SuppressWarnings("rawtypes")
		public IProperty getPropertyByName(String propertyName) {
			return Iterables.find(properties, (p) -> propertyName.equals(p.getName()), null);
		}

		@Override
		public void addProperty(IProperty<?> property) {
			properties.add(property);
		}

		@Override
		public void addSubCmd(ICommand command) {
			subCommands.add(command);
		}
	}
}
