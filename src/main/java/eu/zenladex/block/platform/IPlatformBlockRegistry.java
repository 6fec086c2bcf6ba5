package eu.zenladex.block.platform;

import eu.zenladex.block.BlockNotFoundException;
import eu.zenladex.utils.ApplicationContextUtil;
import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.exceptions.ObjectNotFoundException;

/**
 * Gives access to platform blocks. It is looked up in the application context by its class.
 */
public interface IPlatformBlockRegistry {
	
	/**
	 * Retrieves the singleton of the block registry. It is null if the registry
	 * cannot be found in the application context.
	 * @return the registry or <code>null</code>
	 */
	public static IPlatformBlockRegistry getInstance() {
		// A missing registry is reported and turned into null rather than an exception, so callers
		// must check the result.
		try {
			return ApplicationContextUtil.getContextObject(IPlatformBlockRegistry.class);
		} catch(ObjectNotFoundException e) {
			ErrorReport.report(e);
		}
		return null;
	}
	
	/**
	 * Retrieves a block
	 * @param clazz the type of block
	 * @return the implementation of the block
	 * @throws BlockNotFoundException if the block is not found
	 */
	public <T extends IPlatformBlock> T getBlock(Class<T> clazz) throws BlockNotFoundException;
	
	/**
	 * Retrieves a block and checks that the implementation is the good one.
	 * @param clazz the type of the block
	 * @param realType the type of the implementation
	 * @return the block 
	 * @throws BlockNotFoundException if the block is not found or the implementation is not the good one.
	 */
	public <T extends IPlatformBlock, R extends T> R getBlock(Class<T> clazz, Class<R> realType) throws BlockNotFoundException;

}
