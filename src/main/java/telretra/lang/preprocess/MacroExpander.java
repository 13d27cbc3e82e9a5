package telretra.lang.preprocess;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/// Expands macros in a token stream. Each token carries the names of the macros whose expansion
/// gave it (its hide set), and a name in its own hide set is not expanded again, which stops
/// recursion the way the standard asks.
final class MacroExpander {

    /// A token with its hide set.
    record Item(Token token, Set<String> hide) {
    }

    /// Where the expander reads: tokens pushed back first, then the source.
    static final class Input {
        private final Deque<Item> front = new ArrayDeque<>();
        private final Supplier<Item> rest;

        Input(Supplier<Item> rest) {
            this.rest = rest;
        }

        /// The items, then end-of-file for good.
        static Input of(List<Item> items) {
            var end = new Item(Token.endOfFile(Span.NONE), Set.of());
            // Every read past the items gives this same end-of-file item, so lookahead at the end
            // never fails.
            var input = new Input(() -> end);
            input.pushBack(items);
            return input;
        }

        Item next() {
            return front.isEmpty() ? rest.get() : front.pop();
        }

        void pushBack(Item item) {
            front.push(item);
        }

        void pushBack(List<Item> items) {
            for (int i = items.size() - 1; i >= 0; i--) {
                front.push(items.get(i));
            }
        }
    }

    /// The arguments of one invocation and its closing parenthesis.
    private record Call(List<List<Item>> arguments, Item close) {
    }

    /// Stands for an empty argument next to `##` until the pasting is done.
    private static final Item PLACEMARKER = new Item(new Token(TokenKind.OTHER, "", Span.NONE, 0), Set.of());

    private final MacroTable macros;
    private final DiagnosticSink sink;
    private final List<MacroInvocation> invocations;
    private final Preprocessor preprocessor;

    MacroExpander(MacroTable macros, DiagnosticSink sink, List<MacroInvocation> invocations, Preprocessor preprocessor) {
        this.macros = macros;
        this.sink = sink;
        this.invocations = invocations;
        this.preprocessor = preprocessor;
    }

    /// The next token of the input that is no macro to expand, expanding the macros before it.
    Item next(Input input) {
        while (true) {
            Item item = input.next();
            Token name = item.token();
            if (name.kind() != TokenKind.IDENTIFIER || item.hide().contains(name.text())) {
                return item;
            }
            MacroDefinition macro = macros.lookup(name.text()).orElse(null);
            if (macro == null) {
                return item;
            }
            if (!macro.isFunctionLike()) {
                invocations.add(new MacroInvocation(macro, name.span()));
                // The value of __FILE__ or __LINE__ comes from where the name stands and is not
                // rescanned; other builtins expand like any object-like macro.
                if (macro.builtin() && PreprocessorOptions.DYNAMIC.contains(macro.name())) {
                    return new Item(dynamic(name), item.hide());
                }
                // The expansion goes back in front of the input and is read again, so it is
                // rescanned together with the tokens after it.
                input.pushBack(substitute(macro, name, name.span(), List.of(), with(item.hide(), macro.name())));
                continue;
            }
            // Newlines never reach the input, so the `(` may stand on a later line.
            Item open = input.next();
            if (!open.token().is(Punctuator.LEFT_PAREN)) {
                // A function-like macro's name without arguments is an ordinary identifier.
                input.pushBack(open);
                return item;
            }
            Call call = call(input, macro, name);
            // The unterminated invocation gives no tokens; the end-of-file it pushed back is read
            // next and returned.
            if (call == null) {
                continue;
            }
            Span at = Preprocessor.join(name.span(), call.close().token().span());
            invocations.add(new MacroInvocation(macro, at));
            List<List<Item>> arguments = arguments(macro, call.arguments());
            // A wrong argument count drops the name and its arguments; the invocation is still
            // recorded.
            if (arguments == null) {
                sink.report(DiagnosticCode.MACRO_ARGUMENT_COUNT, at, "name", macro.name(),
                        "expected", macro.parameters().size(), "actual", call.arguments().size(),
                        "variadic", macro.variadic());
                continue;
            }
            // The result's hide set is what both the name and the closing `)` hide, plus this
            // macro; a macro hiding only one of them may expand again in the result.
            Set<String> hide = new HashSet<>(item.hide());
            hide.retainAll(call.close().hide());
            hide.add(macro.name());
            input.pushBack(substitute(macro, name, at, arguments, hide));
        }
    }

