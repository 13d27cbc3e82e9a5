package telretra.editor.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import telretra.common.terminal.Marker;
import telretra.common.terminal.ProgramCompiler;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;

/** What the diagnostics panel under the code shows: the caret line's diagnostic, in rows. */
public final class DiagnosticPanel {

    private static final MessageKey CODEX_LABEL_KEY = new MessageKey("diag.label.codex");

    private DiagnosticPanel() {
    }

    /** The diagnostic on the caret's line, an error before a warning, the leftmost first. */
    public static Optional<Marker> select(List<Marker> markers, int caretLine) {
        return markers.stream()
                .filter(marker -> marker.line() == caretLine)
                .min(Comparator.comparing((Marker marker) -> !marker.error()).thenComparingInt(Marker::column));
    }

    /**
     * The diagnostic's lines: its message first, then the message's further lines, then, when it
     * has a code, the codex line: the label, then the code.
     */
    public static List<String> lines(Marker marker) {
        // The -1 limit keeps empty lines, a trailing one included.
        List<String> lines = new ArrayList<>(List.of(marker.message().split("\n", -1)));
        if (!marker.code().isEmpty()) {
            lines.add(codexLabel() + ": " + marker.code());
        }
        return lines;
    }

    /** The label of the codex line, in the catalogue's English, the language markers arrive in. */
    private static String codexLabel() {
        // When the catalogue has no label, the raw key text is used.
        return ProgramCompiler.messages(TelretraLocale.EN_US).format(CODEX_LABEL_KEY, Map.of())
                .orElse(CODEX_LABEL_KEY.value());
    }

    /** The lines wrapped to rows. */
    public static List<String> rows(List<String> lines, Function<String, List<String>> wrap) {
        List<String> rows = new ArrayList<>();
        for (String line : lines) {
            List<String> wrapped = wrap.apply(line);
            // A line that wraps to nothing still takes one row, so blank lines keep their place.
            rows.addAll(wrapped.isEmpty() ? List.of("") : wrapped);
        }
        return rows;
    }

    /** The row the codex line begins on, or {@code -1}. */
    public static int codexLine(List<String> rows, String codexLabel) {
        for (int i = 0; i < rows.size(); i++) {
            // Matches the label followed by a colon, as lines writes it; the caller must pass the
            // same label text.
            if (rows.get(i).startsWith(codexLabel + ":")) {
                return i;
            }
        }
        return -1;
    }
}
