/*
 * Turns a world snapshot and run statistics into a MissionReport. Each objective is judged in
 * order by a switch over its type, and every unmet one adds its detail to the failures. Safety
 * violations, protected-region changes and bot faults are then added, each region named only once.
 * Success means the failure list is empty, and stars are awarded only on success. The
 * protected-region baseline is shared state between calls: it comes from the arena's layout, or
 * else the first snapshot passed in becomes the start, so judging only an end snapshot for such an
 * arena reports no changes.
 */
package telretra.content.objective;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.world.BlockPattern;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Inventory;
import telretra.content.world.Region;
import telretra.content.world.WorldSnapshot;

/**
 * Judges a mission's objectives against snapshots of its arena, in arena coordinates.
 *
 * <p>A run succeeds when every objective is met, no safety rule was broken, no protected region
 * changed and no bot faulted; its stars are those whose limits the run kept. Protected regions
 * are compared with the arena's layout, or, for an arena without one, with the first snapshot
 * the engine sees.</p>
 */
public final class ObjectiveEngine {

    private final Mission mission;
    private final Arena arena;
    private final TargetResolver targets;
    /** Each protected region's blocks at the start, by region name; null until known. */
    private @Nullable Map<String, Map<BlockPos, BlockState>> baseline;

    public ObjectiveEngine(Mission mission, Arena arena, TargetResolver targets) {
        this.mission = mission;
        this.arena = arena;
        this.targets = targets;
        // Layout positions are used unchanged, so the layout's own origin is taken to be the
        // arena's origin.
        arena.embeddedLayout().ifPresent(layout -> baseline = protectedBlocks(layout.pattern()::blockAt));
    }

    /** Judges the snapshot as a run of the default variant. */
    public MissionReport evaluate(WorldSnapshot snapshot, RunStatistics statistics) {
        return evaluate(snapshot, statistics, Mission.Variant.DEFAULT);
    }

    /** Judges the snapshot as a run of the variant. */
    public MissionReport evaluate(WorldSnapshot snapshot, RunStatistics statistics, Mission.Variant variant) {
        // The loop index travels with each objective because function-test cases are matched to
        // their objective by that index, not by identity.
        List<MissionReport.ObjectiveResult> results = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        for (int i = 0; i < mission.objectives().size(); i++) {
            MissionReport.ObjectiveResult result = judge(i, mission.objectives().get(i), snapshot, statistics);
            results.add(result);
            if (!result.met()) {
                failures.add(result.detail());
            }
        }
        // A region is named once, whether the runner recorded its change or this engine saw it.
        Set<String> named = new HashSet<>();
        // Violations the runner recorded are added before the engine's own comparison, so a region
        // that appears in both lists is reported once, with the same message.
        for (RunStatistics.SafetyViolation violation : statistics.violations()) {
            if (named.add(violation.region())) {
                failures.add(broken(violation.region()));
            }
        }
        for (String region : protectedChanges(snapshot)) {
            if (named.add(region)) {
                failures.add(broken(region));
            }
        }
        if (statistics.faults() > 0) {
            failures.add(statistics.faults() + " bot(s) faulted");
        }
        boolean succeeded = failures.isEmpty();
        Set<String> stars = new TreeSet<>();
        // TreeSet keeps the star ids sorted; a failed run earns none, however fast it was.
        for (Mission.Star star : mission.stars()) {
            if (succeeded && earned(star, statistics)) {
                stars.add(star.id());
            }
        }
        // Only the judged variant's verdict is stored here; callers that judge other variants can
        // add theirs through withVariants.
        return new MissionReport(succeeded, results, failures, stars, statistics,
                List.of(new MissionReport.VariantVerdict(variant.id(), succeeded)));
    }

    /** Whether every objective but the function tests is met. */
    public static boolean completeButCases(Mission mission, MissionReport report) {
        // Each result's objective index is looked up in the given mission, so the report must come
        // from judging that same mission.
        return report.objectives().stream()
                .allMatch(result -> result.met()
                        || mission.objectives().get(result.objective()) instanceof Objective.FunctionTests);
    }

    /** The protected regions whose blocks differ from the start. */
    public List<String> protectedChanges(WorldSnapshot snapshot) {
        // Without a layout, the first snapshot seen here is kept as the start and compares equal
        // to itself, giving no changes.
        if (baseline == null) {
            baseline = protectedBlocks(snapshot::blockAt);
        }
        Map<String, Map<BlockPos, BlockState>> now = protectedBlocks(snapshot::blockAt);
        return baseline.keySet().stream().filter(region -> !baseline.get(region).equals(now.get(region))).toList();
    }

    private Map<String, Map<BlockPos, BlockState>> protectedBlocks(Function<BlockPos, BlockState> world) {
        // LinkedHashMap keeps the constraint's region order, so protectedChanges lists regions in
        // that order.
        Map<String, Map<BlockPos, BlockState>> blocks = new LinkedHashMap<>();
        for (String name : mission.constraints().protectedRegions()) {
            // A region the arena does not define protects nothing.
            arena.region(name).ifPresent(region -> {
                Map<BlockPos, BlockState> cells = new HashMap<>();
                region.positions().forEach(pos -> cells.put(pos, world.apply(pos)));
                blocks.put(name, cells);
            });
        }
        return blocks;
    }

