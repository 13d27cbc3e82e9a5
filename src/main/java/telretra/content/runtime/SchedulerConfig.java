package telretra.content.runtime;

/**
 * The scheduler's settings.
 *
 * @param budget where the slices run
 * @param watchdogTicks ticks of full budget without progress before an automaton overheats; 0
 *     disables the watchdog
 */
public record SchedulerConfig(SliceBudget budget, int watchdogTicks) {

    /** Slices run one after another on the calling thread: headless runs. */
    public SchedulerConfig(int watchdogTicks) {
        // Headless runs take the sequential budget: every slice runs on this thread, with no time
        // limit.
        this(SliceBudget.SEQUENTIAL, watchdogTicks);
    }
}
