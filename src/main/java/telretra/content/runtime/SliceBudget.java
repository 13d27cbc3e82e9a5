package telretra.content.runtime;

import java.util.List;

/**
 * Where and for how long a tick's slices run: the seam that the server's wall-clock budget
 * implements, possibly spreading the slices over worker threads.
 */
public interface SliceBudget {

    /** Runs every slice in order on the calling thread, with no time limit: headless runs. */
    SliceBudget SEQUENTIAL = slices -> slices.forEach(Runnable::run);

    /**
     * Runs one tick's slices, in any order or in parallel, and returns once every one has run
     * or been skipped. A slice skipped for want of time leaves its automaton for the next tick.
     * Slices never throw.
     */
    void runSlices(List<Runnable> slices);
}
