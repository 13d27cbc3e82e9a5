package telretra.lang.diag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telretra.lang.source.Span;

/// One message of the compiler, the linker or the machine, about a place in the sources.
///
/// @param arguments the message's named arguments in the order they were given: strings,
///                  numbers, booleans and {@link Phrase}s
public record Diagnostic(DiagnosticCode code, Severity severity, Span span,
                         Map<String, Object> arguments, List<DiagnosticNote> notes) {

    public Diagnostic {
        // A LinkedHashMap keeps the arguments in the order given, which Map.copyOf would not. It
        // also lets a value be null.
        arguments = Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
        notes = List.copyOf(notes);
    }

    /// A diagnostic with the code's severity, no notes, and arguments given as alternating
    /// names and values.
    public static Diagnostic of(DiagnosticCode code, Span span, Object... nameValuePairs) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            // Names must be Strings at even positions, or the cast throws. An odd count throws at
            // the last i + 1. A repeated name keeps its first position and takes the last value.
            arguments.put((String) nameValuePairs[i], nameValuePairs[i + 1]);
        }
        // The severity always follows the code's id.
        return new Diagnostic(code, code.severity(), span, arguments, List.of());
    }

    /// A copy with one more note at the end.
    public Diagnostic withNote(DiagnosticNote note) {
        // Records are immutable, so a note is added to a copy.
        List<DiagnosticNote> more = new ArrayList<>(notes);
        more.add(note);
        return new Diagnostic(code, severity, span, arguments, more);
    }

    public boolean isError() {
        return severity == Severity.ERROR;
    }
}
