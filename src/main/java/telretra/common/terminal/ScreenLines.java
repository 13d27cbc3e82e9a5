package telretra.common.terminal;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The newest lines of a console, as a screen shows them: console text is split at line breaks and
 * wrapped at {@link #WIDTH}, and a chunk without a final break leaves its line open for the next.
 */
public final class ScreenLines {

    /** The lines a screen keeps. */
    public static final int LINES = 8;
    /** The characters one line holds. */
    public static final int WIDTH = 40;

    private static final int SCHEMA_VERSION = 1;

    /** Saved beside the other fields of the block: a version, the lines, and whether the last is open. */
    public static final MapCodec<ScreenLines> MAP_CODEC = RecordCodecBuilder.<ScreenLines>mapCodec(i -> i.group(
            Codec.INT.fieldOf("telretra_schema_version").forGetter(lines -> SCHEMA_VERSION),
            Codec.STRING.listOf(0, LINES).fieldOf("telretra_lines").forGetter(ScreenLines::lines),
            Codec.BOOL.optionalFieldOf("telretra_line_open", false).forGetter(lines -> lines.open))
            .apply(i, (version, lines, open) -> new ScreenLines(version, lines, open)))
            .flatXmap(lines -> lines.version > SCHEMA_VERSION
                    ? DataResult.error(() -> "screen lines of schema " + lines.version)
                    : DataResult.success(lines), DataResult::success);

    private final int version;
    private final List<String> lines;
    private boolean open;

    public ScreenLines() {
        this(SCHEMA_VERSION, List.of(), false);
    }

    private ScreenLines(int version, List<String> lines, boolean open) {
        this.version = version;
        this.lines = new ArrayList<>(lines);
        // An open flag with no lines is dropped, so append never removes from an empty list.
        this.open = open && !lines.isEmpty();
    }

    public List<String> lines() {
        return List.copyOf(lines);
    }

    /** Adds console text; true when the lines changed. */
    public boolean append(String text) {
        if (text.isEmpty()) {
            return false;
        }
        // A limit of -1 keeps trailing empty pieces: "a\n" gives ["a", ""], which closes the line.
        // "a" gives ["a"], which leaves it open.
        String[] pieces = text.split("\r\n|\r|\n", -1);
        for (int i = 0; i < pieces.length; i++) {
            boolean last = i == pieces.length - 1;
            // Text ending in a break closes the line without adding an empty one.
            if (last && pieces[i].isEmpty()) {
                open = false;
                break;
            }
            String line = pieces[i];
            if (i == 0 && open) {
                // Continues the open line, and the joined text is wrapped again.
                line = lines.removeLast() + line;
            }
            // For example, 95 characters become lines of 40, 40 and 15.
            while (line.length() > WIDTH) {
                add(line.substring(0, WIDTH));
                line = line.substring(WIDTH);
            }
            add(line);
            // Only the last piece can stay open.
            open = last;
        }
        return true;
    }

    private void add(String line) {
        lines.add(line);
        // Only the newest LINES lines are kept.
        if (lines.size() > LINES) {
            lines.removeFirst();
        }
    }
}
