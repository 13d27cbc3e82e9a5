package telretra.content.runtime;

import telretra.content.world.WorldCommand;

/** How a slice ended, with the cycles it used. */
public sealed interface ExecutionStatus {

    /**
     * Every outcome carries the cycles used, so a slice is charged whether it ran on, blocked,
     * halted or faulted.
     */
    long cyclesUsed();

    /** Still running; {@code progressed} when the slice did something the watchdog counts. */
    record Running(long cyclesUsed, boolean progressed) implements ExecutionStatus {}

    /** Waiting on a world action that takes {@code durationTicks} ticks. */
    record Blocked(long cyclesUsed, WorldCommand action, int durationTicks) implements ExecutionStatus {}

    /** The program ended. */
    record Halted(long cyclesUsed, int exitCode) implements ExecutionStatus {}

    /** The program failed with an opaque code. */
    record Faulted(long cyclesUsed, String code) implements ExecutionStatus {}
}
