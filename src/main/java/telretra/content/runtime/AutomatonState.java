package telretra.content.runtime;

/** Where an automaton stands in its run. */
public enum AutomatonState {
    /** Ready for a slice. */
    RUNNABLE,
    /** Waiting for its world action to complete. */
    BLOCKED,
    /** The program ended. */
    HALTED,
    /** The program or its body failed. */
    FAULTED,
    /** Stopped by the watchdog for computing without progress. */
    OVERHEATED;

    /** Whether the scheduler may give it a slice. */
    public boolean isRunnable() {
        // Only RUNNABLE gets slices; BLOCKED is neither runnable nor terminal, as it waits on its
        // action.
        return this == RUNNABLE;
    }

    /** Whether the run is over. */
    public boolean isTerminal() {
        // The three end states; none of them leads back to RUNNABLE here.
        return this == HALTED || this == FAULTED || this == OVERHEATED;
    }
}
