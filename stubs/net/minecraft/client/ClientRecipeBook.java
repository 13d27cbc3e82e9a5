// Plain stand-in for the host's ClientRecipeBook.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.recipebook.RecipeCollection;

/** The recipes the server has shown the player, grouped in collections. */
public class ClientRecipeBook {
	private final List<RecipeCollection> collections = new ArrayList<>();

	public List<RecipeCollection> getCollections() { return collections; }
}
