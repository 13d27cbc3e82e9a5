package telretra.content.quest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.Quest;
import telretra.content.objective.MissionReport;
import telretra.content.objective.ObjectiveEngine;
import telretra.content.objective.RunStatistics;
import telretra.content.objective.TargetResolver;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.WorldCommand;
import telretra.content.world.WorldSnapshot;

/**
 * Evaluates a quest's {@link Quest.Run} against the headless objective engine.
 *
 * <p>The arena's blocks are read from the world through a {@link Frame}, which maps between the
 * arena's local coordinates and the world; blocks the run did not change are marked
 * {@link #UNTOUCHED}.
 */
public final class QuestCheck {

    private QuestCheck() {}

    /** An arena placed in the world: where its spawn stands and how many quarter turns it is rotated. */
    public record Frame(BlockPos anchor, int quarterTurns, BlockPos spawn) {

        public Frame {
            if (quarterTurns < 0 || quarterTurns > 3) {
                throw new IllegalArgumentException("quarterTurns must be 0 to 3, got " + quarterTurns);
            }
        }

        /** The frame a bot standing at {@code spawn}, facing {@code facing}, has placed the arena in. */
        public static Frame of(Arena arena, BlockPos spawn, Direction facing) {
            var marked = spawnOf(arena);
            // Adding 4 before the modulo keeps the result in 0 to 3 when the facing value is lower
            // than the marked one; a marked value 3 and facing 1 give (1 - 3 + 4) % 4 = 2.
            return new Frame(spawn, ((facing.value() - marked.facing().value()) + 4) % 4, marked.position());
        }

        /** A frame with no turn, for arenas taken as they stand. */
        public static Frame identity(Arena arena) {
            var pos = spawnOf(arena).position();
            return new Frame(pos, 0, pos);
        }

        public BlockPos toWorld(BlockPos local) {
            // The offset is taken from the arena's own spawn, turned, then placed at the anchor,
            // so the local spawn maps to the anchor.
            return anchor.plus(rotate(minus(local, spawn), quarterTurns));
        }

        public BlockPos toLocal(BlockPos world) {
            // (4 - quarterTurns) % 4 is the inverse turn, with 0 staying 0 rather than becoming 4,
            // so toLocal undoes toWorld.
            return spawn.plus(rotate(minus(world, anchor), (4 - quarterTurns) % 4));
        }

        public Direction toLocal(Direction world) {
            // Directions turn opposite to positions here, mapping world facing back into arena
            // orientation.
            return Direction.fromValue((world.value() - quarterTurns + 4) % 4);
        }

        private static Arena.SpawnPoint spawnOf(Arena arena) {
            return arena.spawn("bot").orElseThrow(() ->
                    new IllegalArgumentException("Arena '" + arena.id() + "' has no 'bot' spawn"));
        }

        private static BlockPos minus(BlockPos a, BlockPos b) {
            return new BlockPos(a.x() - b.x(), a.y() - b.y(), a.z() - b.z());
        }

        /** Rotates a quarter turn about the vertical axis per step: (x, z) becomes (-z, x). */
        private static BlockPos rotate(BlockPos pos, int turns) {
            var x = pos.x();
            var z = pos.z();
            // With turns of 0 to 3, enforced by the constructor, the loop runs at most three
            // times; (1, 0) becomes (0, 1) after one step.
            for (var i = 0; i < turns; i++) {
                var rotatedX = -z;
                z = x;
                x = rotatedX;
            }
            return new BlockPos(x, pos.y(), z);
        }
    }

    /** Stands in for every arena block the run did not change. */
    public static final BlockState UNTOUCHED = BlockState.of("telretra:untouched");

    /** Where a command changed a block, or null for a command that changes none. */
    public static @Nullable BlockPos changedBy(WorldCommand command) {
        return switch (command) {
            case WorldCommand.DigBlock dig -> dig.pos();
            case WorldCommand.PlaceBlock place -> place.pos();
            case WorldCommand.UseItem use -> use.pos();
            case WorldCommand.SetBlock set -> set.pos();
            default -> null;
        };
    }

    /** The items whose count rose from {@code start} to {@code end}, with the amount gained. */
    public static Map<ContentId, Integer> gained(Map<ContentId, Integer> start, Map<ContentId, Integer> end) {
        Map<ContentId, Integer> gained = new TreeMap<>();
        end.forEach((item, count) -> {
            // Items present in start but absent from end are never reported, since only end's
            // entries are visited.
            var more = count - start.getOrDefault(item, 0);
            if (more > 0) {
                gained.put(item, more);
            }
        });
        return gained;
    }

    public static MissionReport check(Quest quest, TargetResolver targets, Frame frame,
                                      Function<BlockPos, BlockState> world, Set<BlockPos> changed,
                                      EntityState bot, int slots, Map<ContentId, Integer> gained) {
        var run = quest.run();
        if (run == null) {
            throw new IllegalArgumentException("Quest '" + quest.id() + "' has no run goal");
        }
        var arena = run.arena();
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        for (var local : arena.bounds().positions()) {
            // Only blocks the run changed are read from the world; the rest become UNTOUCHED, so
            // objectives see what the run did rather than what was already there.
            var state = changed.contains(frame.toWorld(local)) ? world.apply(frame.toWorld(local)) : UNTOUCHED;
            // Air is left out of the map, so an air block and one absent from it read the same in
            // the snapshot.
            if (!state.isAir()) {
                blocks.put(local, state);
            }
        }
        // The bot is given the fixed entity id 1 and placed in arena coordinates, matching the
        // inventory keyed by that id below.
        var remote = new EntityState(1L, run.model(), frame.toLocal(bot.position()), frame.toLocal(bot.facing()));
        var snapshot = new WorldSnapshot(0L, arena.bounds(), blocks, List.of(remote),
                Map.of(remote.id(), Inventory.of(slots, new TreeMap<>(gained))), Map.of());
        return new ObjectiveEngine(run.asMission(quest), arena, targets)
                .evaluate(snapshot, RunStatistics.scheduled(0L, 0L, List.of()));
    }
}
