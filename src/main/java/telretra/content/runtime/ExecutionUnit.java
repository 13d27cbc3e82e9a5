package telretra.content.runtime;

import telretra.content.world.WorldCommand;

/**
 * The guest behind an automaton: a VM or a scripted fake. The scheduler gives it slices of
 * cycles and feeds back the result of each world action it blocked on.
 */
public interface ExecutionUnit {

    /** How a blocking world action went. */
    record ActionResult(WorldCommand command, boolean succeeded) {}

    /** Runs for at most {@code cycleBudget} cycles. */
    ExecutionStatus run(long cycleBudget, ExecutionContext context);

    /** Runs one debugger step, within {@code cycleBudget} cycles. */
    ExecutionStatus step(long cycleBudget, ExecutionContext context);

    /** Delivers the result of the action the last slice blocked on. */
    void complete(ActionResult result);

    /** Told once when the watchdog stops the unit after {@code ticks} ticks without progress. */
    default void overheated(int ticks) {}

    /** Whether the last slice stopped at a debugger stop. */
    default boolean debugStopped() {
        // By default a unit has no debugger and never stops at one.
        return false;
    }

    /** Whether the unit waits for a line of input. */
    default boolean awaitingInput() {
        // By default a unit never waits for input.
        return false;
    }

    /** The largest guest memory footprint so far, in bytes. */
    default long peakMemoryBytes() {
        // 0 for a unit that does not track memory.
        return 0;
    }

    /** The cycles run so far. */
    default long cycles() {
        // 0 for a unit that does not count cycles.
        return 0;
    }

    /** The console output forwarded to the player so far. */
    default String forwardedConsole() {
        // Empty for a unit that forwards no console output.
        return "";
    }
}
