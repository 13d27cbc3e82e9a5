package telretra.compat.world;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Server-side helpers over the world and its players.
 */
public final class Compat {
    private Compat() {}

    /** A system chat message to {@code player}. */
    public static void tell(ServerPlayer player, Component message) {
        player.sendSystemMessage(message);
    }

    /** A new entity, not yet added to {@code level}; null when the type cannot be made. */
    public static <T extends Entity> @Nullable T summon(EntityType<T> type, ServerLevel level) {
        // The entity still has to be added to the level before it appears.
        return type.create(level, EntitySpawnReason.MOB_SUMMONED);
    }

    /** As {@link #summon}, spawned by using an item. */
    public static <T extends Entity> @Nullable T summonFromItem(EntityType<T> type, ServerLevel level) {
        // Differs from summon only in the spawn reason it records.
        return type.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
    }

    /** Whether placing a block may overwrite {@code state}. */
    public static boolean replaceable(BlockState state) {
        return state.canBeReplaced();
    }

    /** Every loaded entity of the class that passes {@code filter}. */
    public static <T extends Entity> List<T> entities(ServerLevel level, Class<T> type, Predicate<? super T> filter) {
        // Scans every loaded entity in the level; the overload taking a box limits the search to
        // that box.
        return level.getEntities(EntityTypeTest.forClass(type), filter);
    }

    /** The entities of the class inside {@code box} that pass {@code filter}. */
    public static <T extends Entity> List<T> entities(ServerLevel level, Class<T> type, AABB box, Predicate<? super T> filter) {
        // Subclasses of type match as well.
        return level.getEntitiesOfClass(type, box, filter);
    }

    /** Reports a bot's break or place as a game event, so the world's listeners see it. */
    public static void blockEvent(ServerLevel level, BlockEvent event, BlockPos pos, Entity actor, BlockState state) {
        // Only DESTROY maps to BLOCK_DESTROY; every other value is reported as a place.
        level.gameEvent(event == BlockEvent.DESTROY ? GameEvent.BLOCK_DESTROY : GameEvent.BLOCK_PLACE, pos,
                new GameEvent.Context(actor, state));
    }

    /** Whether the entities of the packed chunk are loaded and ticking. */
    public static boolean ticksWithEntities(ServerLevel level, long chunk) {
        // chunk is a ChunkPos packed into a long; it is unpacked into x and z to rebuild the
        // position.
        return level.areEntitiesActuallyLoadedAndTicking(new ChunkPos(ChunkPos.getX(chunk), ChunkPos.getZ(chunk)));
    }

    /** The integrated server's host; empty on a dedicated server. */
    public static Optional<UUID> singleplayerOwner(MinecraftServer server) {
        // A dedicated server has no host, so its owner id is never consulted.
        return server.isDedicatedServer() ? Optional.empty() : server.getSingleplayerOwner();
    }

    public static boolean isSingleplayerOwner(MinecraftServer server, ServerPlayer player) {
        // False on a dedicated server, when there is no host, or when the ids differ.
        return singleplayerOwner(server).filter(player.getUUID()::equals).isPresent();
    }

    /** Moves {@code player} to the spawn of {@code level}. */
    public static void sendToSpawn(ServerPlayer player, ServerLevel level) {
        BlockPos spawn = level.getSharedSpawnPos();
        // Adding 0.5 on x and z centres the player on the spawn block; the player's yaw and pitch
        // are kept.
        player.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, player.getYRot(), player.getXRot());
    }

    /** Whether {@code pos} is within the player's block reach plus {@code buffer}. */
    public static boolean reachesBlock(ServerPlayer player, BlockPos pos, double buffer) {
        // buffer widens the player's normal reach; it does not replace it.
        return player.isWithinBlockInteractionRange(pos, buffer);
    }

    /** Places {@code template} with its corner and pivot at {@code origin}, its randomness seeded by {@code seed}. */
    public static void place(StructureTemplate template, ServerLevel level, BlockPos origin,
                             StructurePlaceSettings settings, long seed, int flags) {
        // origin serves as both position and pivot, so any rotation or mirroring in settings turns
        // about the corner. The same seed gives the same random choices.
        template.placeInWorld(level, origin, origin, settings, RandomSource.create(seed), flags);
    }

    /** The box that holds both blocks whole. */
    public static AABB fullBlocks(BlockPos min, BlockPos max) {
        // Taking min and max on each axis means the two corners may come in either order. Adding 1
        // on the far side takes the far block in whole: blocks (0,0,0) and (2,1,0) give a box from
        // (0,0,0) to (3,2,1).
        return new AABB(Math.min(min.getX(), max.getX()), Math.min(min.getY(), max.getY()), Math.min(min.getZ(), max.getZ()),
                Math.max(min.getX(), max.getX()) + 1, Math.max(min.getY(), max.getY()) + 1, Math.max(min.getZ(), max.getZ()) + 1);
    }
}