    /// Every token of the items with all macros expanded.
    List<Item> expandAll(List<Item> items) {
        Input input = Input.of(items);
        List<Item> out = new ArrayList<>();
        for (Item item = next(input); !item.token().isEndOfFile(); item = next(input)) {
            out.add(item);
        }
        return out;
    }

    /// Reads the arguments after the `(`; null when the input ends first.
    private @Nullable Call call(Input input, MacroDefinition macro, Token name) {
        List<List<Item>> arguments = new ArrayList<>();
        List<Item> current = new ArrayList<>();
        int depth = 0;
        while (true) {
            Item item = input.next();
            Token token = item.token();
            if (token.isEndOfFile()) {
                sink.report(DiagnosticCode.UNTERMINATED_MACRO_INVOCATION, name.span(), "name", macro.name());
                input.pushBack(item);
                return null;
            }
            if (depth == 0 && token.is(Punctuator.RIGHT_PAREN)) {
                // `current` is always added, so `F()` gives one empty argument and `F(a,)` gives
                // two.
                arguments.add(current);
                return new Call(arguments, item);
            }
            // Depth counts the parentheses inside an argument, whose commas and `)` stay in it.
            if (token.is(Punctuator.LEFT_PAREN)) {
                depth++;
            } else if (token.is(Punctuator.RIGHT_PAREN)) {
                depth--;
            }
            // The commas of the variable arguments belong to __VA_ARGS__.
            if (depth == 0 && token.is(Punctuator.COMMA)
                    && !(macro.variadic() && arguments.size() == macro.parameters().size())) {
                arguments.add(current);
                current = new ArrayList<>();
            } else {
                current.add(item);
            }
        }
    }

    /// The arguments as the parameters take them (the variable arguments last, when the macro
    /// has them); null when their number does not fit.
    private static @Nullable List<List<Item>> arguments(MacroDefinition macro, List<List<Item>> given) {
        int expected = macro.parameters().size();
        List<List<Item>> arguments = new ArrayList<>(given);
        // `F()` of a macro with no parameters is a call with no arguments, not one empty argument.
        if (expected == 0 && !macro.variadic() && given.size() == 1 && given.getFirst().isEmpty()) {
            return List.of();
        }
        // A variadic macro given only its named arguments gets an empty __VA_ARGS__: `F(a)` of
        // `F(x, ...)` gives [[a], []].
        if (macro.variadic() && arguments.size() == expected) {
            arguments.add(List.of());
        }
        return arguments.size() == expected + (macro.variadic() ? 1 : 0) ? arguments : null;
    }

    /// The expansion of one invocation: the replacement list with the arguments put in, each
    /// token given the hide set, the replacement's own tokens the invocation's span, and the
    /// first token the name's flags.
    private List<Item> substitute(MacroDefinition macro, Token name, Span at, List<List<Item>> arguments,
                                  Set<String> hide) {
        List<Item> result = new ArrayList<>();
        // One cache of expanded arguments per invocation, so an argument used twice is expanded
        // once.
        for (Item item : substitute(macro, macro.replacement(), at, arguments, new HashMap<>())) {
            if (item == PLACEMARKER) {
                continue;
            }
            Token token = item.token();
            // The first token takes the invocation's spacing and line start; the others lose the
            // line start, since they no longer begin a line.
            int flags = result.isEmpty() ? name.flags() : token.flags() & ~Token.LINE_START;
            result.add(new Item(flags == token.flags() ? token : token.withFlags(flags), union(item.hide(), hide)));
        }
        return result;
    }

