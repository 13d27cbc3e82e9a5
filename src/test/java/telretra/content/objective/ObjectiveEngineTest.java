/*
 * Runs the objective engine on two missions of the builtin pack, the tunnel and the wall. It feeds
 * in a world snapshot, made from the arena's embedded layout plus edits, and hand-built run
 * statistics. The reports are checked for success, stars, failure messages, variant verdicts and
 * changed protected regions. One engine per mission is reused across its evaluations.
 */
package telretra.content.objective;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.Mission;
import telretra.content.pack.ContentPack;
import telretra.content.pack.TestPacks;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.EntityState;
import telretra.content.world.WorldSnapshot;

class ObjectiveEngineTest {

    private final ContentPack pack = TestPacks.builtin();
    /**
     * Built from the pack's own targets, which the engine compares arena regions against, as the
     * tunnel failure message shows.
     */
    private final TargetResolver targets = TargetResolver.fromPack(pack.targets());

    private Mission mission(String id) {
        return pack.missions().get(ContentId.parse(id));
    }

    private Arena arena(Mission mission) {
        return pack.arenas().get(mission.arena());
    }

    /** The arena's layout with some cells changed, and one bot standing at {@code bot}. */
    private static WorldSnapshot snapshot(Arena arena, Map<BlockPos, BlockState> changes, BlockPos bot) {
        // The layout is copied before editing; an AIR change deletes the cell instead of storing
        // air, so a dug cell reads like any empty one.
        Map<BlockPos, BlockState> blocks = new HashMap<>(arena.embeddedLayout().orElseThrow().pattern().blocks());
        changes.forEach((pos, state) -> {
            if (state.isAir()) {
                blocks.remove(pos);
            } else {
                blocks.put(pos, state);
            }
        });
        // One miner with entity id 1, facing east, is the only bot in the snapshot.
        EntityState entity = new EntityState(1L, ContentId.parse("telretra:miner"), bot, Direction.EAST);
        return new WorldSnapshot(5L, arena.bounds(), blocks, List.of(entity), Map.of(), Map.of());
    }

    private static RunStatistics stats(long cycles, long ticks, int lines, List<RunStatistics.SafetyViolation> violations,
            List<RunStatistics.CaseResult> cases) {
        // Only cycles, ticks, lines, violations and case results vary; the other counters are zero
        // and the other collections empty.
        return new RunStatistics(cycles, 0L, ticks, 0, lines, Set.of(), violations, List.of(), cases);
    }

    @Test
    void judgesTheTunnelMission() {
        Mission tunnel = mission("telretra:act1/tunnel");
        Arena arena = arena(tunnel);
        // Clearing the cells at x 2 and 3 opens the tunnel, and the bot ends on the exit cell at x
        // 5.
        Map<BlockPos, BlockState> dug = Map.of(new BlockPos(2, 1, 1), BlockState.AIR, new BlockPos(3, 1, 1), BlockState.AIR);
        BlockPos exit = new BlockPos(5, 1, 1);

        ObjectiveEngine engine = new ObjectiveEngine(tunnel, arena, targets);
        MissionReport won = engine.evaluate(snapshot(arena, dug, exit), stats(900, 30, 11, List.of(), List.of()));
        assertTrue(won.succeeded(), won.failures().toString());
        // At 30 ticks and 11 lines all three stars are earned; at 61 ticks and 13 lines only
        // 'done' is left.
        assertEquals(Set.of("done", "swift", "short"), won.stars());
        assertEquals(List.of(new MissionReport.VariantVerdict("default", true)), won.variants());
        assertEquals(Set.of("done"), engine.evaluate(snapshot(arena, dug, exit),
                stats(900, 61, 13, List.of(), List.of())).stars());

        // With the cell at x 3 still standing the tunnel misses its target by exactly one block,
        // and the failed run earns no star.
        MissionReport blocked = engine.evaluate(snapshot(arena, Map.of(new BlockPos(2, 1, 1), BlockState.AIR), exit),
                stats(900, 30, 11, List.of(), List.of()));
        assertFalse(blocked.succeeded());
        assertEquals(Set.of(), blocked.stars());
        assertEquals(List.of("'tunnel' differs from telretra:act1/tunnel_clear in 1 block(s)"), blocked.failures());

        Map<BlockPos, BlockState> broken = new HashMap<>(dug);
        // Also clearing a wall cell at z 0 leaves the tunnel right but changes 'walls', which
        // becomes the only failure.
        broken.put(new BlockPos(4, 1, 0), BlockState.AIR);
        MissionReport vandal = engine.evaluate(snapshot(arena, broken, exit), stats(900, 30, 11, List.of(), List.of()));
        assertFalse(vandal.succeeded());
        assertEquals(List.of("the protected region 'walls' was changed"), vandal.failures());
        assertEquals(List.of("walls"), engine.protectedChanges(snapshot(arena, broken, exit)));
        // With the bot one cell short of the exit and zero statistics, more than the cases is
        // missing, so completeButCases is false.
        assertFalse(ObjectiveEngine.completeButCases(tunnel,
                engine.evaluate(snapshot(arena, dug, new BlockPos(4, 1, 1)), stats(0, 0, 0, List.of(), List.of()))));
    }

    @Test
    void wallMissionWeighsCasesCyclesAndViolations() {
        Mission wall = mission("telretra:act2/wall");
        Arena arena = arena(wall);
        BlockState brick = BlockState.of("minecraft:stone_bricks");
        // Three stone bricks along z 3, from x 1 to 3, finish the wall.
        Map<BlockPos, BlockState> built = Map.of(new BlockPos(1, 1, 3), brick, new BlockPos(2, 1, 3), brick,
                new BlockPos(3, 1, 3), brick);
        WorldSnapshot done = snapshot(arena, built, new BlockPos(3, 1, 2));
        List<RunStatistics.CaseResult> passed = List.of(new RunStatistics.CaseResult(1, "#1", true, true, "passed"));
        ObjectiveEngine engine = new ObjectiveEngine(wall, arena, targets);

        assertTrue(engine.evaluate(done, stats(1000, 40, 0, List.of(), passed)).succeeded());
        MissionReport untested = engine.evaluate(done, stats(1000, 40, 0, List.of(), List.of()));
        // With the layout met, a run with no case results fails only for being untested, so
        // completeButCases holds.
        assertEquals(List.of("'blocks_needed' was not tested"), untested.failures());
        assertTrue(ObjectiveEngine.completeButCases(wall, untested));
        MissionReport failedCase = engine.evaluate(done, stats(1000, 40, 0, List.of(),
                List.of(passed.getFirst(), new RunStatistics.CaseResult(1, "#2", true, false, "returned another value"))));
        // One pass and one fail are reported as a count, not with the failing case's own message.
        assertEquals(List.of("'blocks_needed' passed 1 of 2 cases"), failedCase.failures());
        // The limit here is 50000 cycles, so a run of 60000 fails with both numbers in the
        // message.
        assertEquals(List.of("used 60000 cycles, more than 50000"),
                engine.evaluate(done, stats(60000, 40, 0, List.of(), passed)).failures());
        // Two 'edge' violations that differ only in their first value give one message, and the
        // 'area' violation reads as a block placed outside the arena.
        assertEquals(List.of("a bot entered the forbidden region 'edge'", "a block was placed outside the arena"),
                engine.evaluate(done, stats(1000, 40, 0, List.of(new RunStatistics.SafetyViolation(3, 1, "edge"),
                        new RunStatistics.SafetyViolation(4, 1, "edge"), new RunStatistics.SafetyViolation(4, 1, "area")),
                        passed)).failures());
    }
}
