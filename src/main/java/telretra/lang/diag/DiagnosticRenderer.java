package telretra.lang.diag;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import telretra.i18n.MessageKey;
import telretra.lang.source.LineColumn;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

/// Renders diagnostics as the player reads them:
///
/// ```
/// main.c:3:9: error: expected an integer type, found 'double' [E3003]
///     int x[2.5];
///           ^~~
/// ```
///
/// The message comes from the code (key `diag.<code name>`), a note's from its name (key
/// `diag.note.<name>`). A span with no place in the sources renders without location and
/// source line.
public final class DiagnosticRenderer {

    private final SourceManager sources;
    private final MessageResolver messages;

    public DiagnosticRenderer(SourceManager sources, MessageResolver messages) {
        this.sources = sources;
        this.messages = messages;
    }

    /// The diagnostics in order, one after the other.
    public String renderAll(List<Diagnostic> diagnostics) {
        // Joined by single line breaks, with none after the last.
        return diagnostics.stream().map(this::render).collect(Collectors.joining("\n"));
    }

    /// The diagnostic, then each of its notes.
    public String render(Diagnostic diagnostic) {
        var out = new StringBuilder();
        // The key comes from the code's name, e.g. TYPE_MISMATCH gives diag.type_mismatch. Without
        // a message, the id stands in.
        String message = message("diag." + diagnostic.code().name().toLowerCase(Locale.ROOT),
                diagnostic.arguments(), diagnostic.code().id());
        entry(out, diagnostic.span(), diagnostic.severity().name().toLowerCase(Locale.ROOT),
                message + " [" + diagnostic.code().id() + "]");
        for (DiagnosticNote note : diagnostic.notes()) {
            out.append('\n');
            entry(out, note.span(), "note", message("diag.note." + note.name(), note.arguments(), note.name()));
        }
        return out.toString();
    }

    private void entry(StringBuilder out, Span span, String severity, String message) {
        // A span the manager does not hold gives no location and no source line.
        SourceFile file = sources.contains(span) ? sources.fileOf(span) : null;
        if (file != null) {
            LineColumn position = file.lineMap().positionOf(span.start());
            out.append(file.path()).append(':').append(position.line()).append(':')
                    .append(position.column()).append(": ");
        }
        // The severity word is localized too, under diag.severity.error or diag.severity.warning.
        // It falls back to the lower-case name.
        out.append(message("diag.severity." + severity, Map.of(), severity)).append(": ").append(message);
        if (file != null) {
            caret(out, file, span);
        }
    }

    /// The span's first line, and under it a caret at the span's start with tildes to its end.
    private static void caret(StringBuilder out, SourceFile file, Span span) {
        String text = file.text();
        // The caret line starts at the beginning of the line holding the span's start, not at the
        // span itself.
        int start = file.lineMap().lineStart(file.lineMap().lineOf(span.start()));
        int end = start;
        // Either break ends the line, so neither a \r\n nor a lone \r is copied into the output.
        while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
            end++;
        }
        out.append('\n').append(text, start, end).append('\n');
        for (int i = start; i < span.start(); i++) {
            // Tabs stay tabs, so the caret lines up however wide the reader shows them.
            out.append(text.charAt(i) == '\t' ? '\t' : ' ');
        }
        out.append('^');
        // Tildes stop at the end of the first line, so a span over several lines is underlined
        // only there. A span of one character or none gets just the caret. For example, a span
        // from 10 to 13 gives ^~~.
        for (int i = span.start() + 1; i < Math.min(span.end(), end); i++) {
            out.append('~');
        }
    }

    /// The message under `key`, with each phrase argument (a {@link Phrase}, or its id as a
    /// restored snapshot gives it back) replaced by its text. Without a message, the fallback
    /// and the arguments.
    private String message(String key, Map<String, Object> arguments, String fallback) {
        Map<String, Object> plain = new LinkedHashMap<>();
        Map<String, Phrase> phrases = new LinkedHashMap<>();
        arguments.forEach((name, value) -> {
            // Any String argument equal to a phrase id is rendered as that phrase, which also
            // covers a phrase restored from a snapshot as its id.
            var phrase = value instanceof Phrase p ? p
                    : value instanceof String id ? Phrase.byId(id).orElse(null) : null;
            if (phrase != null) {
                phrases.put(name, phrase);
            } else {
                plain.put(name, value);
            }
        });
        Map<String, Object> values = new LinkedHashMap<>(plain);
        // A phrase's own placeholders take the diagnostic's other arguments.
        phrases.forEach((name, phrase) -> values.put(name,
                messages.format(new MessageKey(phrase.id()), plain).orElse(phrase.id())));
        return messages.format(new MessageKey(key), values)
                .orElseGet(() -> arguments.isEmpty() ? fallback : fallback + " " + values);
    }
}
