package telretra.lang.diag;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import telretra.lang.source.Span;

/// A second place a diagnostic points at, such as an earlier declaration.
///
/// @param name      what the note says, the key of its message (`previous_declaration`, ...)
/// @param span      where it points
/// @param arguments the message's named arguments
public record DiagnosticNote(String name, Span span, Map<String, Object> arguments) {

    public DiagnosticNote {
        // Copied into a LinkedHashMap to keep the arguments' order, as in Diagnostic.
        arguments = Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
    }

    public static DiagnosticNote of(String name, Span span) {
        // A note with no arguments.
        return new DiagnosticNote(name, span, Map.of());
    }
}
