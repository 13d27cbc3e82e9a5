package telretra.common.workshop;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

import telretra.common.TelretraContent;
import telretra.common.arena.ArenaBuilder;
import telretra.common.arena.TelretraArena;
import telretra.common.automaton.MinerEntity;
import telretra.common.content.LoadedContent;
import telretra.compat.world.Compat;
import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.world.BlockPattern;
import telretra.content.world.Region;

/**
 * The Workshop: a hall built from the {@code telretra:workshop} arena's layout
 * and template. Its anchors — beacon, chest and miner bay — are the arena's
 * named regions and spawns.
 */
public final class Workshop {
    /** Chat line for the first placement of a beacon. */
    public static final String WELCOME_KEY = "ui.telretra.workshop.welcome";

    /** Chat line when the workshop content cannot be built. */
    public static final String MISSING_KEY = "ui.telretra.workshop.missing";

    /** Chat line for a beacon refused because the footprint is not free. */
    public static final String BLOCKED_KEY = "ui.telretra.workshop.blocked";

    /** The workshop arena's content id. */
    public static final ContentId ID = ContentId.parse("telretra:workshop");

    /** The spawn point in the bay where the resident miner is placed. */
    public static final String BAY_SPAWN = "bay";

    public static final String BAY_REGION = "bay";

    public static final String CHEST_REGION = "chest";

    public static final String BEACON_REGION = "beacon";

    private Workshop() {
    }

    /**
     * Builds the Workshop in {@code level} with its origin on {@code origin}.
     * Stock placement also puts an egg in the chest and a miner in the bay.
     */
    public static void place(ServerLevel level, BlockPos origin, boolean stock) {
        place(level, origin, arena(level.getServer()), stock);
    }

