package telretra.content.runtime;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.content.world.Region;
import telretra.content.world.WorldCommand;

/**
 * The engine's mutable bookkeeping for one automaton. The only stateful execution type in
 * the model; everything else is a value.
 *
 * <p>{@link #model()} is a {@link AutomatonModel} (type + hardware), and the guest state lives
 * behind the interpreter-facing {@link ExecutionUnit} inside {@link #unit()}.
 */
public final class Automaton {

    /** Consecutive saturated slices after which {@link #throttled()} reports true. */
    public static final int THROTTLE_TICKS = 3;

    /** A world action in flight: the command plus the ticks it still consumes. */
    public record PendingAction(WorldCommand command, int remainingTicks, int durationTicks) {
        /**
         * Returns a new record rather than mutating, so a caller holding the old action still sees
         * its original remaining ticks.
         */
        PendingAction tick() {
            return new PendingAction(command, remainingTicks - 1, durationTicks);
        }
    }

    private final long sequence;
    private final long entityId;
    private final AutomatonModel model;
    private final ExecutionUnit unit;

    private AutomatonState state = AutomatonState.RUNNABLE;
    private @Nullable PendingAction pending;
    private long totalCycles;
    private long ticksRun;
    /** Cycles spent since the guest last reported progress — the overheat watchdog's input. */
    private long cyclesWithoutProgress;
    private int saturatedTicks;
    private long lastSliceCycles;
    private @Nullable String faultCode;
    private int exitCode;
    private boolean paused;
    private boolean stepRequested;
    /** The region bounding this automaton, or null when none is set. */
    private @Nullable Region bounds;

    /**
     * Package-private: automatons are created inside the runtime.
     */
    Automaton(long sequence, long entityId, AutomatonModel model, ExecutionUnit unit) {
        this.sequence = sequence;
        this.entityId = entityId;
        this.model = model;
        this.unit = unit;
        // Seeds the running total from the unit so cycles it already spent before this automaton
        // was built are counted.
        this.totalCycles = unit.cycles();
    }

    /** The stable handle. */
    public long sequence() {
        return sequence;
    }

    /** The id of the world entity. */
    public long entityId() {
        return entityId;
    }

    public AutomatonModel model() {
        return model;
    }

    public AutomatonState state() {
        return state;
    }

    public long totalCycles() {
        return totalCycles;
    }

    /** The unit's peak guest memory footprint in bytes. */
    public long memoryPeakBytes() {
        return unit.peakMemoryBytes();
    }

    public long ticksRun() {
        return ticksRun;
    }

    public int saturatedTicks() {
        return saturatedTicks;
    }

    public long lastSliceCycles() {
        return lastSliceCycles;
    }

    /** Whether the automaton has used up its budget for at least {@link #THROTTLE_TICKS} consecutive ticks. */
    public boolean throttled() {
        return saturatedTicks >= THROTTLE_TICKS;
    }

    /** The in-flight world action, if blocked. */
    public Optional<PendingAction> pendingAction() {
        return Optional.ofNullable(pending);
    }

    /** Whether the unit is waiting for input. */
    public boolean awaitingInput() {
        return unit.awaitingInput();
    }

    public Optional<String> faultCode() {
        return Optional.ofNullable(faultCode);
    }

    /** Meaningful when completed ({@link AutomatonState#HALTED}); 0 otherwise. */
    public int exitCode() {
        return exitCode;
    }

    public boolean paused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** The automaton's bounds, if any are set. */
    public Optional<Region> bounds() {
        return Optional.ofNullable(bounds);
    }

    public void setBounds(@Nullable Region bounds) {
        this.bounds = bounds;
    }

    /** Queue a single slice for a paused automaton. */
    public void requestStep() {
        stepRequested = true;
    }

    /**
     * Whether the scheduler should dispatch this automaton this tick: it must be runnable and
     * not paused — unless a step was requested, which it answers with one slice.
     */
    public boolean isDispatchable() {
        // A paused automaton is dispatched only while a step is pending; takeStep clears the flag,
        // so each requestStep yields at most one slice.
        return state.isRunnable() && (!paused || stepRequested);
    }

