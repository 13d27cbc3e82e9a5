// Plain stand-in for the host's AdvancementHolder.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

/** An advancement known by its id. */
public record AdvancementHolder(Identifier id) {}
