package telretra.content.objective;

import java.util.List;
import java.util.Set;

/**
 * The verdict of one evaluation.
 *
 * @param objectives one result per mission objective, in order
 * @param failures   why the run failed, in words; empty when it succeeded
 * @param stars      the ids of the stars earned
 * @param variants   the verdict of each variant judged, the evaluated one first
 */
public record MissionReport(
        boolean succeeded,
        List<ObjectiveResult> objectives,
        List<String> failures,
        Set<String> stars,
        RunStatistics statistics,
        List<VariantVerdict> variants) {

    /** Whether one objective is met, and what was found. */
    public record ObjectiveResult(int objective, boolean met, String detail) {}

    /** Whether the run of one variant passed. */
    public record VariantVerdict(String variant, boolean passed) {}

    public MissionReport {
        // The star set is copied with Set.copyOf, which keeps no iteration order.
        objectives = List.copyOf(objectives);
        failures = List.copyOf(failures);
        stars = Set.copyOf(stars);
        variants = List.copyOf(variants);
    }

    /** This report carrying the given variant verdicts. */
    public MissionReport withVariants(List<VariantVerdict> verdicts) {
        // The success flag is kept as it is; the new verdicts do not change it.
        return new MissionReport(succeeded, objectives, failures, stars, statistics, verdicts);
    }
}
