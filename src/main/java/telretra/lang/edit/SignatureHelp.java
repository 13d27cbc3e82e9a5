package telretra.lang.edit;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The signature of the function whose call's parentheses hold the cursor.
 *
 * @param signature       the callee's signature; {@link #isMissing() empty} when the callee has none known
 * @param activeParameter the index of the argument the cursor is in, counted by commas; past the last parameter for
 *                        an argument too many
 */
public record SignatureHelp(Signature signature, int activeParameter) {

    /** Help inside the call of something that has no known signature. */
    public static SignatureHelp missing(int activeParameter) {
        // isMissing tests for an empty label, so a known signature must never have an empty label.
        return new SignatureHelp(new Signature("", List.of(), null), activeParameter);
    }

    /** Whether the cursor is in a call but nothing tells the callee's parameters. */
    public boolean isMissing() {
        return signature.label().isEmpty();
    }

    /**
     * A callee's signature.
     *
     * @param label      the declaration, such as {@code int puts(const char *text)}
     * @param parameters each parameter's place in the label, {@code ...} last for a variadic function
     * @param docKey     a library function's documentation key, else {@code null}
     */
    public record Signature(String label, List<Parameter> parameters, @Nullable String docKey) {

        public Signature {
            // The list is copied so that changes to the caller's list cannot reach the record.
            // List.copyOf also rejects a null parameter.
            parameters = List.copyOf(parameters);
        }

        public Optional<String> documentation() {
            // This is empty exactly when docKey is null.
            return Optional.ofNullable(docKey);
        }
    }

    /**
     * One parameter, as the characters {@code [start, end)} of the signature's label.
     */
    public record Parameter(String label, int start, int end) {
    }
}
