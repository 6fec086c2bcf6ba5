package eu.zenladex.utils.serialize;

/**
 * A named, typed value of an {@link ICommand}.
 * 
 * @param <T>
 *            the type of the value.
 */
public interface IProperty<T> {
	/**
	 * Returns the name.
	 * 
	 * @return the name.
	 */
	public String getName();

	/**
	 * Returns the value.
	 * 
	 * @return the value.
	 */
	public T getValue();

	/**
	 * Sets the value.
	 * 
	 * @param value
	 *            the new value.
	 */
	public void setValue(T value);

	/**
	 * Default implementation.
	 * 
	 * @param <T>
	 *            the type of the value.
	 */
	public static class Impl<T> implements IProperty<T> {
		private final String name;
		private T value;

		/**
		 * C'tor.
		 * 
		 * @param name
		 *            the name.
		 * @param value
		 *            the value.
		 */
		public Impl(String name, T value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public T getValue() {
			return value;
		}

		@Override
		public void setValue(T value) {
			this.value = value;
		}
	}
}
