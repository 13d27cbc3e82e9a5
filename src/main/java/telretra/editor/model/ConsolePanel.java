package telretra.editor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The console the running program writes to, shared by every editor of the client: the last
 * lines of output, the lines sent to the program, whether it waits for input, and a reading
 * cursor that walks back from the newest line.
 */
public final class ConsolePanel {

    /** The most lines kept; older ones are dropped. */
    static final int MAX_LINES = 500;

    /**
     * One instance serves the whole client, so output is the same in every editor.
     */
    private static final ConsolePanel SHARED = new ConsolePanel();

    public enum Kind { STDOUT, STDERR, STDIN }

    public record Line(String text, Kind kind) {}

    private final List<Line> lines = new ArrayList<>();
    private final List<Line> newStderr = new ArrayList<>();
    /** Whether the last line still waits for its line break. */
    private boolean open;
    private boolean awaiting;
    /** The reading cursor and the first shown line, both counted back from the newest line. */
    private int reading;
    private int scroll;

    public static ConsolePanel shared() {
        return SHARED;
    }

    public void clear() {
        lines.clear();
        newStderr.clear();
        // Clearing leaves awaiting as it is.
        open = false;
        reading = 0;
        scroll = 0;
    }

    /** Adds output; a chunk that does not end a line is continued by the next chunk of its kind. */
    public void append(String text, boolean stderr) {
        Kind kind = stderr ? Kind.STDERR : Kind.STDOUT;
        // The -1 limit keeps a trailing empty part, so "a\n" splits into "a" and "", which marks
        // the line as ended.
        String[] parts = text.split("\n", -1);
        for (int i = 0; i < parts.length; i++) {
            boolean last = i == parts.length - 1;
            // A trailing empty part means the chunk ended with a line break: the line closes and
            // no empty line is added.
            if (last && parts[i].isEmpty()) {
                open = false;
                break;
            }
            // Only the first part continues the open line, and only when that line is of the same
            // kind. Stdout "ab" then stdout "c\n" gives one line "abc", but stderr in between
            // starts a new line.
            if (open && i == 0 && !lines.isEmpty() && lines.getLast().kind() == kind) {
                lines.set(lines.size() - 1, new Line(lines.getLast().text() + parts[i], kind));
            } else {
                add(new Line(parts[i], kind));
            }
            if (stderr) {
                // Only the new part is recorded as new error output, not the whole merged line.
                newStderr.add(new Line(parts[i], kind));
            }
            // open stays true only after a final part that no line break followed.
            open = last;
        }
    }

    /** The error output added since the last call. */
    public List<Line> takeStderr() {
        List<Line> taken = List.copyOf(newStderr);
        newStderr.clear();
        return taken;
    }

    /** Records whether the program waits for input; true only when it starts waiting. */
    public boolean awaiting(boolean awaitingNow) {
        // Reports only the change from not waiting to waiting, so repeated calls while waiting
        // return false.
        boolean started = awaitingNow && !awaiting;
        awaiting = awaitingNow;
        return started;
    }

    public boolean inputEnabled() {
        return awaiting;
    }

    /** Echoes a line sent to the program. */
    public void submit(String line) {
        add(new Line(line, Kind.STDIN));
        // Echoed input ends any open line, so the next output starts a new line.
        open = false;
    }

    private void add(Line line) {
        lines.add(line);
        if (lines.size() > MAX_LINES) {
            lines.removeFirst();
        }
    }

    /**
     * Moves the reading cursor older ({@code +1}) or newer ({@code -1}), scrolling the
     * {@code rows} shown lines to keep it in view; the line reached, empty with no output.
     */
    public Optional<Line> read(int delta, int rows) {
        if (lines.isEmpty()) {
            return Optional.empty();
        }
        // Keeps the cursor on an existing line, with 0 as the newest.
        reading = Math.clamp(reading + delta, 0, lines.size() - 1);
        // This scrolls just enough to keep the cursor among the rows shown. With 10 rows, scroll 0
        // and reading 12, scroll becomes 3.
        if (reading < scroll) {
            scroll = reading;
        } else if (reading >= scroll + rows) {
            scroll = reading - rows + 1;
        }
        return Optional.of(lines.get(lines.size() - 1 - reading));
    }

    /** The shown lines, oldest first. */
    public List<Line> visible(int rows) {
        int end = Math.max(0, lines.size() - scroll);
        return List.copyOf(lines.subList(Math.max(0, end - rows), end));
    }

    public int reading() {
        return reading;
    }

    public int scroll() {
        return scroll;
    }
}
