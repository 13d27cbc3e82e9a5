package telretra.lang.preprocess;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.PreprocessingLexer;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.preprocess.MacroExpander.Input;
import telretra.lang.preprocess.MacroExpander.Item;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

/// The C23 preprocessor for one translation unit: directives, conditional inclusion, includes
/// through an {@link IncludeResolver}, and macro expansion. Errors are reported to the sink,
/// never thrown. While it runs it records the directive lines, includes and macro invocations
/// it met, for the editor to read afterwards.
public final class Preprocessor {

    /// How deep includes may nest.
    private static final int INCLUDE_LIMIT = 200;

    private final SourceManager sources;
    private final IncludeResolver resolver;
    private final DiagnosticSink sink;
    /**
     * Starts with the builtins from the options and is the same table the expander looks names up
     * in, so a `#define` or `#undef` takes effect on the expander's next lookup.
     */
    private final MacroTable macros = new MacroTable();
    private final List<DirectiveUse> directives = new ArrayList<>();
    private final List<IncludeDirective> includes = new ArrayList<>();
    /**
     * Handed to the expander, which appends each expansion as it begins; this class only exposes
     * it.
     */
    private final List<MacroInvocation> invocations = new ArrayList<>();
    private final MacroExpander expander;
    /// The files being read, the innermost include on top.
    private final Deque<Frame> frames = new ArrayDeque<>();
    /// Tokens that a directive gave (`#embed`), read before the file goes on.
    private final Deque<Item> injected = new ArrayDeque<>();
    /// The ids of the files that said `#pragma once`.
    private final Set<Integer> once = new HashSet<>();
    /// For each source id, its `#line` directives in order.
    private final Map<Integer, List<LineMark>> lineMarks = new HashMap<>();

    /// A `#line` directive: from `offset` on, lines count from `line` in `path`.
    private record LineMark(int offset, int line, String path) {
    }

    /// A header-name operand.
    private record Header(String name, boolean angled, Span span) {
    }

    /// One `#if` group and its alternatives in one file.
    private static final class Conditional {
        final String directive;
        final Span span;
        /// Whether the lines around the group are kept.
        final boolean enclosing;
        /**
         * Whether the lines of the current alternative are kept; always false when `enclosing` is
         * false.
         */
        boolean active;
        /**
         * Whether any alternative of the group so far was kept, which switches every later `#elif`
         * and `#else` off.
         */
        boolean taken;
        /**
         * Set by `#else`, so that any alternative after it is reported.
         */
        boolean sawElse;

        /**
         * `taken` starts equal to `active`: an `#if` whose condition held keeps all its `#elif`
         * and `#else` lines off.
         */
        Conditional(String directive, Span span, boolean enclosing, boolean active) {
            this.directive = directive;
            this.span = span;
            this.enclosing = enclosing;
            this.active = active;
            this.taken = active;
        }
    }

    /// One file being read.
    private final class Frame {
        final SourceFile file;
        /**
         * The whole file lexed once, newline tokens included, with an end-of-file token last;
         * `fileToken` stops on that token and `directive` stops on a newline.
         */
        final List<Token> tokens;
        /// Missing closing quotes by token start, reported only for tokens in kept lines.
        final Map<Integer, Diagnostic> unterminated = new HashMap<>();
        final Deque<Conditional> conditionals = new ArrayDeque<>();
        /**
         * Index of the next token to read; both `fileToken` and `directive` advance it.
         */
        int position;

        Frame(SourceFile file) {
            this.file = file;
            // Unterminated-literal diagnostics are held back, keyed by start offset, so a stray
            // quote inside a skipped group such as `#if 0` is never reported; every other lexer
            // diagnostic goes straight to the sink.
            this.tokens = new PreprocessingLexer(file, diagnostic -> {
                if (diagnostic.code() == DiagnosticCode.UNTERMINATED_LITERAL) {
                    unterminated.put(diagnostic.span().start(), diagnostic);
                } else {
                    sink.report(diagnostic);
                }
            }).all();
        }

