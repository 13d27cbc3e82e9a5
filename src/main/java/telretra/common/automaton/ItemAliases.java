package telretra.common.automaton;

import java.util.Map;

import telretra.content.ContentId;

/**
 * Maps the content side's item ids to the level's. A dug block drops an item named like the
 * block; where the game gives a player something else for it, a bot gets the same.
 */
public final class ItemAliases {

	/**
	 * These are block ids whose player drop differs; any other id maps to itself. Map.of takes at
	 * most ten pairs and throws on a repeated key.
	 */
	private static final Map<ContentId, ContentId> ALIASES = Map.of(
		minecraft("stone"), minecraft("cobblestone"),
		minecraft("deepslate"), minecraft("cobbled_deepslate"),
		minecraft("grass_block"), minecraft("dirt"),
		minecraft("farmland"), minecraft("dirt"));

	private ItemAliases() {
	}

	/** The level's item for a content item; the id itself when it has no alias. */
	public static ContentId level(ContentId contentItem) {
		return ALIASES.getOrDefault(contentItem, contentItem);
	}

	private static ContentId minecraft(String path) {
		return new ContentId("minecraft", path);
	}
}