    private String broken(String region) {
        // The arena sentinel is checked first; a region listed as both forbidden and protected is
        // reported as forbidden.
        if (region.equals(RunStatistics.SafetyViolation.AREA)) {
            return "a block was placed outside the arena";
        }
        if (mission.constraints().forbiddenRegions().contains(region)) {
            return "a bot entered the forbidden region '" + region + "'";
        }
        return "the protected region '" + region + "' was changed";
    }

    private static boolean earned(Mission.Star star, RunStatistics statistics) {
        // A limit of 0 means no limit. Example: maxTicks 200, maxCycles 0, ticks 180, cycles 9000
        // earns the star.
        return (star.maxTicks() == 0 || statistics.ticks() <= star.maxTicks())
                && (star.maxCycles() == 0 || statistics.cycles() <= star.maxCycles())
                && (star.maxLines() == 0 || statistics.sourceLines() <= star.maxLines());
    }

    private MissionReport.ObjectiveResult judge(
            int index, Objective objective, WorldSnapshot snapshot, RunStatistics statistics) {
        // This switch has no default, so it must cover every objective type; a new type needs a
        // case here. A null result means the objective is met.
        String missing = switch (objective) {
            case Objective.RegionMatches matches -> regionMatches(matches, snapshot);
            case Objective.EntityPresent present -> inRegion(present.region(), region ->
                    snapshot.entities().stream().anyMatch(entity -> region.contains(entity.position()))
                            ? null : "no bot stands in '" + present.region() + "'");
            case Objective.ChestContains chest -> inRegion(chest.region(), region -> {
                // Counts are summed over every container inside the region, so 3 in one chest and
                // 2 in another meet a demand for 5.
                Map<ContentId, Integer> held = new HashMap<>();
                snapshot.containers().forEach((pos, inventory) -> {
                    if (region.contains(pos)) {
                        inventory.counts().forEach((item, count) -> held.merge(item, count, Integer::sum));
                    }
                });
                return holds(held, chest.items()) ? null : "'" + chest.region() + "' does not hold " + chest.items();
            });
            // Unlike chests, inventories are not summed: a single bot must hold every wanted item
            // by itself.
            case Objective.InventoryContains wanted -> snapshot.inventories().values().stream()
                    .map(Inventory::counts)
                    .anyMatch(held -> holds(held, wanted.items())) ? null : "no bot holds " + wanted.items();
            case Objective.FunctionTests tests -> {
                List<RunStatistics.CaseResult> cases = statistics.cases().stream()
                        .filter(result -> result.objective() == index)
                        .toList();
                long passed = cases.stream().filter(RunStatistics.CaseResult::passed).count();
                // A function with no recorded cases fails as untested. Example: 3 of 4 passing
                // gives "passed 3 of 4 cases".
                yield cases.isEmpty() ? "'" + tests.function() + "' was not tested"
                        : passed == cases.size() ? null
                        : "'" + tests.function() + "' passed " + passed + " of " + cases.size() + " cases";
            }
            // The cap is inclusive: exactly cap.cycles() cycles still meets it.
            case Objective.MaxCycles cap -> statistics.cycles() <= cap.cycles() ? null
                    : "used " + statistics.cycles() + " cycles, more than " + cap.cycles();
        };
        return new MissionReport.ObjectiveResult(index, missing == null, missing == null ? "met" : missing);
    }

    /** What keeps the region from matching its target; null when it matches. */
    private @Nullable String regionMatches(Objective.RegionMatches matches, WorldSnapshot snapshot) {
        // An unknown target becomes a failure message rather than an exception.
        Optional<BlockPattern> target = targets.resolve(matches.target());
        if (target.isEmpty()) {
            return "no target " + matches.target();
        }
        return inRegion(matches.region(), region -> {
            BlockPattern pattern = target.get();
            int wrong = 0;
            // Only the pattern's own extent is checked, anchored at the region's minimum corner.
            // Example: local (1,0,2) in a region whose min is (10,64,5) is compared with world
            // (11,64,7). Air cells in the pattern must also be air in the world.
            for (BlockPos local : pattern.regionAt(new BlockPos(0, 0, 0)).positions()) {
                if (!snapshot.blockAt(region.min().plus(local)).equals(pattern.blockAt(local))) {
                    wrong++;
                }
            }
            return wrong == 0 ? null : "'" + matches.region() + "' differs from " + matches.target()
                    + " in " + wrong + " block(s)";
        });
    }

    private @Nullable String inRegion(String name, Function<Region, @Nullable String> check) {
        Optional<Region> region = arena.region(name);
        // An undefined region fails the objective with a message instead of throwing.
        return region.isEmpty() ? "the arena has no region '" + name + "'" : check.apply(region.get());
    }

    private static boolean holds(Map<ContentId, Integer> held, Map<ContentId, Integer> wanted) {
        // Missing items count as 0, and items that are not wanted are ignored.
        return wanted.entrySet().stream().allMatch(entry -> held.getOrDefault(entry.getKey(), 0) >= entry.getValue());
    }
}