        /**
         * Only the innermost group needs checking, because a group's `active` already requires its
         * enclosing lines to be kept.
         */
        boolean active() {
            return conditionals.isEmpty() || conditionals.peek().active;
        }
    }

    public Preprocessor(SourceManager sources, IncludeResolver resolver, PreprocessorOptions options,
                        DiagnosticSink sink) {
        this.sources = sources;
        this.resolver = resolver;
        this.sink = sink;
        // Builtins go in before the expander is built; the expander gets this same table, the
        // `invocations` list and this preprocessor for `__LINE__` and `__FILE__`.
        options.builtins().forEach(macros::define);
        this.expander = new MacroExpander(macros, sink, invocations, this);
    }

    public MacroTable macroTable() {
        return macros;
    }

    /// The directive lines executed, in the order met (`#include` lines are in {@link #includes()}).
    public List<DirectiveUse> directives() {
        return Collections.unmodifiableList(directives);
    }

    public List<IncludeDirective> includes() {
        return Collections.unmodifiableList(includes);
    }

    /// Every macro expansion, outer and nested, in the order they began.
    public List<MacroInvocation> invocations() {
        return Collections.unmodifiableList(invocations);
    }

    /// The tokens of the translation unit whose main file is `file`, after directives and
    /// macro expansion: no newlines, and an end-of-file token at the end of `file` last.
    public List<Token> preprocess(SourceFile file) {
        // The main frame must be on the stack before the first read, because `fileToken` peeks it.
        frames.push(new Frame(file));
        Input input = new Input(this::fileToken);
        List<Token> out = new ArrayList<>();
        while (true) {
            Token token = expander.next(input).token();
            // `_Pragma` is checked after expansion, so it can come from a macro; when the operator
            // was consumed its tokens are dropped, and when no `(` follows the identifier is kept
            // as an ordinary token.
            if (token.isIdentifier("_Pragma") && pragmaOperator(token, input)) {
                continue;
            }
            out.add(token);
            // Only the main file's end-of-file reaches here, since `fileToken` pops included files
            // at their end instead of returning their end-of-file token.
            if (token.isEndOfFile()) {
                return out;
            }
        }
    }

    /// The next token of a kept text line, running the directives before it and leaving
    /// included files at their end. At the main file's end, its end-of-file token for good.
    private Item fileToken() {
        // Queued `#embed` tokens win: once a directive queues some, this loop exits at its next
        // check and they are served before the file goes on.
        while (injected.isEmpty()) {
            Frame frame = frames.peek();
            Token token = frame.tokens.get(frame.position);
            if (token.isEndOfFile()) {
                // The deque is used as a stack, so the descending iterator reports the outermost
                // unclosed group first, in the order they were opened.
                for (Iterator<Conditional> open = frame.conditionals.descendingIterator(); open.hasNext(); ) {
                    Conditional conditional = open.next();
                    sink.report(DiagnosticCode.UNTERMINATED_CONDITIONAL, conditional.span,
                            "directive", conditional.directive);
                }
                // The main file's end-of-file is returned again on every later call without moving
                // the position, so clearing here keeps the reports from repeating.
                frame.conditionals.clear();
                if (frames.size() == 1) {
                    return new Item(token, Set.of());
                }
                // Back in the including file, its position still rests on the `#include` line's
                // newline, which the next pass steps over without returning it.
                frames.pop();
            } else if (token.is(Punctuator.HASH) && token.has(Token.LINE_START)) {
                directive(frame);
            } else {
                frame.position++;
                // Newlines and tokens of skipped lines are consumed without being returned.
                if (token.kind() != TokenKind.NEWLINE && frame.active()) {
                    // A held-back missing-quote diagnostic is reported only now that its token is
                    // known to be kept.
                    Diagnostic unterminated = frame.unterminated.remove(token.span().start());
                    if (unterminated != null) {
                        sink.report(unterminated);
                    }
                    return new Item(token, Set.of());
                }
            }
        }
        return injected.pop();
    }

