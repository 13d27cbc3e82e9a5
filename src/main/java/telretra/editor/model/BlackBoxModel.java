package telretra.editor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import telretra.common.debug.BlackBoxData;

/**
 * What the black box shows of a debugger snapshot: why the program stopped, its call stack with
 * one frame selected, that frame's variables, a suspected loop, and where the view stands in the
 * run's history, as rows of text.
 */
public final class BlackBoxModel {

    private static final String PREFIX = "ui.telretra.blackbox.";

    /** How a row looks. */
    public enum Style { TITLE, TEXT, HEADING, WARNING, GREYED, FAULT, SELECTED, FOCUSED, VIEWED }

    /**
     * One row: literal text, then the translated {@code key} ({@code ""} for none) with its
     * arguments.
     */
    public record Row(String prefix, String key, List<?> arguments, Style style) {

        static Row of(Style style, String key, Object... arguments) {
            return new Row("", key, List.of(arguments), style);
        }
    }

    private final BlackBoxData box;
    private final CallStackModel stack;

    private BlackBoxModel(BlackBoxData box, CallStackModel stack) {
        this.box = box;
        this.stack = stack;
    }

    public static BlackBoxModel of(BlackBoxData box) {
        List<CallStackModel.Frame> frames = new ArrayList<>();
        for (BlackBoxData.Frame frame : box.frames()) {
            List<VariablesModel.Row> variables = frame.variables().stream()
                    .map(variable -> new VariablesModel.Row(variable.name(), variable.type(), variable.value()))
                    .toList();
            frames.add(new CallStackModel.Frame(frame.function(), source(box, frame.sourceId()), frame.line(),
                    new VariablesModel(variables)));
        }
        // A new model selects frame 0, the innermost.
        return new BlackBoxModel(box, new CallStackModel(frames, 0));
    }

    /**
     * An id outside the source list gives an empty file name rather than an exception.
     */
    private static String source(BlackBoxData box, int sourceId) {
        return sourceId >= 0 && sourceId < box.sources().size() ? box.sources().get(sourceId) : "";
    }

    /** Whether both stand at the same stop: the same cause, history place and frames. */
    public boolean samePlace(BlackBoxModel other) {
        // Frames compare by function, file and line only, so differing variables still count as
        // the same stop.
        return box.cause() == other.box.cause() && box.back() == other.box.back()
                && stack.rows().stream().map(row -> List.of(row.function(), row.file(), row.line())).toList()
                        .equals(other.stack.rows().stream()
                                .map(row -> List.of(row.function(), row.file(), row.line())).toList());
    }

    /** The same stop with another frame selected, kept inside the stack. */
    public BlackBoxModel select(int frame) {
        return new BlackBoxModel(box, stack.select(frame));
    }

    public CallStackModel stack() {
        return stack;
    }

    public BlackBoxData box() {
        return box;
    }

    /** The selected frame's file, {@code ""} when it stands nowhere. */
    public String file() {
        return stack.rows().isEmpty() ? "" : stack.rows().get(stack.selected()).file();
    }

    /** The selected frame's 1-based line; 0 or less when it stands nowhere. */
    public int line() {
        return stack.rows().isEmpty() ? 0 : stack.rows().get(stack.selected()).line();
    }

    public String loopFile() {
        return source(box, box.loop().sourceId());
    }

    public boolean canRewind() {
        return box.canRewind();
    }

    public boolean canForward() {
        // back counts steps into the past; above 0 the view is behind the present, so it can move
        // forward.
        return box.back() > 0;
    }

    /** How urgently a new stop is said: a fault before a pause before a step. */
    public Announcer.Priority priority() {
        // The switch covers every cause, so a new cause needs a case here before this compiles.
        return switch (box.cause()) {
            case FAULTED, OVERHEATED -> Announcer.Priority.FAULT;
            case PAUSED -> Announcer.Priority.PAUSE;
            case BREAKPOINT, STEP -> Announcer.Priority.STEP;
            case SNAPSHOT -> Announcer.Priority.INFO;
        };
    }

    /** What a new stop says: its cause, at the innermost frame. */
    public Row announcement() {
        boolean fault = priority() == Announcer.Priority.FAULT;
        List<CallStackModel.Row> frames = stack.rows();
        String function = frames.isEmpty() ? "" : frames.getFirst().function();
        int line = frames.isEmpty() ? 0 : frames.getFirst().line();
        return Row.of(fault ? Style.FAULT : Style.TEXT, PREFIX + "cause." + box.cause().name().toLowerCase(Locale.ROOT),
                function, line);
    }

    /**
     * The rows, at most {@code capacity}: a window that keeps the focused variable (when
     * {@code variable} is not negative), else the viewed history row, else the selected frame.
     */
    public List<Row> rows(boolean reportHeld, int capacity, int variable) {
        List<Row> rows = new ArrayList<>();
        rows.add(Row.of(Style.TITLE, PREFIX + "title"));
        if (reportHeld) {
            rows.add(Row.of(Style.WARNING, PREFIX + "report_held"));
        }
        rows.add(announcement());
        // The code row appears only when the snapshot carries a code.
        if (!box.code().isEmpty()) {
            rows.add(Row.of(Style.TEXT, PREFIX + "code", box.code()));
        }
        rows.add(Row.of(Style.HEADING, PREFIX + "stack"));
        for (CallStackModel.Row frame : stack.rows()) {
            rows.add(new Row("  ", "ui.telretra.debug.stack.frame", List.of(frame.function(), frame.file(), frame.line()),
                    frame.selected() ? Style.SELECTED : Style.TEXT));
        }
        rows.add(Row.of(Style.HEADING, PREFIX + "variables"));
        List<VariablesModel.Row> variables = stack.variables().rows();
        if (variables.isEmpty()) {
            rows.add(Row.of(Style.GREYED, PREFIX + "no_variables"));
        }
        for (int i = 0; i < variables.size(); i++) {
            VariablesModel.Row row = variables.get(i);
            rows.add(new Row("  ", "ui.telretra.debug.variable", List.of(row.name(), row.type(), row.value()),
                    i == variable ? Style.FOCUSED : Style.TEXT));
        }
        if (box.loop().sourceId() >= 0) {
            rows.add(Row.of(Style.WARNING, PREFIX + "loop", loopFile(), box.loop().from(), box.loop().to()));
        }
        // The history row is highlighted while viewing the past and greyed at the present when
        // rewinding is possible.
        if (box.back() > 0 || box.canRewind()) {
            rows.add(Row.of(box.back() > 0 ? Style.VIEWED : Style.GREYED, PREFIX + "history", box.back()));
        }
        // A capacity below 1 still shows one row.
        int room = Math.max(1, capacity);
        if (rows.size() <= room) {
            return rows;
        }
        // The window keeps the focused variable first, else the viewed history row, else the
        // selected frame.
        int focus = index(rows, Style.FOCUSED);
        focus = focus >= 0 ? focus : index(rows, Style.VIEWED);
        // With no selected row either, the focus falls to row 0 and the window stays at the top.
        focus = focus >= 0 ? focus : Math.max(0, index(rows, Style.SELECTED));
        // This puts the focus row at the bottom of the window, clamped inside the list. For 30
        // rows and a room of 10, focus 5 gives start 0, and focus 25 gives start 16, showing rows
        // 16 to 25.
        int start = Math.clamp(focus - room + 1, 0, rows.size() - room);
        // Copied so the window does not hold a view of the whole list.
        return List.copyOf(rows.subList(start, start + room));
    }

    private static int index(List<Row> rows, Style style) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).style() == style) {
                return i;
            }
        }
        return -1;
    }
}
