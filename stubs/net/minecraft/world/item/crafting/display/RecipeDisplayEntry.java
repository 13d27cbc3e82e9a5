// Plain stand-in for the host's RecipeDisplayEntry.
package net.minecraft.world.item.crafting.display;

public record RecipeDisplayEntry(RecipeDisplayId id, RecipeDisplay display) {}
