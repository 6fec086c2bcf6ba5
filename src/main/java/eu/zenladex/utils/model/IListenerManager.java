package eu.zenladex.utils.model;

/**
 * Manages the listening of model objects.
 */
public interface IListenerManager {
	/**
	 * Starts listening to a model object.
	 * 
	 * @param obj
	 *            the model object.
	 */
	public void subscribe(IModelObject obj);
}
