/*
 * Finds the call whose parentheses hold a cursor and builds its callee's signature label, with
 * each parameter's character range in that label. at scans the raw tokens backward from the
 * cursor, skipping nested bracket groups and counting top-level commas. help resolves the callee:
 * a function-like macro first, then a symbol in the scope at the cursor, then the same lookup in
 * the last clean analysis. active picks the highlighted parameter. The ranges from places hold
 * only because both label builders join parameters with ", " right after the name's "(".
 */
package telretra.lang.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.lex.Keyword;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.preprocess.MacroDefinition;
import telretra.lang.sema.Symbol;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.PointerType;
import telretra.lang.types.TypePrinter;

/** Signature help: the call whose parentheses hold the cursor, found in the raw tokens, and its callee's signature. */
final class Signatures {

    private Signatures() {
        // not constructible
    }

    /** The signature of a function {@code name} of {@code type}, with parameter names where the type has them. */
    static SignatureHelp.Signature of(String name, FunctionType type, @Nullable String docKey) {
        List<String> parameters = new ArrayList<>();
        for (FunctionType.Parameter parameter : type.parameters()) {
            parameters.add(parameter.name() == null ? TypePrinter.spell(parameter.type())
                : TypePrinter.spellDeclaration(parameter.type(), parameter.name()));
        }
        if (type.isVariadic()) {
            parameters.add("...");
        }
        // With no parameters the label reads "void" but the list given to places stays empty, so
        // no range ever points at "void".
        String call = name + "(" + (parameters.isEmpty() ? "void" : String.join(", ", parameters)) + ")";
        String label = TypePrinter.spellDeclaration(type.returnType(), call);
        // The printer may put the return type before the call, so the call's start is searched
        // for. For "int f(int a)", call "f(int a)" starts at 4, and 4 + 1 + 1 gives 6, so "int a"
        // spans [6, 11).
        return new SignatureHelp.Signature(label, places(parameters, label.indexOf(call) + name.length() + 1), docKey);
    }

    private static SignatureHelp.Signature ofMacro(MacroDefinition macro) {
        List<String> parameters = new ArrayList<>(macro.parameters());
        if (macro.variadic()) {
            parameters.add("...");
        }
        String label = macro.name() + "(" + String.join(", ", parameters) + ")";
        return new SignatureHelp.Signature(label, places(parameters, macro.name().length() + 1), null);
    }

    /** The parameters as places in a label where they stand from {@code at} on, joined by {@code ", "}. */
    private static List<SignatureHelp.Parameter> places(List<String> parameters, int at) {
        List<SignatureHelp.Parameter> places = new ArrayList<>();
        int start = at;
        for (String parameter : parameters) {
            places.add(new SignatureHelp.Parameter(parameter, start, start + parameter.length()));
            // Adding 2 skips the ", " separator. With parameters "a" and "b" from 2, "a" is [2, 3)
            // and "b" is [5, 6).
            start += parameter.length() + 2;
        }
        return places;
    }

    /**
     * The help at {@code offset}: empty outside a call's parentheses, {@link SignatureHelp#missing missing} in the call
     * of something with no known signature.
     */
    static Optional<SignatureHelp> at(EditingService service, FileAnalysis analysis, @Nullable FileAnalysis lastClean,
                                      int offset) {
        if (analysis.comments.contains(offset)) {
            return Optional.empty();
        }
        List<Token> tokens = analysis.rawTokens;
        int last = -1;
        // last ends on the final token that starts before the cursor, or stays -1 when there is
        // none, in which case the backward scan does not run and the result is empty.
        while (last + 1 < tokens.size() && tokens.get(last + 1).span().start() < offset) {
            last++;
        }
        int depth = 0;
        int commas = 0;
        for (int i = last; i >= 0; i--) {
            Token token = tokens.get(i);
            // Going backward, a closing bracket opens a nested group. Everything up to its
            // matching opener is skipped, so commas inside it are not counted.
            if (token.is(Punctuator.RIGHT_PAREN) || token.is(Punctuator.RIGHT_BRACKET)) {
                depth++;
            } else if (token.is(Punctuator.LEFT_PAREN) || token.is(Punctuator.LEFT_BRACKET)) {
                if (depth > 0) {
                    depth--;
                    continue;
                }
                Token callee = i > 0 ? tokens.get(i - 1) : null;
                // A keyword before "(" marks a statement head such as "if (" or "while (", not a
                // call.
                if (token.is(Punctuator.LEFT_PAREN) && callee != null && callee.kind() == TokenKind.IDENTIFIER
                    && Keyword.lookup(callee.text()).isEmpty()) {
                    return Optional.of(help(service, analysis, lastClean, callee.text(), commas, offset));
                }
                // A grouping parenthesis, a subscript or a statement head: the call, if any, is further out.
                commas = 0;
            } else if (depth == 0) {
                if (token.is(Punctuator.COMMA)) {
                    commas++;
                } else if (token.is(Punctuator.SEMICOLON) || token.is(Punctuator.LEFT_BRACE)
                    || token.is(Punctuator.RIGHT_BRACE)) {
                    // A semicolon or brace at the outer level means the cursor is not inside any
                    // call's parentheses.
                    return Optional.empty();
                }
            }
        }
        return Optional.empty();
    }

    private static SignatureHelp help(EditingService service, FileAnalysis analysis, @Nullable FileAnalysis lastClean,
                                      String name, int argument, int offset) {
        MacroDefinition macro = analysis.macros.lookup(name).orElse(null);
        if (macro != null && macro.isFunctionLike()) {
            return active(ofMacro(macro), macro.variadic(), argument);
        }
        FileAnalysis from = analysis;
        Symbol symbol = Trees.scopeAt(analysis, offset).lookup(name).orElse(null);
        // When the current analysis does not know the name, the last clean analysis is tried. The
        // offset is clamped because that analysis's main text may be shorter.
        if (symbol == null && lastClean != null && lastClean != analysis) {
            from = lastClean;
            symbol = Trees.scopeAt(lastClean, Math.min(offset, lastClean.main.length())).lookup(name).orElse(null);
        }
        CType type = symbol == null ? null : symbol.type();
        // A pointer to a function is read through, so a call through a function-pointer variable
        // also gets help.
        if (type instanceof PointerType pointer) {
            type = pointer.pointee();
        }
        if (!(type instanceof FunctionType function)) {
            return SignatureHelp.missing(argument);
        }
        // A documentation key is looked up by name in the library only when the symbol's
        // declaration is outside the player's sources.
        String docKey = service.isPlayerSource(from, symbol.span().sourceId()) ? null
            : service.library().find(name).map(LibraryFunction::docKey).orElse(null);
        return active(of(name, function, docKey), function.isVariadic(), argument);
    }

    /** A variadic callee's extra arguments all stand for its {@code ...}. */
    private static SignatureHelp active(SignatureHelp.Signature signature, boolean variadic, int argument) {
        int last = signature.parameters().size() - 1;
        // For a variadic callee, any argument past the last parameter points at "...". With two
        // parameters ending in "...", argument 3 becomes 1. A non-variadic callee keeps the raw
        // count, which can point past its last parameter.
        return new SignatureHelp(signature, variadic ? Math.min(argument, last) : argument);
    }
}
