package eu.zenladex.utils.serialize;

import com.google.common.primitives.Primitives;

import eu.zenladex.utils.JavaUtils;
import eu.zenladex.utils.model.IModelObject;
import eu.zenladex.utils.model.ModelObjectReflection;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Turns serializable groups into commands.
 */
public interface ISerializer {
	/** The shared serializer. */
	public static final ISerializer singleton = new Impl();

	/**
	 * Serializes a group: its readable bean properties of simple type become properties, its
	 * submodels sub-commands named after their property.
	 * 
	 * @param group
	 *            the group.
	 * @return the command, named after the group's class.
	 */
	public ICommand serialize(ISerializableGroup group);

	/**
	 * Default implementation.
	 */
	public static class Impl implements ISerializer {

		@Override
		public ICommand serialize(ISerializableGroup group) {
			return serialize(group, group.getClass().getSimpleName());
		}

		private static ICommand serialize(Object model, String name) {
			ICommand command = ICmdCreator.singleton.newCommand(name, null);
			try {
				for (PropertyDescriptor descriptor : Introspector.getBeanInfo(model.getClass())
						.getPropertyDescriptors()) {
					Method getter = descriptor.getReadMethod();
					Class<?> type = descriptor.getPropertyType();
					if (getter == null || type == null) {
						continue;
					}
					if (type.isPrimitive() || Primitives.isWrapperType(type) || type == String.class) {
						command.addProperty(new IProperty.Impl<>(descriptor.getName(), getter.invoke(model)));
					} else if (ModelObjectReflection.isGetterSubmodel(getter)) {
						JavaUtils.consumeAll(getter.invoke(model), IModelObject.class,
								(sub) -> command.addSubCmd(serialize(sub, descriptor.getName())));
					}
				}
			} catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
				throw new IllegalStateException("Cannot serialize " + model.getClass().getName(), e);
			}
			return command;
		}
	}
}
