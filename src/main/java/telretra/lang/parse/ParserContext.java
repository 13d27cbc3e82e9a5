package telretra.lang.parse;

import java.util.List;

import telretra.lang.ast.Identifier;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/// The shared state of one parse: the token cursor, the typedef scope, the diagnostic sink, the
/// nesting depth and the subparsers, which reach each other through it.
final class ParserContext {
  /// The deepest nesting of statements, declarators and expressions the parser follows.
  static final int NESTING_LIMIT = 512;

  final TokenCursor cursor;
  final TypedefScope typedefs;
  final AttributeParser attributes;
  final DeclarationParser declarations;
  final ExpressionParser expressions;
  final StatementParser statements;

  private final DiagnosticSink sink;

  /// The current nesting depth.
  private int depth;

  /// Whether the nesting limit was reported; it is reported once, and nothing after it.
  private boolean nestingReported;

  ParserContext(List<Token> tokens, DiagnosticSink sink, TypedefScope typedefs) {
    this.cursor = new TokenCursor(tokens);
    // Past the nesting limit, recovery leaves brackets unbalanced; what follows is not reported.
    this.sink = diagnostic -> {
      if (!nestingReported) {
        // This `sink` is the constructor's parameter, so the wrapper forwards to the caller's sink
        // rather than to itself.
        sink.report(diagnostic);
      }
    };
    this.typedefs = typedefs;
    // Keep the subparsers last: each receives this context while it is still being built, after
    // the cursor, sink and scope are set.
    this.attributes = new AttributeParser(this);
    this.declarations = new DeclarationParser(this);
    this.expressions = new ExpressionParser(this);
    this.statements = new StatementParser(this);
  }

  /// Returns the exception that unwinds the current production; callers `throw` it.
  ///
  /// @return a new abort
  ParseAbort abort() {
    return new ParseAbort();
  }

  /// Reports `found` where `expected` should stand.
  ///
  /// @param found the offending token
  /// @param expected what the grammar expects there
  void reportUnexpected(Token found, Phrase expected) {
    reportFound(DiagnosticCode.UNEXPECTED_TOKEN, found, found.span(), "expected", expected);
  }

  /// Reports `found` where an expression should begin.
  ///
  /// @param found the offending token
  void reportExpectedExpression(Token found) {
    reportFound(DiagnosticCode.EXPECTED_EXPRESSION, found, found.span());
  }

  /// Reports `found` where the token spelled `spelling` should stand.
  ///
  /// @param spelling the expected token's spelling
  /// @param found the offending token
  void reportExpected(String spelling, Token found) {
    reportFound(DiagnosticCode.EXPECTED_TOKEN, found, found.span(), "expected", spelling);
  }

  /// Reports a diagnostic of the parse.
  ///
  /// @param code the diagnostic's code
  /// @param span where it applies
  /// @param nameValuePairs its arguments, alternating names and values
  void report(DiagnosticCode code, Span span, Object... nameValuePairs) {
    sink.report(code, span, nameValuePairs);
  }

  /// Reports `code` at `at`, with `found` as the token found there.
  private void reportFound(DiagnosticCode code, Token found, Span at, Object... pairs) {
    // Four entries are appended after the caller's pairs: ("expected", ";") becomes ("expected",
    // ";", "token", text, "end", isEndOfFile), six in all.
    var arguments = new Object[pairs.length + 4];
    System.arraycopy(pairs, 0, arguments, 0, pairs.length);
    arguments[pairs.length] = "token";
    arguments[pairs.length + 1] = found.text();
    // The message says "the end of the input" instead of quoting an empty token.
    arguments[pairs.length + 2] = "end";
    arguments[pairs.length + 3] = found.isEndOfFile();
    sink.report(code, at, arguments);
  }

  /// Consumes the punctuator, or reports its absence and aborts.
  ///
  /// @param punctuator the required punctuator
  /// @return the consumed token
  Token expect(Punctuator punctuator) {
    if (!cursor.at(punctuator)) {
      reportExpected(punctuator.spelling(), cursor.peek());
      throw abort();
    }
    return cursor.advance();
  }

