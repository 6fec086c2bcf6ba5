package eu.zenladex.utils.serialize;

import eu.zenladex.utils.model.IDirtyableObject;
import eu.zenladex.utils.model.IModelObject;

/**
 * A model object saved to one file of a block. It fires a "dirty" property change when its dirty
 * state changes.
 */
public interface ISerializableGroup extends IModelObject, IDirtyableObject {
	/**
	 * Called once the group has been written: the group is no longer dirty.
	 */
	public void saved();
}
