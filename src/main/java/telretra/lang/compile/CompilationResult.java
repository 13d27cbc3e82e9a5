package telretra.lang.compile;

import java.util.List;
import java.util.Map;

import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.diag.Diagnostic;
import telretra.lang.profile.FeatureUsage;

/** What a compile gave: a program, or the diagnostics that stopped it. */
public sealed interface CompilationResult {

    /** Every diagnostic, in the order reported: only warnings for a success. */
    List<Diagnostic> diagnostics();

    /**
     * A program ready to load.
     *
     * @param sourceLines the line count of each of the player's sources read, by path
     * @param usages      the language features the player's sources use, where they use them
     */
    record Success(BytecodeProgram program, List<Diagnostic> diagnostics, Map<String, Integer> sourceLines,
            List<FeatureUsage> usages) implements CompilationResult {
        /**
         * The compiler passes in its own growing list, so each component is copied here. A later
         * change there does not reach the result, and copyOf rejects null elements.
         */
        public Success {
            diagnostics = List.copyOf(diagnostics);
            sourceLines = Map.copyOf(sourceLines);
            usages = List.copyOf(usages);
        }
    }

    /** A compile stopped by errors, which {@link #diagnostics} holds among any warnings. */
    record Failure(List<Diagnostic> diagnostics) implements CompilationResult {
        /**
         * Copied for the same reason as in Success.
         */
        public Failure {
            diagnostics = List.copyOf(diagnostics);
        }
    }
}
