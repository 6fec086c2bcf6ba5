package eu.zenladex.example;

import eu.zenladex.utils.model.ModelObject;

/**
 * Example platform block, created the first time it is looked up.
 */
public class Greeter extends ModelObject implements IGreeter {
	@Override
	public String greet(String name) {
		return "Hello, " + name + "!";
	}
}
