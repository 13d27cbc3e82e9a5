package telretra.compat.recipe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A source of the mod's crafting recipes, each laid out as a 3x3 grid.
 */
public interface RecipeView {
  /**
   * One recipe: the result and nine cells in row order, each holding the
   * stacks that can fill it, empty where the shape leaves no ingredient.
   */
  record Recipe(ItemStack result, List<List<ItemStack>> cells) {
    /** Lays a shaped recipe's width by height ingredients into the 3x3 grid. */
    public static Recipe shaped(ItemStack result, int width, int height, List<List<ItemStack>> ingredients) {
      List<List<ItemStack>> cells = new ArrayList<>();
      for (int y = 0; y < 3; y++) {
        for (int x = 0; x < 3; x++) {
          // Expects exactly width times height ingredients in row order; fewer throws on lookup.
          cells.add(x < width && y < height ? ingredients.get(y * width + x) : List.of());
        }
      }
      return new Recipe(result, List.copyOf(cells));
    }

    /*
    The ingredients the grid asks for: cells with the same items collapse into
    one entry, counted, in the order they first appear.
    */
    public List<Need> needs() {
      // Keyed by the item list in order, so cells with the same items in a different order count
      // as different needs.
      Map<List<Item>, Need> needs = new LinkedHashMap<>();
      for (List<ItemStack> cell : cells) {
        if (cell.isEmpty()) continue;
        List<Item> key = cell.stream().map(ItemStack::getItem).toList();
        Need seen = needs.get(key);
        // The stored choices are those of the latest matching cell; the count is one more than
        // before, so three plank cells give one need of 3.
        needs.put(key, new Need(cell, seen == null ? 1 : seen.count() + 1));
      }
      return List.copyOf(needs.values());
    }
  }

  /**
   * One distinct ingredient: the stacks that can fill it and how many cells
   * ask for it.
   */
  record Need(List<ItemStack> choices, int count) {}

  List<Recipe> recipes(Minecraft minecraft);
}