    /// Runs the directive line at the frame's position, leaving the position at its newline.
    private void directive(Frame frame) {
        // Consumes the `#` and gathers tokens up to the newline or end-of-file; the position is
        // left on that terminator for `fileToken` to step over.
        Token hash = frame.tokens.get(frame.position++);
        List<Token> line = new ArrayList<>();
        for (Token token = frame.tokens.get(frame.position); token.kind() != TokenKind.NEWLINE
                && !token.isEndOfFile(); token = frame.tokens.get(++frame.position)) {
            line.add(token);
        }
        // A `#` alone on its line is a null directive and does nothing.
        if (line.isEmpty()) {
            return;
        }
        Token nameToken = line.getFirst();
        // A first token that is no identifier gives an empty name, which falls to the default case
        // and is reported as unknown when the lines are kept.
        String name = nameToken.kind() == TokenKind.IDENTIFIER ? nameToken.text() : "";
        Span span = join(hash.span(), line.getLast().span());
        List<Token> operands = line.subList(1, line.size());
        Conditional open = frame.conditionals.peek();
        switch (name) {
            case "if", "ifdef", "ifndef" -> {
                // Within a skipped region the new group is off and, through the short-circuit, its
                // condition is never evaluated, so it reports nothing.
                boolean enclosing = frame.active();
                frame.conditionals.push(new Conditional(name, span, enclosing,
                        enclosing && condition(frame, name, operands, span)));
                record(enclosing, name, span);
            }
            case "elif", "elifdef", "elifndef", "else" -> {
                if (open == null) {
                    sink.report(DiagnosticCode.UNMATCHED_CONDITIONAL, span, "directive", name);
                    return;
                }
                // Only reported where the surrounding lines are kept.
                if (open.sawElse && open.enclosing) {
                    sink.report(DiagnosticCode.CONDITIONAL_AFTER_ELSE, span, "directive", name);
                }
                record(open.enclosing, name, span);
                // `sawElse` is set after the check, so the `#else` itself passes but a second
                // `#else` or a later `#elif` is flagged.
                open.sawElse |= name.equals("else");
                // Once a group was taken, later conditions are not even evaluated.
                open.active = open.enclosing && !open.taken
                        && (name.equals("else") || condition(frame, name, operands, span));
                open.taken |= open.active;
            }
            case "endif" -> {
                if (open == null) {
                    sink.report(DiagnosticCode.UNMATCHED_CONDITIONAL, span, "directive", name);
                    return;
                }
                // The closed group is popped whether or not its lines were kept; the `#endif` is
                // recorded only when the surrounding lines were kept.
                frame.conditionals.pop();
                record(open.enclosing, name, span);
            }
            default -> {
                if (frame.active()) {
                    // Every other directive runs only in kept lines.
                    execute(frame, name, nameToken, operands, span);
                }
            }
        }
    }

    private void execute(Frame frame, String name, Token nameToken, List<Token> operands, Span span) {
        switch (name) {
            case "define" -> define(frame, operands, span);
            case "undef" -> {
                if (operands.isEmpty() || operands.getFirst().kind() != TokenKind.IDENTIFIER) {
                    sink.report(DiagnosticCode.MALFORMED_DIRECTIVE, span, "directive", name);
                    return;
                }
                macros.undefine(operands.getFirst().text());
                record(true, name, span);
            }
            case "include" -> include(frame, operands, span);
            case "embed" -> embed(frame, operands, span);
            case "line" -> line(frame, operands, span);
            case "error", "warning" -> {
                record(true, name, span);
                // The message is the source text from the first operand to the last, spelled as
                // written.
                String message = operands.isEmpty() ? ""
                        : frame.file.textOf(join(operands.getFirst().span(), operands.getLast().span()));
                sink.report(name.equals("error") ? DiagnosticCode.ERROR_DIRECTIVE : DiagnosticCode.WARNING_DIRECTIVE,
                        span, "message", message);
            }
            case "pragma" -> {
                record(true, name, span);
                pragma(operands, frame.file.id());
            }
            // An unknown directive is reported at its name and is not recorded.
            default -> sink.report(DiagnosticCode.UNKNOWN_DIRECTIVE, nameToken.span(), "name", nameToken.text());
        }
    }