    private List<Item> substitute(MacroDefinition macro, List<Token> body, Span at, List<List<Item>> arguments,
                                  Map<Integer, List<Item>> expanded) {
        List<Item> out = new ArrayList<>();
        for (int i = 0; i < body.size(); i++) {
            Token token = body.get(i);
            Token next = i + 1 < body.size() ? body.get(i + 1) : null;
            int parameter = parameterIndex(macro, token);
            // `#` is only an operator in function-like macros; its argument is stringified
            // unexpanded and the literal has no hide set.
            if (macro.isFunctionLike() && token.is(Punctuator.HASH) && next != null && parameterIndex(macro, next) >= 0) {
                out.add(new Item(stringify(arguments.get(parameterIndex(macro, next)), at), Set.of()));
                i++;
            } else if (token.is(Punctuator.HASH_HASH) && next != null) {
                int right = parameterIndex(macro, next);
                List<Item> operand;
                if (right >= 0) {
                    operand = arguments.get(right);
                    i++;
                } else if (isVaOpt(macro, next)) {
                    // `i + 2` is the __VA_OPT__'s `(`, whose `)` validReplacement ensures; ending
                    // at close lets the loop step past it.
                    int close = closing(body, i + 2);
                    operand = vaOpt(macro, body.subList(i + 3, close), at, arguments, expanded);
                    i = close;
                } else {
                    operand = List.of(new Item(next.withSpan(at), Set.of()));
                    i++;
                }
                paste(out, operand, at);
            } else if (parameter >= 0) {
                // A parameter before `##` is its raw argument, an empty one a placemarker, so
                // paste sees the empty side.
                if (next != null && next.is(Punctuator.HASH_HASH)) {
                    // An operand of ## is not expanded first.
                    List<Item> raw = arguments.get(parameter);
                    out.addAll(raw.isEmpty() ? List.of(PLACEMARKER) : raw);
                } else {
                    out.addAll(expanded.computeIfAbsent(parameter, p -> expandAll(arguments.get(p))));
                }
            } else if (isVaOpt(macro, token)) {
                int close = closing(body, i + 1);
                out.addAll(vaOpt(macro, body.subList(i + 2, close), at, arguments, expanded));
                i = close;
            } else {
                out.add(new Item(token.withSpan(at), Set.of()));
            }
        }
        return out;
    }

    /// `__VA_OPT__(content)`: the content substituted when the variable arguments expand to
    /// some tokens, else a placemarker.
    private List<Item> vaOpt(MacroDefinition macro, List<Token> content, Span at, List<List<Item>> arguments,
                             Map<Integer, List<Item>> expanded) {
        int variadic = macro.parameters().size();
        // Tests the expanded variable arguments: ones that expand to nothing count as absent.
        if (expanded.computeIfAbsent(variadic, p -> expandAll(arguments.get(p))).isEmpty()) {
            return List.of(PLACEMARKER);
        }
        List<Item> items = substitute(macro, content, at, arguments, expanded);
        // An empty group also gives a placemarker, so a `##` next to it pastes with nothing.
        return items.isEmpty() ? List.of(PLACEMARKER) : items;
    }

