// Plain stand-in for the host's StructureTemplateManager.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.*;

import net.minecraft.resources.Identifier;

public final class StructureTemplateManager {
	private final Map<Identifier, StructureTemplate> templates = new HashMap<>();

	public Optional<StructureTemplate> get(Identifier id) { return Optional.ofNullable(templates.get(id)); }

	public void put(Identifier id, StructureTemplate template) { templates.put(id, template); }
}