    private void record(boolean executed, String name, Span span) {
        if (executed) {
            directives.add(new DirectiveUse(name, span, null));
        }
    }

    /// Whether the condition of an `#if`, `#ifdef`, `#elif`, ... line holds.
    private boolean condition(Frame frame, String name, List<Token> operands, Span span) {
        // Covers `ifdef`, `ifndef`, `elifdef` and `elifndef`; the `!=` flips the result for the
        // `ndef` forms.
        if (name.endsWith("def")) {
            if (operands.isEmpty() || operands.getFirst().kind() != TokenKind.IDENTIFIER) {
                sink.report(DiagnosticCode.MALFORMED_DIRECTIVE, span, "directive", name);
                return false;
            }
            return isDefined(operands.getFirst().text()) != name.endsWith("ndef");
        }
        // `defined` and `__has_include` are replaced by `1` or `0` before expansion, so the macro
        // names they test are never expanded.
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < operands.size(); i++) {
            Token token = operands.get(i);
            boolean defined = token.isIdentifier("defined");
            if (defined || token.isIdentifier("__has_include")) {
                // defined X, defined(X), __has_include(<h>), __has_include("h")
                boolean parenthesized = i + 1 < operands.size() && operands.get(i + 1).is(Punctuator.LEFT_PAREN);
                int operand = i + (parenthesized ? 2 : 1);
                int end = operand + (parenthesized ? 1 : 0);
                if (end >= operands.size() || !defined && !parenthesized
                        || parenthesized && !operands.get(end).is(Punctuator.RIGHT_PAREN)) {
                    sink.report(DiagnosticCode.INVALID_CONDITION, span, "directive", name);
                    return false;
                }
                boolean value;
                if (defined) {
                    value = operands.get(operand).kind() == TokenKind.IDENTIFIER && isDefined(operands.get(operand).text());
                } else {
                    Header header = header(operands.subList(operand, end), name, span);
                    value = header != null && resolver.resolve(header.name(), header.angled(), frame.file).isPresent();
                }
                // The result keeps the operator's span and flags.
                items.add(new Item(new Token(TokenKind.PP_NUMBER, value ? "1" : "0", token.span(), token.flags()),
                        Set.of()));
                // Skips the operand and, when parenthesized, its `)`.
                i = end;
            } else {
                items.add(new Item(token, Set.of()));
            }
        }
        // A condition that fails to evaluate counts as 0, so its group is skipped.
        return ConditionExpression.evaluate(expand(items), name, span, sink).orElse(0) != 0;
    }

    private boolean isDefined(String name) {
        // `__has_include` counts as defined, so `#ifdef __has_include` holds.
        return macros.lookup(name).isPresent() || name.equals("__has_include");
    }

    private void define(Frame frame, List<Token> operands, Span span) {
        if (operands.isEmpty() || operands.getFirst().kind() != TokenKind.IDENTIFIER
                || operands.getFirst().text().equals("defined")) {
            sink.report(DiagnosticCode.MALFORMED_DIRECTIVE, span, "directive", "define");
            return;
        }
        Token name = operands.getFirst();
        int i = 1;
        // A ( right after the name, with no space, makes the macro function-like.
        boolean functionLike = operands.size() > 1 && operands.get(1).is(Punctuator.LEFT_PAREN)
                && !operands.get(1).has(Token.SPACE_BEFORE);
        List<String> parameters = new ArrayList<>();
        boolean variadic = false;
        if (functionLike) {
            i = 2;
            // An empty list `()` gives a function-like macro with no parameters.
            boolean closed = i < operands.size() && operands.get(i).is(Punctuator.RIGHT_PAREN);
            if (closed) {
                i++;
            }
            // For `F(a, b) a+b`: `a` is added at 2, the comma at 3 is consumed, `b` is added at 4,
            // the `)` at 5 closes, and the replacement starts at 6.
            while (!closed && i < operands.size()) {
                Token parameter = operands.get(i++);
                if (parameter.is(Punctuator.ELLIPSIS)) {
                    variadic = true;
                } else if (parameter.kind() != TokenKind.IDENTIFIER || parameters.contains(parameter.text())
                        || parameter.text().startsWith("__VA_")) {
                    break;
                } else {
                    parameters.add(parameter.text());
                }
                if (i < operands.size() && operands.get(i).is(Punctuator.RIGHT_PAREN)) {
                    closed = true;
                    i++;
                } else if (variadic || i >= operands.size() || !operands.get(i++).is(Punctuator.COMMA)) {
                    break;
                }
            }
            if (!closed) {
                sink.report(DiagnosticCode.MALFORMED_DIRECTIVE, span, "directive", "define");
                return;
            }
        }
        // The replacement is everything after the parameter list; the definition's span runs from
        // the name to the last operand.
        var macro = new MacroDefinition(name.text(), functionLike, parameters, variadic,
                operands.subList(i, operands.size()), false, join(name.span(), operands.getLast().span()));
        if (!validReplacement(macro, span)) {
            return;
        }
        // A differing redefinition is reported but still replaces the old definition.
        macros.lookup(macro.name()).filter(old -> !old.sameAs(macro)).ifPresent(old ->
                sink.report(DiagnosticCode.MACRO_REDEFINED, name.span(), "name", macro.name()));
        macros.define(macro);
        // Unlike other directives, the record carries the new definition.
        directives.add(new DirectiveUse("define", span, macro));
    }

    /// Checks the constraints on a replacement list: `##` not at either end, `#` before a
    /// parameter, `__VA_OPT__` followed by a parenthesized group.
    private boolean validReplacement(MacroDefinition macro, Span span) {
        List<Token> body = macro.replacement();
        // `##` may not start or end the list, where it would have no operand.
        if (!body.isEmpty() && (body.getFirst().is(Punctuator.HASH_HASH) || body.getLast().is(Punctuator.HASH_HASH))) {
            sink.report(DiagnosticCode.MALFORMED_DIRECTIVE, span, "directive", "define");
            return false;
        }
        for (int i = 0; i < body.size(); i++) {
            // `#` is only an operator in function-like macros; in object-like ones it stays an
            // ordinary token.
            if (macro.isFunctionLike() && body.get(i).is(Punctuator.HASH)
                    && (i + 1 == body.size() || MacroExpander.parameterIndex(macro, body.get(i + 1)) < 0)) {
                sink.report(DiagnosticCode.STRINGIFY_WITHOUT_PARAMETER, body.get(i).span());
                return false;
            }
            // `__VA_OPT__` must be followed by a balanced parenthesized group, which the expander
            // depends on when it looks for the closing `)`.
            if (MacroExpander.isVaOpt(macro, body.get(i)) && (i + 1 == body.size()
                    || !body.get(i + 1).is(Punctuator.LEFT_PAREN) || MacroExpander.closing(body, i + 1) < 0)) {
                sink.report(DiagnosticCode.MALFORMED_DIRECTIVE, span, "directive", "define");
                return false;
            }
        }
        return true;
    }

    private void include(Frame frame, List<Token> operands, Span span) {
        Header header = header(operands, "include", span);
        if (header == null) {
            return;
        }
        Optional<SourceFile> found = resolver.resolve(header.name(), header.angled(), frame.file);
        // Recorded even when the file is not found, with a null file.
        includes.add(new IncludeDirective(header.name(), header.angled(), header.span(), found.orElse(null)));
        if (found.isEmpty()) {
            sink.report(DiagnosticCode.INCLUDE_NOT_FOUND, header.span(), "name", header.name());
        } else if (frames.size() >= INCLUDE_LIMIT) {
            sink.report(DiagnosticCode.INCLUDE_TOO_DEEP, span, "limit", INCLUDE_LIMIT);
        } else if (!once.contains(found.get().id())) {
            // The new frame is lexed at once and goes on top, so the next token read comes from
            // the included file.
            frames.push(new Frame(found.get()));
        }
    }

    /// The header an operand names: a header name, a string literal, `<` tokens `>`, or macros
    /// that expand to one of the last two; null, reported, when it names none.
    private @Nullable Header header(List<Token> operands, String directive, Span span) {
        if (operands.isEmpty()) {
            sink.report(DiagnosticCode.MALFORMED_DIRECTIVE, span, "directive", directive);
            return null;
        }
        Token first = operands.getFirst();
        Span at = join(first.span(), operands.getLast().span());
        // A header-name token loses its delimiters; `<` marks it angled.
        if (first.kind() == TokenKind.HEADER_NAME) {
            return new Header(first.text().substring(1, first.text().length() - 1), first.text().startsWith("<"),
                    first.span());
        }
        // Operands that already start as a string or `<` are taken as written; anything else is
        // macro-expanded first.
        List<Token> tokens = first.kind() == TokenKind.STRING_LITERAL || first.is(Punctuator.LESS) ? operands
                : expand(operands.stream().map(token -> new Item(token, Set.of())).toList());
        // Only a plain `"..."` literal qualifies; its quotes are stripped with no escape
        // processing.
        if (!tokens.isEmpty() && tokens.getFirst().kind() == TokenKind.STRING_LITERAL
                && tokens.getFirst().text().startsWith("\"")) {
            String text = tokens.getFirst().text();
            return new Header(text.substring(1, text.length() - 1), false, at);
        }
        // The name is built from the tokens between `<` and the first `>`, a space put where a
        // token had one before it, except before the first; tokens after `>` are ignored.
        if (!tokens.isEmpty() && tokens.getFirst().is(Punctuator.LESS)) {
            var name = new StringBuilder();
            for (Token token : tokens.subList(1, tokens.size())) {
                if (token.is(Punctuator.GREATER)) {
                    return new Header(name.toString(), true, at);
                }
                name.append(name.isEmpty() || !token.has(Token.SPACE_BEFORE) ? "" : " ").append(token.text());
            }
        }
        sink.report(DiagnosticCode.MALFORMED_DIRECTIVE, span, "directive", directive);
        return null;
    }

    /// `#embed`: the bytes of the named file as a comma-separated list of integer constants,
    /// every one at the directive's span. Takes the `limit`, `prefix`, `suffix` and `if_empty`
    /// parameters.
    private void embed(Frame frame, List<Token> operands, Span span) {
        // Expansion covers the whole operand list, parameters included, unless it starts with a
        // string or `<`.
        List<Token> tokens = operands.isEmpty() || operands.getFirst().kind() == TokenKind.STRING_LITERAL
                || operands.getFirst().is(Punctuator.LESS) ? operands
                : expand(operands.stream().map(token -> new Item(token, Set.of())).toList());
        // For `< f . bin > limit ( 4 )` the loop stops once the token before `headerEnd` is `>`,
        // giving 5; a string-literal header leaves it at 1.
        int headerEnd = 1;
        if (!tokens.isEmpty() && tokens.getFirst().is(Punctuator.LESS)) {
            while (headerEnd < tokens.size() && !tokens.get(headerEnd - 1).is(Punctuator.GREATER)) {
                headerEnd++;
            }
        }
        // The `min` keeps the sublist in range when the list is empty.
        Header header = header(tokens.subList(0, Math.min(headerEnd, tokens.size())), "embed", span);
        if (header == null) {
            return;
        }
        long limit = Long.MAX_VALUE;
        Map<String, List<Token>> pieces = new HashMap<>();
        for (int i = headerEnd; i < tokens.size(); ) {
            // Each parameter must be a name followed by a balanced parenthesized argument.
            int close = i + 1 < tokens.size() && tokens.get(i + 1).is(Punctuator.LEFT_PAREN)
                    ? MacroExpander.closing(tokens, i + 1) : -1;
            // `__limit__` and the like are reduced to `limit` by stripping the leading and
            // trailing double underscores.
            String parameter = tokens.get(i).text().replaceAll("^__(.*)__$", "$1");
            if (close < 0 || !List.of("limit", "prefix", "suffix", "if_empty").contains(parameter)) {
                sink.report(DiagnosticCode.MALFORMED_DIRECTIVE, span, "directive", "embed");
                return;
            }
            List<Token> argument = tokens.subList(i + 2, close);
            if (parameter.equals("limit")) {
                // A limit that fails to evaluate becomes 0; for a repeated parameter the last one
                // wins.
                limit = ConditionExpression.evaluate(expand(argument.stream().map(t -> new Item(t, Set.of())).toList()),
                        "embed", span, sink).orElse(0);
            } else {
                pieces.put(parameter, argument);
            }
            i = close + 1;
        }
        // The file is only looked up once every parameter parsed.
        Optional<SourceFile> found = resolver.resolve(header.name(), header.angled(), frame.file);
        if (found.isEmpty()) {
            sink.report(DiagnosticCode.INCLUDE_NOT_FOUND, header.span(), "name", header.name());
            return;
        }
        directives.add(new DirectiveUse("embed", span, null));
        // The bytes are the file's text encoded as UTF-8.
        byte[] bytes = found.get().text().getBytes(StandardCharsets.UTF_8);
        // A negative limit clamps to 0 and one past the length to the length: a limit of 4 on a
        // 10-byte file gives 4 values.
        int count = (int) Math.min(bytes.length, Math.max(limit, 0));
        List<Token> out = new ArrayList<>();
        // An empty result takes only the `if_empty` tokens; `prefix` and `suffix` apply only when
        // there are bytes.
        if (count == 0) {
            out.addAll(pieces.getOrDefault("if_empty", List.of()));
        } else {
            out.addAll(pieces.getOrDefault("prefix", List.of()));
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    out.add(new Token(TokenKind.PUNCTUATOR, ",", span, 0));
                }
                // Each byte as an unsigned value: a byte of -1 gives `255`. Commas go between
                // values, none after the last.
                out.add(new Token(TokenKind.PP_NUMBER, String.valueOf(bytes[i] & 0xFF), span, Token.SPACE_BEFORE));
            }
            out.addAll(pieces.getOrDefault("suffix", List.of()));
        }
        // Every token, the given prefix, suffix and `if_empty` ones included, takes the
        // directive's span; `fileToken` serves them before the file goes on.
        for (Token token : out) {
            injected.add(new Item(token.withSpan(span), Set.of()));
        }
    }

    /// `#line number "path"`: the lines after it count from `number`, in `path`.
    private void line(Frame frame, List<Token> operands, Span span) {
        // Operands are macro-expanded before they are checked.
        List<Token> tokens = expand(operands.stream().map(token -> new Item(token, Set.of())).toList());
        // One to nine digits keep `parseInt` in range; the optional second token must be a plain
        // `"..."` literal.
        if (tokens.isEmpty() || !tokens.getFirst().text().matches("[0-9]{1,9}")
                || tokens.size() > 2 || tokens.size() == 2 && (tokens.get(1).kind() != TokenKind.STRING_LITERAL
                || !tokens.get(1).text().startsWith("\""))) {
            sink.report(DiagnosticCode.MALFORMED_DIRECTIVE, span, "directive", "line");
            return;
        }
        record(true, "line", span);
        // Without a path the presumed path at the directive is kept.
        String path = tokens.size() == 2 ? tokens.get(1).text().substring(1, tokens.get(1).text().length() - 1)
                : presumedPath(span);
        // The offset is the end of the newline that ends the directive, so the directive line
        // keeps its old numbering.
        int next = frame.tokens.get(frame.position).span().end();
        lineMarks.computeIfAbsent(frame.file.id(), id -> new ArrayList<>())
                .add(new LineMark(next, Integer.parseInt(tokens.getFirst().text()), path));
    }

    /// `_Pragma ( string-literal )` at `operator`; false, with nothing read, when no `(` follows.
    private boolean pragmaOperator(Token operator, Input input) {
        // Reads through the expander, so macros in the operands are expanded.
        Item open = expander.next(input);
        if (!open.token().is(Punctuator.LEFT_PAREN)) {
            input.pushBack(open);
            return false;
        }
        Token string = expander.next(input).token();
        // When the second token is no string it stands in the `close` role, for the span and the
        // error check.
        Token close = string.kind() == TokenKind.STRING_LITERAL ? expander.next(input).token() : string;
        Span span = join(operator.span(), close.span());
        if (string.kind() != TokenKind.STRING_LITERAL || !close.is(Punctuator.RIGHT_PAREN)) {
            sink.report(DiagnosticCode.MALFORMED_DIRECTIVE, operator.span(), "directive", "_Pragma");
            // An end-of-file read while parsing is pushed back so `preprocess` still sees it and
            // stops; the other tokens read are dropped.
            if (close.isEndOfFile()) {
                input.pushBack(new Item(close, Set.of()));
            }
            return true;
        }
        directives.add(new DirectiveUse("pragma", span, null));
        // Cuts from the first quote to the last character, so a prefixed literal works too, then
        // turns `\"` and `\\` back into `"` and `\` before lexing.
        String text = string.text().substring(string.text().indexOf('"') + 1, string.text().length() - 1);
        // Marks the file that holds the operator's span.
        pragma(PreprocessorOptions.lex(text.replace("\\\"", "\"").replace("\\\\", "\\")), operator.span().sourceId());
        return true;
    }

    /// A pragma's tokens; only `once` does anything, the others are ignored.
    private void pragma(List<Token> tokens, int sourceId) {
        // `include` checks this set before pushing a frame for the same file.
        if (!tokens.isEmpty() && tokens.getFirst().isIdentifier("once")) {
            once.add(sourceId);
        }
    }

    /// The tokens with every macro expanded.
    private List<Token> expand(List<Item> items) {
        // A fresh input over just these items, so expansion cannot read past them; hide sets are
        // dropped.
        return expander.expandAll(items).stream().map(Item::token).toList();
    }

    /// The line `__LINE__` gives at the span: its line in the file, or as `#line` set it.
    int presumedLine(Span span) {
        if (span.isNone()) {
            return 0;
        }
        var lines = sources.get(span.sourceId()).lineMap();
        LineMark mark = lineMark(span);
        return mark == null ? lines.lineOf(span.start())
                : mark.line() + lines.lineOf(span.start()) - lines.lineOf(mark.offset());
    }

    /// The path `__FILE__` gives at the span: its file's, or the one `#line` set.
    String presumedPath(Span span) {
        if (span.isNone()) {
            return "";
        }
        LineMark mark = lineMark(span);
        return mark == null ? sources.get(span.sourceId()).path() : mark.path();
    }

    private @Nullable LineMark lineMark(Span span) {
        // Takes the last mark, in list order, whose offset is at or before the span's start; with
        // none it stays null.
        LineMark found = null;
        for (LineMark mark : lineMarks.getOrDefault(span.sourceId(), List.of())) {
            if (mark.offset() <= span.start()) {
                found = mark;
            }
        }
        return found;
    }

    /// The span from `first`'s start to `last`'s end; `first` when they lie in different files.
    static Span join(Span first, Span last) {
        // A `first` with no span, or in another file, is returned unchanged; `max` keeps the
        // result from ending before `first` does.
        if (first.sourceId() != last.sourceId() || first.isNone()) {
            return first;
        }
        return new Span(first.sourceId(), first.start(), Math.max(first.end(), last.end()));
    }
}