  /// Consumes the closing bracket of a construct whose contents were parsed.
  ///
  /// When something else stands there, it is reported, and the tokens up to the closing bracket
  /// at the same depth are skipped; the parse goes on after it. Without such a bracket before the
  /// end of the statement, the production aborts.
  ///
  /// @param closing the closing bracket
  void expectClosing(Punctuator closing) {
    if (cursor.accept(closing)) {
      return;
    }
    reportExpected(closing.spelling(), cursor.peek());
    // Counts brackets opened since the error, so only a closer at depth zero is the wanted one.
    var depth = 0;
    for (var offset = 0; ; offset++) {
      var token = cursor.peek(offset);
      if (depth == 0 && token.is(closing)) {
        // `<=` also consumes the closer itself: in `a [ b ] c )`, the `)` is found at offset 5 and
        // six tokens are consumed.
        for (var i = 0; i <= offset; i++) {
          cursor.advance();
        }
        return;
      }
      // A `;`, a brace or the end marks the end of the statement, so the wanted closer is missing.
      // A `{` aborts too, so only parentheses and brackets are ever counted.
      if (token.isEndOfFile() || token.is(Punctuator.SEMICOLON) || token.is(Punctuator.LEFT_BRACE)
          || token.is(Punctuator.RIGHT_BRACE)) {
        throw abort();
      }
      depth += isOpening(token) ? 1 : isClosing(token) ? -1 : 0;
      // A closer of another kind at depth zero, as `]` in `a ] )`, ends the enclosing construct,
      // so the production gives up instead of reaching past it.
      if (depth < 0) {
        throw abort();
      }
    }
  }

  /// Consumes an identifier, or reports its absence and aborts.
  ///
  /// @param where the construct the name belongs to, for the message
  /// @return the identifier
  Identifier expectIdentifier(Phrase where) {
    var token = cursor.peek();
    if (token.kind() != TokenKind.IDENTIFIER) {
      reportFound(DiagnosticCode.EXPECTED_IDENTIFIER, token, token.span(), "context", where);
      throw abort();
    }
    cursor.advance();
    return new Identifier(token.span(), token.text());
  }

  /// Consumes the `;` that ends a declaration or statement and returns its span.
  ///
  /// A missing `;` is reported just after the previous token. When the next token begins a new
  /// line, the parse goes on as if the `;` were there (and the previous token's span is
  /// returned); otherwise the production aborts.
  ///
  /// @return the span of the `;`, or of the token it should have followed
  Span expectSemicolon() {
    var token = cursor.peek();
    if (token.is(Punctuator.SEMICOLON)) {
      return cursor.advance().span();
    }
    var previous = cursor.previous().span();
    // The report is an empty span at the end of the previous token; when there is no previous
    // span, it is placed at the found token.
    var after = previous.isNone() ? token.span() : new Span(previous.sourceId(), previous.end(), previous.end());
    reportFound(DiagnosticCode.EXPECTED_TOKEN, token, after, "expected", Punctuator.SEMICOLON.spelling());
    // A line break, a `}` or the end of input lets the parse go on, since the next declaration or
    // statement most likely starts there.
    if (token.has(Token.LINE_START) || token.is(Punctuator.RIGHT_BRACE) || token.isEndOfFile()) {
      return previous;
    }
    throw abort();
  }

  /// Enters one level of nesting, or reports the limit and aborts without entering.
  ///
  /// A bracket read just before is skipped with all it encloses, so that recovery resumes after
  /// the too-deep construct as a whole.
  void enterNesting() {
    // Checked before `depth++`, so an abort leaves the depth unchanged; `exitNesting` must follow
    // only an `enterNesting` that returned. The depth never exceeds 512.
    if (depth >= NESTING_LIMIT) {
      if (!nestingReported) {
        sink.report(DiagnosticCode.NESTING_TOO_DEEP, cursor.peek().span(), "limit", NESTING_LIMIT);
        nestingReported = true;
      }
      // Only reads `previous()` once a token was consumed. `open` starts at 1 for the bracket
      // already read, and bracket kinds are not matched against each other.
      if (cursor.position() > 0 && isOpening(cursor.previous())) {
        for (var open = 1; open > 0 && !cursor.atEndOfFile(); ) {
          var token = cursor.advance();
          open += isOpening(token) ? 1 : isClosing(token) ? -1 : 0;
        }
      }
      throw abort();
    }
    depth++;
  }

