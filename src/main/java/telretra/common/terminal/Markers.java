package telretra.common.terminal;

import java.util.List;

import telretra.content.compile.ProgramCompilation;

/** The editor markers of a compile report. */
public final class Markers {

    private Markers() {
    }

    /** The report's diagnostics about {@code path}, as 0-based markers. */
    public static List<Marker> of(ProgramCompilation.Report report, String path) {
        return report.entries().stream()
                .filter(entry -> entry.path().equals(path))
                .map(entry -> new Marker(entry.line() - 1, entry.column() - 1, entry.length(), entry.error(),
                        entry.code(), entry.message()))
                .toList();
    }
}
