/*
 * Collects the shaped crafting recipes for the mod's items that the local player's recipe book
 * holds, each as a 3x3 grid of ingredient choices. Entries are walked collection by collection,
 * then filtered to shaped displays whose resolved result lies in the telretra namespace. They are
 * then deduplicated by display id, laid into nine cells, and sorted by the result item's numeric
 * registry id. Without a player and a level the result is an empty list.
 */
package telretra.compat.recipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

/**
 * Reads the mod's shaped crafting recipes from the player's own recipe book.
 */
public final class ClientRecipes implements RecipeView {
  @Override
  public List<RecipeView.Recipe> recipes(Minecraft minecraft) {
    LocalPlayer player = minecraft.player;
    ClientLevel level = minecraft.level;
    if (player == null || level == null) return List.of();
    // This one context resolves both the result and every ingredient slot.
    ContextMap context = SlotDisplayContext.fromLevel(level);
    Set<RecipeDisplayId> seen = new HashSet<>();
    List<RecipeView.Recipe> recipes = new ArrayList<>();
    for (RecipeCollection collection : player.getRecipeBook().getCollections()) {
      for (RecipeDisplayEntry entry : collection.getRecipes()) {
        if (!(entry.display() instanceof ShapedCraftingRecipeDisplay shaped)) continue;
        // Each recipe id is listed once.
        if (!seen.add(entry.id())) continue;
        // Only the first stack the result display resolves to is used, and an empty result drops
        // the entry.
        ItemStack result = shaped.result().resolveForFirstStack(context);
        if (result.isEmpty()) continue;
        // Only the mod's own recipes.
        if (!BuiltInRegistries.ITEM.getKey(result.getItem()).getNamespace().equals("telretra")) continue;
        // Lay the shape into a 3x3 grid by position, empty outside its width and height.
        List<List<ItemStack>> cells = new ArrayList<>();
        for (int y = 0; y < 3; y++) {
          for (int x = 0; x < 3; x++) {
            // Ingredients are stored row by row, width per row; for a 2x2 shape, cell x=1, y=1
            // reads index 1*2+1=3, and the third column and row stay empty lists.
            cells.add(x < shaped.width() && y < shaped.height()
                ? shaped.ingredients().get(y * shaped.width() + x).resolveForStacks(context)
                : List.of());
          }
        }
        recipes.add(new RecipeView.Recipe(result, List.copyOf(cells)));
      }
    }
    // The numeric registry id gives an order that follows item registration, not the recipe book's
    // order.
    recipes.sort(Comparator.comparingInt(r -> BuiltInRegistries.ITEM.getId(r.result().getItem())));
    // The caller gets an unmodifiable copy.
    return List.copyOf(recipes);
  }
}
