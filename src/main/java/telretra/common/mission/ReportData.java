package telretra.common.mission;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.common.net.Wire;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.objective.MissionReport;
import telretra.i18n.MessageKey;

/**
 * The end-of-mission report a player's client shows: a heading, one line per objective, failure
 * reason and star, and where its Retry and Hint buttons go.
 *
 * @param terminal        the session terminal, as {@code BlockPos.asLong}
 * @param headingKey      the heading's language key, with the mission title as its argument
 * @param referenceSource the reference solution, shown once the mission is passed; "" when none
 * @param codex           the codex entry the report links to; null when none
 */
public record ReportData(
        long terminal,
        String headingKey,
        List<String> headingArgs,
        List<Line> lines,
        String referenceSource,
        boolean hintAvailable,
        @Nullable String codex) {

    public static final String PASSED_KEY = "ui.telretra.report.passed";
    public static final String FAILED_KEY = "ui.telretra.report.failed";
    /** Prefix of an objective line's key; the objective's type name follows. */
    public static final String OBJECTIVE_PREFIX = "ui.telretra.report.objective.";
    public static final String REASON_KEY = "ui.telretra.report.reason";
    public static final String STATISTICS_KEY = "ui.telretra.report.statistics";
    public static final String STAR_KEY = "ui.telretra.report.star";

    /** How a line is shown: plain, earned (met, won) or missed. */
    public enum Emphasis {
        NORMAL,
        EARNED,
        MISSED
    }

    /** One line of the report: a language key, its arguments and its emphasis. */
    public record Line(String key, List<String> args, Emphasis emphasis) {

        public Line {
            // Copied so a line's arguments cannot change after it is built; a null element throws.
            args = List.copyOf(args);
        }
    }

    private static final Wire.Codec<List<String>> ARGS = Wire.list(Wire.STRING, Wire.UNBOUNDED);
    private static final Wire.Codec<Emphasis> EMPHASIS = Wire.enumeration(Emphasis.class);
    /**
     * The write order of key, arguments and emphasis must match the read order.
     */
    private static final Wire.Codec<List<Line>> LINES = Wire.list(new Wire.Codec<>((buf, line) -> {
        Wire.STRING.write(buf, line.key);
        ARGS.write(buf, line.args);
        EMPHASIS.write(buf, line.emphasis);
    }, buf -> new Line(Wire.STRING.read(buf), ARGS.read(buf), EMPHASIS.read(buf))), Wire.UNBOUNDED);

    /** The report on the wire. */
    public static final Wire.Codec<ReportData> WIRE = new Wire.Codec<>((buf, report) -> {
        // Java evaluates constructor arguments left to right, so these writes must follow the
        // record's component order.
        Wire.VAR_LONG.write(buf, report.terminal);
        Wire.STRING.write(buf, report.headingKey);
        ARGS.write(buf, report.headingArgs);
        LINES.write(buf, report.lines);
        Wire.STRING.write(buf, report.referenceSource);
        Wire.BOOL.write(buf, report.hintAvailable);
        // A null codex is written as an empty optional and comes back as null.
        Wire.optional(Wire.STRING).write(buf, Optional.ofNullable(report.codex));
    }, buf -> new ReportData(Wire.VAR_LONG.read(buf), Wire.STRING.read(buf), ARGS.read(buf), LINES.read(buf),
            Wire.STRING.read(buf), Wire.BOOL.read(buf), Wire.optional(Wire.STRING).read(buf).orElse(null)));

    /** A report as a sample payload carries it. */
    public static final ReportData SAMPLE = new ReportData(0L, FAILED_KEY, List.of("The Blocked Tunnel"),
            List.of(new Line(OBJECTIVE_PREFIX + "entity_present", List.of("exit"), Emphasis.MISSED),
                    new Line(REASON_KEY, List.of("no bot stands in 'exit'"), Emphasis.NORMAL)),
            "", true, "telretra:basics/bots");

    public ReportData {
        // Copied so the report cannot change after it is built; null elements throw.
        headingArgs = List.copyOf(headingArgs);
        lines = List.copyOf(lines);
    }

    /**
     * The report of one judged run: objectives met or missed, the reasons it failed, what it
     * measured and the stars, titles rendered by {@code render}.
     */
    public static ReportData of(long terminal, Mission mission, String title, MissionReport report,
            Function<MessageKey, String> render, String reference, boolean hintAvailable) {
        List<Line> lines = new ArrayList<>();
        // Lines run in this order: objectives, failure reasons, statistics, then stars.
        for (MissionReport.ObjectiveResult result : report.objectives()) {
            // result.objective() is an index into the mission's objectives list.
            Objective objective = mission.objectives().get(result.objective());
            lines.add(new Line(OBJECTIVE_PREFIX + typeOf(objective), List.of(subjectOf(objective)),
                    result.met() ? Emphasis.EARNED : Emphasis.MISSED));
        }
        for (String failure : report.failures()) {
            lines.add(new Line(REASON_KEY, List.of(failure), Emphasis.NORMAL));
        }
        // Ticks come first, then cycles, both as decimal strings.
        lines.add(new Line(STATISTICS_KEY, List.of(String.valueOf(report.statistics().ticks()),
                String.valueOf(report.statistics().cycles())), Emphasis.NORMAL));
        // Every star of the mission is listed, earned when the report holds its id.
        for (Mission.Star star : mission.stars()) {
            lines.add(new Line(STAR_KEY, List.of(render.apply(star.title())),
                    report.stars().contains(star.id()) ? Emphasis.EARNED : Emphasis.MISSED));
        }
        // The reference is dropped from a failed report, whatever the caller passed.
        return new ReportData(terminal, report.succeeded() ? PASSED_KEY : FAILED_KEY, List.of(title), lines,
                report.succeeded() ? reference : "", hintAvailable,
                mission.codex() == null ? null : mission.codex().toString());
    }

    private static String typeOf(Objective objective) {
        // The switch has no default, so a new kind of objective fails to compile until it is named
        // here.
        return switch (objective) {
            // Each name completes OBJECTIVE_PREFIX, as in
            // "ui.telretra.report.objective.entity_present".
            case Objective.RegionMatches _ -> "region_matches";
            case Objective.EntityPresent _ -> "entity_present";
            case Objective.ChestContains _ -> "chest_contains";
            case Objective.InventoryContains _ -> "inventory_contains";
            case Objective.FunctionTests _ -> "function_tests";
            case Objective.MaxCycles _ -> "max_cycles";
        };
    }

    /** What the objective's line names: its region, items, function or cycle cap. */
    private static String subjectOf(Objective objective) {
        return switch (objective) {
            case Objective.RegionMatches matches -> matches.region();
            case Objective.EntityPresent present -> present.region();
            case Objective.ChestContains chest -> chest.region();
            case Objective.InventoryContains wanted -> wanted.items().toString();
            case Objective.FunctionTests tests -> tests.function();
            case Objective.MaxCycles cap -> String.valueOf(cap.cycles());
        };
    }
}
