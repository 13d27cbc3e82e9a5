package telretra.lang.preprocess;

import java.util.List;

import telretra.lang.lex.Token;
import telretra.lang.source.Span;

/// One macro.
///
/// @param parameters  the named parameters of a function-like macro, without the `...`
/// @param replacement the replacement list, each token with its own flags
/// @param builtin     whether the preprocessor options define it, rather than a `#define`
/// @param span        from the name to the end of the `#define` line; {@link Span#NONE} for a
///                    builtin
public record MacroDefinition(String name, boolean functionLike, List<String> parameters, boolean variadic,
                              List<Token> replacement, boolean builtin, Span span) {

    public MacroDefinition {
        // `List.copyOf` keeps the record immutable and throws on a null element.
        parameters = List.copyOf(parameters);
        replacement = List.copyOf(replacement);
    }

    public boolean isFunctionLike() {
        return functionLike;
    }

    /// Whether `other` defines the macro the same way: a redefinition that differs is reported.
    boolean sameAs(MacroDefinition other) {
        if (functionLike != other.functionLike || variadic != other.variadic || !parameters.equals(other.parameters)
                || replacement.size() != other.replacement.size()) {
            return false;
        }
        for (int i = 0; i < replacement.size(); i++) {
            Token mine = replacement.get(i);
            Token theirs = other.replacement.get(i);
            // White space between tokens counts, white space before the first does not.
            if (!mine.text().equals(theirs.text())
                    || i > 0 && mine.has(Token.SPACE_BEFORE) != theirs.has(Token.SPACE_BEFORE)) {
                return false;
            }
        }
        return true;
    }
}
