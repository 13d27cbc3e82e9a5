// Plain stand-in for the host's RecipeDisplay.
package net.minecraft.world.item.crafting.display;

/** How a recipe is shown in the recipe book. */
public interface RecipeDisplay {}
