// Plain stand-in for the host's StructurePlaceSettings.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

/** How a template is placed; templates keep no entities and shapes are not updated, so only processors count. */
public class StructurePlaceSettings {
	private final List<StructureProcessor> processors = new ArrayList<>();

	/**
	 * The flag is ignored here; the game stores it and skips the template's entities when true.
	 */
	public StructurePlaceSettings setIgnoreEntities(boolean ignore) { return this; }

	public StructurePlaceSettings setKnownShape(boolean known) { return this; }

	public StructurePlaceSettings addProcessor(StructureProcessor processor) {
		processors.add(processor);
		return this;
	}

	public List<StructureProcessor> getProcessors() { return processors; }
}
