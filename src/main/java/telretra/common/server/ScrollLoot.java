package telretra.common.server;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Which loot tables hide a Code Scroll, and how often. */
public final class ScrollLoot {

    /** The game's own chest tables, by id, with the chance of one scroll. */
    private static final Map<String, Float> CHANCES = Map.of(
            "minecraft:chests/simple_dungeon", 0.25F,
            "minecraft:chests/abandoned_mineshaft", 0.15F,
            "minecraft:chests/stronghold_library", 0.5F,
            "minecraft:chests/village/village_cartographer", 0.2F);

    private ScrollLoot() {
    }

    /**
     * The scroll chance of a table, or null for none. Only the game's own tables qualify, not a
     * datapack's replacement of one.
     */
    public static @Nullable Float chance(String lootTableId, boolean builtin) {
        // A non-builtin table gets no scroll even if its id is listed; Map.get gives null for
        // unlisted ids. For example, 0.25 means one chest in four.
        return builtin ? CHANCES.get(lootTableId) : null;
    }
}