    /**
     * Builds {@code arena}'s shell at {@code origin}. A non-stock placement
     * leaves out the system's blocks, keeps the beacon cell and restores the
     * non-replaceable blocks of the bottom row afterwards.
     */
    public static void place(ServerLevel level, BlockPos origin, Arena arena, boolean stock) {
        BlockPattern pattern = layout(arena);
        Region beacon = region(arena, BEACON_REGION);
        Region bounds = arena.bounds();

        Map<BlockPos, BlockState> floor = new LinkedHashMap<>();
        // The floor is captured before the template is placed, because placing it would overwrite
        // these blocks.
        if (!stock) {
            // Remember the existing floor so it can be put back after the shell.
            for (telretra.content.world.BlockPos pos : bounds.positions()) {
                BlockPos at = ArenaBuilder.toLevel(origin, pos);
                BlockState state = level.getBlockState(at);
                // Replaceable floor blocks such as grass are not kept and end up as whatever the
                // shell builds.
                if (pos.y() == bounds.min().y() && !Compat.replaceable(state)) {
                    floor.put(at, state);
                }
            }
        }

        // A non-stock placement builds the shell without the system's blocks.
        ArenaBuilder.placeTemplate(
            level,
            origin,
            arena,
            stock
            ? List.of()
            : List.of(
                TelretraContent.TERMINAL,
                TelretraContent.MISSION_BOARD,
                TelretraContent.SKILL_TREE,
                TelretraContent.CODEX,
                TelretraContent.WORKSHOP_BEACON
            )
        );

        // Clear the layout's air cells; a non-stock placement also clears the
        // system's cells other than the beacon.
        for (telretra.content.world.BlockPos pos : bounds.positions()) {
            telretra.content.world.BlockState cell = pattern.blockAt(pos);
            // The beacon cell is spared so the beacon just placed by the player survives the
            // build.
            if (cell.isAir() || (!stock && telretra(cell) && !beacon.contains(pos))) {
                // Flag 2 sends the change to clients without neighbour block updates.
                level.setBlock(ArenaBuilder.toLevel(origin, pos), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }

        // This runs last so the restored floor overrides both the template and the air clearing.
        floor.forEach((at, state) -> level.setBlock(at, state, Block.UPDATE_CLIENTS));

        if (!stock) {
            return;
        }

        // One miner egg in the chest.
        Region chest = region(arena, CHEST_REGION);
        if (
            level.getBlockEntity(ArenaBuilder.toLevel(origin, chest.min()))
                instanceof BaseContainerBlockEntity container
        ) {
            // Slot 0 is overwritten, so any item already in it is replaced.
            container.setItem(0, new ItemStack(TelretraContent.MINER_EGG));
        }

        // Spawn a miner in the bay only if none is there yet.
        Region bay = region(arena, BAY_REGION);
        AABB bayBox = Compat.fullBlocks(ArenaBuilder.toLevel(origin, bay.min()), ArenaBuilder.toLevel(origin, bay.max()));
        // Placing again does not add a second miner while one still stands in the bay.
        if (!level.getEntitiesOfClass(MinerEntity.class, bayBox).isEmpty()) {
            return;
        }

        Arena.SpawnPoint spawn = spawn(arena, BAY_SPAWN);
        MinerEntity miner = Compat.summon(TelretraContent.MINER, level);
        if (miner == null) {
            throw new IllegalStateException("Miner entity type cannot be instantiated");
        }
        miner.placeAt(ArenaBuilder.toLevel(origin, spawn.position()), spawn.facing());
        level.addFreshEntity(miner);
    }

    /** The size of the workshop arena. */
    public static telretra.content.world.BlockPos size(MinecraftServer server) {
        return arena(server).size();
    }

    /**
     * Whether the workshop can be built at {@code origin}: every cell is in
     * world bounds and loaded, the bottom row holds no block entity, and every
     * other cell is replaceable and, where the layout builds a block,
     * unobstructed. Never fits in the TelretraArena dimension.
     */
    public static boolean fits(ServerLevel level, BlockPos origin) {
        Arena arena = arena(level.getServer());
        BlockPattern pattern = layout(arena);
        // A missing template is an error rather than a "does not fit", so callers can report
        // missing content.
        if (ArenaBuilder.template(level, arena).isEmpty()) {
            throw new IllegalStateException("No structure " + arena.template() + " for " + ID);
        }
        if (level.dimension().equals(TelretraArena.key())) {
            return false;
        }
        Region bounds = arena.bounds();
        for (telretra.content.world.BlockPos pos : bounds.positions()) {
            BlockPos at = ArenaBuilder.toLevel(origin, pos);
            if (!level.isInWorldBounds(at) || !level.isLoaded(at)) {
                return false;
            }
            BlockState state = level.getBlockState(at);
            telretra.content.world.BlockState cell = pattern.blockAt(pos);
            boolean built = !cell.isAir() && !telretra(cell);
            // The bottom row may stand on anything but a block entity.
            boolean floor = pos.y() == bounds.min().y();
            // Floor cells only have to be free of block entities. Every other cell has to be
            // replaceable, and a cell the layout fills with a non-telretra block also needs no entity
            // in its block space.
            if (floor ? state.hasBlockEntity() : !Compat.replaceable(state) || (built
                && !level.isUnobstructed(
                null,
                Shapes.block().move(at.getX(), at.getY(), at.getZ())
            ))) {
                return false;
            }
        }
        return true;
    }

    /** The origin that puts the arena's beacon region on {@code beacon}. */
    public static BlockPos originAround(MinecraftServer server, BlockPos beacon) {
        telretra.content.world.BlockPos local = region(arena(server), BEACON_REGION).min();
        // For example, with the beacon region's minimum at (3,0,3) and the beacon at (100,64,100),
        // the origin is (97,64,97).
        return beacon.offset(-local.x(), -local.y(), -local.z());
    }

    private static Arena arena(MinecraftServer server) {
        return LoadedContent.of(server).arena(ID).orElseThrow(() -> new IllegalStateException("No arena " + ID + " in the loaded content"));
    }

    private static BlockPattern layout(Arena arena) {
        return arena.embeddedLayout()
            .orElseThrow(() -> new IllegalStateException(arena.id() + " has no layout"))
            .pattern();
    }

    private static boolean telretra(telretra.content.world.BlockState cell) {
        // Any block in the "telretra" namespace counts as a system block, not only the five listed in
        // place.
        return cell.id().namespace().equals("telretra");
    }

    private static Region region(Arena arena, String name) {
        return arena.region(name).orElseThrow(() -> new IllegalStateException(ID + " has no '" + name + "' region"));
    }

    private static Arena.SpawnPoint spawn(Arena arena, String name) {
        return arena.spawn(name).orElseThrow(() -> new IllegalStateException(ID + " has no '" + name + "' spawn"));
    }
}
