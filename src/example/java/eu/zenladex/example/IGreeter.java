package eu.zenladex.example;

import eu.zenladex.block.platform.IPlatformBlock;

/**
 * Example platform block type: greets people.
 */
public interface IGreeter extends IPlatformBlock {
	/**
	 * Greets someone.
	 * 
	 * @param name
	 *            the name of the person.
	 * @return the greeting.
	 */
	public String greet(String name);
}
