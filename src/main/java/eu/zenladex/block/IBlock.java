package eu.zenladex.block;

import eu.zenladex.utils.model.IModelObject;

/**
 * Block interface.
 * 
 */
public interface IBlock extends IModelObject {
	// Nothing
}
