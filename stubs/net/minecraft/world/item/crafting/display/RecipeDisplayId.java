// Plain stand-in for the host's RecipeDisplayId.
package net.minecraft.world.item.crafting.display;

public record RecipeDisplayId(int index) {}
