package eu.zenladex.example;

import eu.zenladex.block.project.ProjectBlock;

/**
 * Example project block that others depend on. It holds nothing to save.
 */
public class Catalog extends ProjectBlock {
	// Nothing
}
