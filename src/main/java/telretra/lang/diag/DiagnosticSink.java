package telretra.lang.diag;

import telretra.lang.source.Span;

/// Where diagnostics are reported to.
@FunctionalInterface
public interface DiagnosticSink {

    void report(Diagnostic diagnostic);

    /// Reports {@link Diagnostic#of} these values.
    default void report(DiagnosticCode code, Span span, Object... nameValuePairs) {
        // The sink is given the diagnostic that Diagnostic.of builds, so the pair rules there hold
        // here.
        report(Diagnostic.of(code, span, nameValuePairs));
    }

    /// A sink that drops everything.
    static DiagnosticSink discarding() {
        // For uses that need a sink but not the diagnostics.
        return diagnostic -> { };
    }
}
