/*
 * Marker type: factories whose implementation is assignable to it become platform blocks.
 */
package eu.zenladex.block.platform;

import eu.zenladex.block.IBlock;

public interface IPlatformBlock extends IBlock {
	
}
