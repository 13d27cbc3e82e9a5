package telretra.common.debug;

import java.util.List;

import telretra.common.net.Wire;

/**
 * The debugger's snapshot of a miner's program (the "black box"), sent to the editor: why it
 * stopped, the call stack with its variables, the breakpoints, the suspected loop and where the
 * view stands in the run's history. Source ids index {@link #sources}; lines count from 1.
 *
 * @param code      the fault's or overheat's diagnostic id, which names its codex page; {@code ""}
 *                  when there is none
 * @param sources   the program's source paths, by source id
 * @param frames    the call stack, innermost first
 * @param loop      the loop an overheat was caught in, {@link LoopSpan#NONE} otherwise
 * @param back      how many lines the view stands behind the present; 0 at the present
 * @param canRewind whether an older line can still be shown
 */
public record BlackBoxData(Cause cause, String code, List<String> sources, List<Frame> frames,
        List<Breakpoint> breakpoints, LoopSpan loop, int back, boolean canRewind) {

    /** The most frames, variables per frame, sources and breakpoints one box carries. */
    public static final int MAX_FRAMES = 64;
    public static final int MAX_VARIABLES = 64;
    public static final int MAX_SOURCES = 256;
    public static final int MAX_BREAKPOINTS = 1024;

    /** Why the box was taken; a {@link #SNAPSHOT} only refreshes the editor. */
    public enum Cause {
        FAULTED,
        OVERHEATED,
        BREAKPOINT,
        STEP,
        SNAPSHOT,
        PAUSED
    }

    public record Breakpoint(int sourceId, int line) {}

    /** Lines {@code from..to} of one source; {@link #NONE} covers no line. */
    public record LoopSpan(int sourceId, int from, int to) {
        /**
         * Source id -1 indexes no source, so NONE can never match a real one.
         */
        public static final LoopSpan NONE = new LoopSpan(-1, 0, 0);
    }

    /** One call: the function, where it stands ({@code sourceId} -1 and line 0 when nowhere). */
    public record Frame(String function, int sourceId, int line, List<Variable> variables) {
        public Frame {
            variables = List.copyOf(variables);
        }
    }

    /** One variable as the editor shows it: its C type and formatted value. */
    public record Variable(String name, String type, String value) {}

    public BlackBoxData {
        sources = List.copyOf(sources);
        frames = List.copyOf(frames);
        breakpoints = List.copyOf(breakpoints);
    }

    /**
     * The reader's arguments are evaluated left to right, so they read the fields in the order the
     * writer wrote them.
     */
    private static final Wire.Codec<Variable> VARIABLE = new Wire.Codec<>((buf, variable) -> {
        Wire.STRING.write(buf, variable.name);
        Wire.STRING.write(buf, variable.type);
        Wire.STRING.write(buf, variable.value);
    }, buf -> new Variable(Wire.STRING.read(buf), Wire.STRING.read(buf), Wire.STRING.read(buf)));

    /**
     * These limits cap the lists on the wire; BlackBoxes trims its lists to the same limits before
     * building a box.
     */
    private static final Wire.Codec<List<Variable>> VARIABLES = Wire.list(VARIABLE, MAX_VARIABLES);

    private static final Wire.Codec<Frame> FRAME = new Wire.Codec<>((buf, frame) -> {
        Wire.STRING.write(buf, frame.function);
        // The source id is -1 for a frame placed nowhere.
        Wire.VAR_INT.write(buf, frame.sourceId);
        Wire.VAR_INT.write(buf, frame.line);
        VARIABLES.write(buf, frame.variables);
    }, buf -> new Frame(Wire.STRING.read(buf), Wire.VAR_INT.read(buf), Wire.VAR_INT.read(buf),
            VARIABLES.read(buf)));

    private static final Wire.Codec<Breakpoint> BREAKPOINT = new Wire.Codec<>((buf, breakpoint) -> {
        Wire.VAR_INT.write(buf, breakpoint.sourceId);
        Wire.VAR_INT.write(buf, breakpoint.line);
    }, buf -> new Breakpoint(Wire.VAR_INT.read(buf), Wire.VAR_INT.read(buf)));

    private static final Wire.Codec<List<String>> SOURCES = Wire.list(Wire.STRING, MAX_SOURCES);
    private static final Wire.Codec<List<Frame>> FRAMES = Wire.list(FRAME, MAX_FRAMES);
    private static final Wire.Codec<List<Breakpoint>> BREAKPOINTS = Wire.list(BREAKPOINT, MAX_BREAKPOINTS);
    private static final Wire.Codec<Cause> CAUSE = Wire.enumeration(Cause.class);

    /** The box on the wire. */
    public static final Wire.Codec<BlackBoxData> WIRE = new Wire.Codec<>((buf, box) -> {
        // This order is the wire format. A field added or moved here must be read at the same
        // place below.
        CAUSE.write(buf, box.cause);
        Wire.STRING.write(buf, box.code);
        SOURCES.write(buf, box.sources);
        FRAMES.write(buf, box.frames);
        BREAKPOINTS.write(buf, box.breakpoints);
        Wire.VAR_INT.write(buf, box.loop.sourceId());
        Wire.VAR_INT.write(buf, box.loop.from());
        Wire.VAR_INT.write(buf, box.loop.to());
        Wire.VAR_INT.write(buf, box.back);
        Wire.BOOL.write(buf, box.canRewind);
    }, buf -> new BlackBoxData(CAUSE.read(buf), Wire.STRING.read(buf), SOURCES.read(buf), FRAMES.read(buf),
            BREAKPOINTS.read(buf), new LoopSpan(Wire.VAR_INT.read(buf), Wire.VAR_INT.read(buf), Wire.VAR_INT.read(buf)),
            Wire.VAR_INT.read(buf), Wire.BOOL.read(buf)));
}