  private static boolean isOpening(Token token) {
    return token.is(Punctuator.LEFT_PAREN) || token.is(Punctuator.LEFT_BRACKET) || token.is(Punctuator.LEFT_BRACE);
  }

  private static boolean isClosing(Token token) {
    return token.is(Punctuator.RIGHT_PAREN) || token.is(Punctuator.RIGHT_BRACKET) || token.is(Punctuator.RIGHT_BRACE);
  }

  /// Leaves the level entered by the matching [#enterNesting()].
  void exitNesting() {
    // Not guarded: every call must pair with a successful `enterNesting`, or the depth drifts
    // below the real nesting.
    depth--;
  }

  /// Skips a malformed statement or block item: past the next `;` outside braces, past a
  /// balanced `{ ... }` block, or up to (not over) a `}` that closes the enclosing block.
  void synchronizeToSemicolonOrBrace() {
    var braces = 0;
    while (!cursor.atEndOfFile()) {
      var token = cursor.peek();
      if (token.is(Punctuator.RIGHT_BRACE)) {
        // A `}` at depth zero belongs to the enclosing block and is left for it: `x = 1 }` stops
        // before the `}`.
        if (braces == 0) {
          return;
        }
        cursor.advance();
        // A balanced block counts as one item: `{ a; } b;` stops after the `}`, and the `;` inside
        // it never stops the skip.
        if (--braces == 0) {
          return;
        }
        continue;
      }
      cursor.advance();
      if (token.is(Punctuator.LEFT_BRACE)) {
        braces++;
      } else if (token.is(Punctuator.SEMICOLON) && braces == 0) {
        return;
      }
    }
  }

  /// Skips the rest of a parenthesized header (of a `for`) after an error inside it: up to and
  /// over the `)` that matches the `(` before `headerStart`, stopping before a brace when that
  /// `)` is missing.
  ///
  /// @param headerStart the position of the first token after the header's `(`
  void skipRestOfParenthesizedHeader(int headerStart) {
    var depth = new ParenthesisDepth();
    // Replays the header tokens already consumed to learn how many parentheses are open where the
    // error happened. After `for (i = f(a`, one is open, so the next `)` closes the call and the
    // one after it closes the header.
    for (var index = headerStart; index < cursor.position(); index++) {
      depth.update(cursor.tokenAt(index));
    }
    while (!cursor.atEndOfFile()) {
      var token = cursor.peek();
      // A brace is left unconsumed, so the body or the enclosing block is still parsed as a
      // statement.
      if (token.is(Punctuator.LEFT_BRACE) || token.is(Punctuator.RIGHT_BRACE)) {
        return;
      }
      cursor.advance();
      // Tested before `update`, so a `)` at depth zero is taken as the header's own and consumed.
      if (token.is(Punctuator.RIGHT_PAREN) && depth.isZero()) {
        return;
      }
      depth.update(token);
    }
  }

  /// Tracks how many parentheses are open while tokens are skipped; a stray `)` does not make it
  /// negative.
  static final class ParenthesisDepth {
    private int open;

    /// Counts `token` if it opens or closes a parenthesis.
    ///
    /// @param token the token passed over
    void update(Token token) {
      if (token.is(Punctuator.LEFT_PAREN)) {
        open++;
      } else if (token.is(Punctuator.RIGHT_PAREN) && open > 0) {
        open--;
      }
    }

    /// Returns whether no parenthesis is open.
    ///
    /// @return `true` at depth zero
    boolean isZero() {
      return open == 0;
    }
  }
}
