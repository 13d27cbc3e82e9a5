package telretra.content.sim;

import java.util.ArrayList;
import java.util.List;

import telretra.content.exec.BotBindings;
import telretra.content.runtime.ExecutionContext;
import telretra.content.runtime.ExecutionStatus;
import telretra.content.runtime.ExecutionUnit;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.EntityState;
import telretra.content.world.ItemStack;
import telretra.content.world.WorldCommand;

/**
 * A scripted interpreter-facing {@link ExecutionUnit}: the dev harness for the runtime. It
 * executes a {@link Step} script — calling an instruction costs {@link #CALL_COST} cycles,
 * world actions block for {@code MOVE_TICKS}/{@code TURN_TICKS}/{@code DIG_TICKS}/{@code PLACE_TICKS}
 * ticks, and {@link Step.Spin} marks guest compute that only burns budget. Resume is a
 * cursor into the script.
 */
public final class FakeExecutionUnit implements ExecutionUnit {

    /**
     * One scripted instruction the unit executes.
     */
    public sealed interface Step
            permits Step.Say,
                    Step.MoveForward,
                    Step.TurnLeft,
                    Step.TurnRight,
                    Step.Dig,
                    Step.Place,
                    Step.Emit,
                    Step.Block,
                    Step.Spin,
                    Step.Halt,
                    Step.Fault {

        /** Guest-visible output through the {@code Say} command. */
        record Say(String text) implements Step {}

        /** A blocking forward move along the automaton's facing. */
        record MoveForward() implements Step {}

        /** A blocking 90-degree left turn. */
        record TurnLeft() implements Step {}

        /** A blocking 90-degree right turn. */
        record TurnRight() implements Step {}

        /** Mine the block ahead, taking whatever {@link BotBindings#dropOf} says it drops. */
        record Dig() implements Step {}

        /** Consume one item of {@code state}'s id from the inventory and place that block ahead. */
        record Place(BlockState state) implements Step {}

        /** Emit a world command directly, without blocking. */
        record Emit(WorldCommand command) implements Step {}

        /**
         * Block on an explicit world command for the given ticks — the escape hatch for
         * commands the fake does not model.
         */
        record Block(WorldCommand command, int durationTicks) implements Step {}

        /** Burn {@code cycles} of budget; {@code progressed} decides whether it counts toward the watchdog. */
        record Spin(long cycles, boolean progressed) implements Step {}

        /** Terminate with the given exit code. */
        record Halt(int exitCode) implements Step {}

        /** Report a fault carrying the given opaque code. */
        record Fault(String code) implements Step {}
    }

    /** Cycles charged per instruction call. */
    public static final long CALL_COST = 2;

    /** Ticks a forward move blocks for. */
    public static final int MOVE_TICKS = 4;

    /** Ticks a turn blocks for. */
    public static final int TURN_TICKS = 1;

    /** Ticks a dig blocks for. */
    public static final int DIG_TICKS = 2;

    /** Ticks a place blocks for. */
    public static final int PLACE_TICKS = 1;

    private final List<Step> script;
    private final List<ActionResult> results = new ArrayList<>();
    private int next;
    private long spinRemaining;

    public FakeExecutionUnit(List<Step> script) {
        // The script is copied once, so later edits to the caller's list do not change what runs.
        this.script = List.copyOf(script);
    }

    /** The results the engine fed back, in order. */
    public List<ActionResult> results() {
        return List.copyOf(results);
    }

    /** The index of the next script entry to execute. */
    public int position() {
        return next;
    }

    @Override
    public ExecutionStatus run(long cycleBudget, ExecutionContext context) {
        long used = 0;
        boolean progressed = false;
        while (next < script.size()) {
            Step step = script.get(next);

            if (step instanceof Step.Spin spin) {
                // A zero remainder means this spin is being started rather than resumed. A spin of
                // 0 cycles therefore finishes at once, uses nothing, and gives no progress.
                if (spinRemaining == 0) {
                    spinRemaining = spin.cycles();
                }
                // The spin takes only what is left of the budget. The rest carries over through
                // spinRemaining to the next slice.
                long slice = Math.min(spinRemaining, cycleBudget - used);
                spinRemaining -= slice;
                used += slice;
                if (slice > 0 && spin.progressed()) {
                    progressed = true;
                }
                if (spinRemaining > 0) {
                    return new ExecutionStatus.Running(used, progressed);
                }
                next++;
                // A spin that ends exactly on the budget returns Running at once, so the next step
                // begins in a fresh slice.
                if (used >= cycleBudget) {
                    return new ExecutionStatus.Running(used, progressed);
                }
                continue;
            }

            // Anything else is an instruction: one call's cycles, or leave it for the next slice.
            if (used + CALL_COST > cycleBudget) {
                return new ExecutionStatus.Running(used, progressed);
            }
            used += CALL_COST;
            // The cursor moves before the action is returned, so a resume after a block continues
            // with the following step.
            next++;
            progressed = true;

            EntityState self = context.self();
            BlockPos front = self.position().towards(self.facing());
            switch (step) {
                // Say and Emit do not block, so the loop carries on within the same slice.
                case Step.Say say -> context.emit(new WorldCommand.Say(self.id(), say.text()));
                case Step.Emit emit -> context.emit(emit.command());
                case Step.MoveForward ignored -> {
                    return new ExecutionStatus.Blocked(
                            used,
                            new WorldCommand.MoveEntity(self.id(), front),
                            MOVE_TICKS);
                }
                case Step.TurnLeft ignored -> {
                    return new ExecutionStatus.Blocked(
                            used,
                            new WorldCommand.TurnEntity(self.id(), self.facing().left()),
                            TURN_TICKS);
                }
                case Step.TurnRight ignored -> {
                    return new ExecutionStatus.Blocked(
                            used,
                            new WorldCommand.TurnEntity(self.id(), self.facing().right()),
                            TURN_TICKS);
                }
                case Step.Dig ignored -> {
                    ItemStack drop = BotBindings.dropOf(context.snapshot().blockAt(front));
                    return new ExecutionStatus.Blocked(
                            used, new WorldCommand.DigBlock(self.id(), front, drop), DIG_TICKS);
                }
                case Step.Place place -> {
                    ItemStack item = new ItemStack(place.state().id(), 1);
                    return new ExecutionStatus.Blocked(
                            used, new WorldCommand.PlaceBlock(self.id(), front, item), PLACE_TICKS);
                }
                case Step.Block block -> {
                    // Passed through verbatim.
                    return new ExecutionStatus.Blocked(used, block.command(), block.durationTicks());
                }
                case Step.Halt halt -> {
                    return new ExecutionStatus.Halted(used, halt.exitCode());
                }
                case Step.Fault fault -> {
                    return new ExecutionStatus.Faulted(used, fault.code());
                }
                case Step.Spin ignored -> throw new IllegalStateException("Spin is handled above");
            }
        }
        // Running past the end of the script counts as a normal halt with exit code 0.
        return new ExecutionStatus.Halted(used, 0);
    }

    @Override
    public ExecutionStatus step(long cycleBudget, ExecutionContext context) {
        // The budget is capped at one call's cost, so a step runs at most one instruction or
        // CALL_COST cycles of spin.
        return run(Math.min(cycleBudget, CALL_COST), context);
    }

    @Override
    public void complete(ActionResult result) {
        results.add(result);
    }
}
