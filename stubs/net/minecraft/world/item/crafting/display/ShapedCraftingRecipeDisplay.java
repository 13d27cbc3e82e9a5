// Plain stand-in for the host's ShapedCraftingRecipeDisplay.
package net.minecraft.world.item.crafting.display;

import java.util.List;

/** A shaped recipe: {@code width} by {@code height} ingredients, row by row. */
public record ShapedCraftingRecipeDisplay(int width, int height, List<SlotDisplay> ingredients, SlotDisplay result)
	implements RecipeDisplay {}
