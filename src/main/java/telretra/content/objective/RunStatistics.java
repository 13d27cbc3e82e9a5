package telretra.content.objective;

import java.util.List;
import java.util.Set;

/**
 * What a run measured.
 *
 * @param memoryPeak   the largest memory any bot's machine used, in bytes
 * @param sourceLines  the program's source lines; 0 when not measured
 * @param usedFeatures the language feature ids the program uses
 * @param consoles     each bot's console output, in bot order
 * @param cases        the function-test results
 */
public record RunStatistics(
        long cycles,
        long memoryPeak,
        long ticks,
        int faults,
        int sourceLines,
        Set<String> usedFeatures,
        List<SafetyViolation> violations,
        List<String> consoles,
        List<CaseResult> cases) {

    /**
     * A safety rule broken at a tick by a bot: {@code region} names the forbidden or protected
     * region, or is {@link #AREA} for a block placed outside the arena.
     */
    public record SafetyViolation(long tick, long actor, String region) {

        /**
         * The region name a violation carries for a block placed outside the arena. The engine
         * words it apart from real regions.
         */
        public static final String AREA = "area";
    }

    /**
     * One function-test case.
     *
     * @param objective the index of its objective in the mission
     * @param call      how it is shown: the call and its expected value, or {@code #n} when hidden
     * @param detail    what happened, {@code passed} when it passed
     */
    public record CaseResult(int objective, String call, boolean hidden, boolean passed, String detail) {}

    public RunStatistics {
        // Copies keep the record immutable; a null element throws here.
        usedFeatures = Set.copyOf(usedFeatures);
        violations = List.copyOf(violations);
        consoles = List.copyOf(consoles);
        cases = List.copyOf(cases);
    }

    /** The statistics of a run the scheduler measured only in cycles, ticks and violations. */
    public static RunStatistics scheduled(long cycles, long ticks, List<SafetyViolation> violations) {
        // Memory, faults and source lines are 0, and features, consoles and cases are empty. A
        // function-test objective judged with these fails as untested, and any line limit on a
        // star passes.
        return new RunStatistics(cycles, 0L, ticks, 0, 0, Set.of(), violations, List.of(), List.of());
    }
}
