package telretra.editor.model;

import java.util.EnumSet;
import java.util.Set;

import telretra.common.automaton.VisualState;

/**
 * Which toolbar buttons act, for the bot's state.
 *
 * @param present   whether a bot is linked to the terminal
 * @param errors    whether the last compile left an error
 * @param inMission whether the terminal belongs to a mission, whose bot comes with the run
 */
public record ToolbarState(VisualState visual, boolean present, boolean errors, boolean inMission) {

    /** What Run does. */
    public enum RunAction {
        /** Nothing: the program runs already. */
        NONE,
        /** Show the first error, since the code does not compile. */
        FOCUS_FIRST_ERROR,
        /** Go on from a pause. */
        RESUME,
        /** Save, compile and run. */
        SEND
    }

    /**
     * PAUSED is not among these, so Pause is off and Step is on while paused.
     */
    private static final Set<VisualState> BUSY = EnumSet.of(VisualState.COMPILING, VisualState.RUNNING,
            VisualState.DIGGING, VisualState.WORKING, VisualState.THROTTLED);

    public static ToolbarState of(VisualState visual, boolean present, boolean errors, boolean inMission) {
        return new ToolbarState(visual, present, errors, inMission);
    }

    public RunAction onRun() {
        // Errors come first: Run shows the first error even while a bot runs or is paused.
        if (errors) {
            return RunAction.FOCUS_FIRST_ERROR;
        }
        // A pause is resumed only with a bot linked.
        if (present && visual == VisualState.PAUSED) {
            return RunAction.RESUME;
        }
        // Without a bot the state is ignored and Run sends.
        return present && BUSY.contains(visual) ? RunAction.NONE : RunAction.SEND;
    }

    public boolean run() {
        return onRun() != RunAction.NONE;
    }

    public boolean pause() {
        return present && BUSY.contains(visual);
    }

    public boolean step() {
        return present && visual == VisualState.PAUSED;
    }

    public boolean stop() {
        // Stop acts while a linked bot is busy or paused.
        return pause() || step();
    }
}
