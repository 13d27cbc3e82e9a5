package telretra.editor.report;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import telretra.common.mission.ReportData;

/**
 * What the mission report shows: a heading, one line per result, the reference source when the
 * mission offers one, and whether a hint is left to reveal.
 */
public final class ReportModel {

    /** How a line reads: plain, a result earned, or one missed. */
    public enum Emphasis {
        NORMAL,
        EARNED,
        MISSED
    }

    /** One line: a lang key and its arguments. */
    public record Line(String key, List<?> args, Emphasis emphasis) {
        public Line {
            args = List.copyOf(args);
        }
    }

    private final String headingKey;
    private final List<?> headingArgs;
    private final List<Line> lines;
    private final String referenceSource;
    private final boolean hintAvailable;

    private ReportModel(String headingKey, List<?> headingArgs, List<Line> lines, String referenceSource,
            boolean hintAvailable) {
        this.headingKey = headingKey;
        // List.copyOf throws on null elements, so heading arguments may not contain null.
        this.headingArgs = List.copyOf(headingArgs);
        this.lines = List.copyOf(lines);
        this.referenceSource = referenceSource;
        this.hintAvailable = hintAvailable;
    }

    /** The report as the server sent it; the server knows whether a hint is left. */
    public static ReportModel of(ReportData data) {
        return new ReportModel(data.headingKey(), data.headingArgs(), data.lines().stream()
                .map(line -> new Line(line.key(), line.args(), Emphasis.valueOf(line.emphasis().name())))
                .toList(), data.referenceSource(), data.hintAvailable());
    }

    public String headingKey() {
        return headingKey;
    }

    public List<?> headingArgs() {
        return headingArgs;
    }

    public List<Line> lines() {
        return lines;
    }

    /** The mission's reference solution; empty when it offers none. */
    public String referenceSource() {
        return referenceSource;
    }

    public boolean hintAvailable() {
        return hintAvailable;
    }

    /** The heading and every line, rendered and read as one text. */
    public String narration(BiFunction<String, List<?>, String> render) {
        List<String> said = new ArrayList<>();
        said.add(render.apply(headingKey, headingArgs));
        lines.forEach(line -> said.add(render.apply(line.key(), line.args())));
        // For example, heading "Done" with lines "A" and "B" reads "Done. A. B".
        return String.join(". ", said);
    }
}
