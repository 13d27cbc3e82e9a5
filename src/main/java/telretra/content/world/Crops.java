package telretra.content.world;

import telretra.content.ContentId;

/** The farming rules: wheat seeds planted on farmland grow into wheat, harvested at age 7. */
public final class Crops {

    /** What planting takes: one seed. */
    public static final ItemStack SEED = new ItemStack(new ContentId("minecraft", "wheat_seeds"), 1);

    /** What harvesting a ripe crop gives. */
    public static final ItemStack HARVEST = new ItemStack(new ContentId("minecraft", "wheat"), 1);

    /** A freshly planted crop (age 0, the default). */
    public static final BlockState PLANTED = new BlockState(new ContentId("minecraft", "wheat"));

    private static final ContentId SOIL = new ContentId("minecraft", "farmland");

    private Crops() {}

    /** Whether {@code state} is a crop ready to harvest. */
    public static boolean ripe(BlockState state) {
        // Age is compared as the text "7". A state without an age property, which is age 0 by
        // default, is never ripe.
        return state.id().equals(PLANTED.id()) && "7".equals(state.properties().get("age"));
    }

    /** Whether a seed may go into {@code at}, standing on {@code below}. */
    public static boolean canPlant(BlockState at, BlockState below) {
        // Only the soil's block id counts; its properties are ignored.
        return at.isAir() && below.id().equals(SOIL);
    }
}
