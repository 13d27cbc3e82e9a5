package telretra.common.automaton;

import org.jspecify.annotations.Nullable;

import telretra.content.runtime.AutomatonState;
import telretra.content.world.WorldCommand;

/**
 * What the body shows.
 */
public enum VisualState {

    /** Doing nothing. */
    IDLE,

    /** The compiler holds the current text. */
    COMPILING,

    /** The compiler rejected the text. */
    COMPILE_ERROR,

    /** The program runs. */
    RUNNING,

    /** Digging a block. */
    DIGGING,

    /** Stopped for now. */
    PAUSED,

    /** The program faulted. */
    FAULTED,

    /** The model overheated. */
    OVERHEATED,

    /** Running, but throttled. */
    THROTTLED,

    /** Emergency stop. */
    EMERGENCY_STOP,

    /** Placing, using, storing or withdrawing items. */
    WORKING;

    /**
     * Cached, since values() copies the array on every call.
     */
    private static final VisualState[] VALUES = values();

    public byte id() {
        // The ordinal is the wire id, so reordering or inserting constants changes what saved or
        // sent ids mean.
        return (byte) ordinal();
    }

    public static VisualState of(byte id) {
        // An unknown or negative id reads as IDLE and does not throw.
        return id >= 0 && id < VALUES.length ? VALUES[id] : IDLE;
    }

    /**
     * The state shown for a runtime state; a blocked state is told
     * apart by its pending command.
     */
    public static VisualState of(AutomatonState state,
            @Nullable WorldCommand pending) {
        return switch (state) {

        case RUNNABLE -> RUNNING;

        // A blocked bot is shown by what it waits for, not as blocked.
        case BLOCKED -> blocked(pending);

        case HALTED -> IDLE;

        case FAULTED -> FAULTED;

        case OVERHEATED -> OVERHEATED;
        };
    }

    /**
     * Digging shows DIGGING, item and block work shows WORKING,
     * anything else RUNNING.
     */
    private static VisualState blocked(@Nullable WorldCommand pending) {
        if (pending instanceof WorldCommand.DigBlock) {
            return DIGGING;
        }

        if (pending instanceof WorldCommand.PlaceBlock
            || pending instanceof WorldCommand.UseItem
            || pending instanceof WorldCommand.StoreItem
            || pending instanceof WorldCommand.WithdrawItem) {
            return WORKING;
        }

        // Covers a null pending command and any other kind of command.
        return RUNNING;
    }

    /**
     * As above, but RUNNING shows THROTTLED when throttled.
     */
    public static VisualState of(AutomatonState state,
            @Nullable WorldCommand pending, boolean throttled) {
        VisualState visual = of(state, pending);
        // Only RUNNING turns into THROTTLED; digging or working stays as it is.
        return throttled && visual == RUNNING
                ? THROTTLED
                : visual;
    }

}