    /** Package access for the tick loop: the engine drives slices, nothing else does. */
    ExecutionUnit unit() {
        return unit;
    }

    /**
     * Consume a pending step request. A stepped slice is not counted toward the watchdog or
     * toward saturation.
     */
    boolean takeStep() {
        boolean step = stepRequested;
        stepRequested = false;
        return step;
    }

    /**
     * Fold one slice's outcome into the bookkeeping and the state machine. {@code budget} is
     * the cycle budget the slice was dispatched with; {@code watchdogTicks} is the overheat
     * threshold (0 disables it). A {@code stepped} slice adds nothing to the watchdog count.
     */
    void recordSlice(
            ExecutionStatus status, long budget, int watchdogTicks, boolean stepped) {
        totalCycles += status.cyclesUsed();
        ticksRun++;
        lastSliceCycles = status.cyclesUsed();
        // Only a slice that ends still Running counts as saturated; a stepped slice, one that ended
        // at a debug stop, or one that blocks, halts or faults, resets the streak to zero.
        boolean saturated = status instanceof ExecutionStatus.Running && !stepped && !unit.debugStopped();
        saturatedTicks = saturated ? saturatedTicks + 1 : 0;

        switch (status) {
            case ExecutionStatus.Running r -> {
                if (r.progressed()) {
                    cyclesWithoutProgress = 0;
                } else if (!stepped) {
                    // The whole budget is charged, not the cycles used, so a slice counts fully
                    // even if it returned early. Example: budget 1000 with no progress adds 1000.
                    cyclesWithoutProgress += budget;
                }
                // Example: watchdogTicks 5 at 2000 cycles per tick overheats once 10000
                // unprogressed cycles pile up. The check runs even after a progressing slice, but
                // the count was just reset then.
                if (watchdogTicks > 0
                        && cyclesWithoutProgress
                                >= watchdogTicks
                                        * model.hardware().cpu().cyclesPerTick()) {
                    state = AutomatonState.OVERHEATED;
                    unit.overheated(watchdogTicks);
                }
            }
            case ExecutionStatus.Blocked b -> {
                cyclesWithoutProgress = 0;
                // Remaining and total ticks both start at the duration; the total stays fixed
                // while the remaining count falls.
                pending = new PendingAction(b.action(), b.durationTicks(), b.durationTicks());
                state = AutomatonState.BLOCKED;
            }
            // A halt or fault leaves the watchdog count as it is, since neither state returns to
            // Running here.
            case ExecutionStatus.Halted h -> {
                exitCode = h.exitCode();
                state = AutomatonState.HALTED;
            }
            case ExecutionStatus.Faulted f -> {
                faultCode = f.code();
                state = AutomatonState.FAULTED;
            }
        }
    }

    /**
     * Advance the in-flight action one tick. Returns the command once it completes (and clears
     * the action), empty while it is still pending.
     */
    Optional<WorldCommand> advancePendingAction() {
        PendingAction current = pending;
        if (current == null) {
            return Optional.empty();
        }
        PendingAction next = current.tick();
        // The tick happens before the test, so an action of duration 2 completes on the second
        // call and one of duration 1 completes on the first. A duration of 0 or less also
        // completes on the first call.
        if (next.remainingTicks() > 0) {
            pending = next;
            return Optional.empty();
        }
        // Returning the command clears the action; the caller must then apply it and feed the
        // result back through completePendingAction to leave BLOCKED.
        pending = null;
        return Optional.of(current.command());
    }

    /**
     * Feed a resolved action back into the unit and resume.
     */
    void completePendingAction(ExecutionUnit.ActionResult result) {
        unit.complete(result);
        // Always returns to RUNNABLE, whatever state the automaton was in before.
        state = AutomatonState.RUNNABLE;
    }

    /** Mark the automaton faulted from outside the unit. */
    void fault(String code) {
        faultCode = code;
        // Drops any in-flight action so a faulted automaton never completes it later.
        pending = null;
        state = AutomatonState.FAULTED;
    }
}