    /// Pastes the last item of `out` with the first of `right`, then appends the rest of
    /// `right`. A placemarker on either side gives the other side.
    private void paste(List<Item> out, List<Item> right, Span at) {
        List<Item> operand = right.isEmpty() ? List.of(PLACEMARKER) : right;
        Item first = operand.getFirst();
        Item left = out.isEmpty() ? PLACEMARKER : out.removeLast();
        if (left == PLACEMARKER || first == PLACEMARKER) {
            out.add(left == PLACEMARKER ? first : left);
        } else {
            // The joined text is lexed again and must give exactly one token, not of kind OTHER;
            // it takes the invocation's span and the left operand's flags.
            String text = left.token().text() + first.token().text();
            List<Token> tokens = PreprocessorOptions.lex(text);
            if (tokens.size() == 1 && tokens.getFirst().kind() != TokenKind.OTHER) {
                out.add(new Item(new Token(tokens.getFirst().kind(), text, at, left.token().flags()),
                        union(left.hide(), first.hide())));
            } else {
                sink.report(DiagnosticCode.INVALID_TOKEN_PASTE, at, "text", text);
                // A failed paste keeps both operands as they were.
                out.add(left);
                out.add(first);
            }
        }
        // The rest of a multi-token operand follows the pasted token: `a ## y` with y's argument
        // `b c` gives `ab c`.
        out.addAll(operand.subList(1, operand.size()));
    }

    /// The argument spelled as a string literal, one space where white space separated tokens.
    private static Token stringify(List<Item> argument, Span at) {
        var text = new StringBuilder("\"");
        for (int i = 0; i < argument.size(); i++) {
            Token token = argument.get(i).token();
            if (i > 0 && (token.has(Token.SPACE_BEFORE) || token.has(Token.LINE_START))) {
                text.append(' ');
            }
            boolean literal = token.kind() == TokenKind.STRING_LITERAL || token.kind() == TokenKind.CHARACTER_CONSTANT;
            // Only string literals and character constants get `\` and `"` escaped, so `"a"`
            // becomes `"\"a\""`.
            text.append(literal ? token.text().replace("\\", "\\\\").replace("\"", "\\\"") : token.text());
        }
        return new Token(TokenKind.STRING_LITERAL, text.append('"').toString(), at, 0);
    }

    /// The value of `__FILE__` or `__LINE__` where the token stands.
    private Token dynamic(Token name) {
        if (name.text().equals("__LINE__")) {
            return new Token(TokenKind.PP_NUMBER, String.valueOf(preprocessor.presumedLine(name.span())), name.span(),
                    name.flags());
        }
        String path = preprocessor.presumedPath(name.span()).replace("\\", "\\\\").replace("\"", "\\\"");
        return new Token(TokenKind.STRING_LITERAL, "\"" + path + "\"", name.span(), name.flags());
    }

    /// The index of the parameter the token names (the variable arguments after the named
    /// ones), or -1.
    static int parameterIndex(MacroDefinition macro, Token token) {
        // __VA_ARGS__ gets the index after the named ones: in F(a, b, ...), a is 0, b is 1 and
        // __VA_ARGS__ is 2.
        if (!macro.isFunctionLike() || token.kind() != TokenKind.IDENTIFIER) {
            return -1;
        }
        if (macro.variadic() && token.text().equals("__VA_ARGS__")) {
            return macro.parameters().size();
        }
        return macro.parameters().indexOf(token.text());
    }

    static boolean isVaOpt(MacroDefinition macro, Token token) {
        return macro.variadic() && token.isIdentifier("__VA_OPT__");
    }

    /// The index of the `)` that closes the `(` at `open`, or -1.
    static int closing(List<Token> tokens, int open) {
        int depth = 0;
        for (int i = open; i < tokens.size(); i++) {
            if (tokens.get(i).is(Punctuator.LEFT_PAREN)) {
                depth++;
            } else if (tokens.get(i).is(Punctuator.RIGHT_PAREN) && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static Set<String> with(Set<String> hide, String name) {
        Set<String> more = new HashSet<>(hide);
        more.add(name);
        return more;
    }

    private static Set<String> union(Set<String> a, Set<String> b) {
        // Returns b itself when a adds nothing, so hide sets may be shared between items and must
        // not be changed.
        if (a.isEmpty() || b.containsAll(a)) {
            return b;
        }
        Set<String> both = new HashSet<>(a);
        both.addAll(b);
        return both;
    }
}
