package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.AttributeDeclaration;
import telretra.lang.ast.AttributeSpecifier;
import telretra.lang.ast.Declaration;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.Statement;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.ast.TypeName;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/// Parses a sequence of tokens into an abstract syntax tree.
///
/// The public entry is [#parseTranslationUnit()]. The [#parseExpression()], [#parseStatement()],
/// [#parseDeclaration()], and [#parseTypeName()] entries parse a single fragment and report a
/// diagnostic for unconsumed input.
public final class Parser {
  /// The shared parser state.
  private final ParserContext context;

  /// Constructs a parser over `tokens`, reporting through `sink` and beginning with an empty
  /// typedef scope.
  ///
  /// @param tokens the token sequence to parse; a trailing end-of-file token is supplied
  ///     if one is missing
  /// @param sink the diagnostic destination
  public Parser(List<Token> tokens, DiagnosticSink sink) {
    this(tokens, sink, new TypedefScope());
  }

  /// Constructs a parser over `tokens` with a caller-supplied typedef scope.
  ///
  /// <p>The parser uses and mutates the supplied [TypedefScope].
  ///
  /// @param tokens the token sequence to parse; a trailing end-of-file token is supplied
  ///     if one is missing
  /// @param sink the diagnostic destination
  /// @param typedefs the caller-supplied typedef scope the parser uses and mutates
  public Parser(List<Token> tokens, DiagnosticSink sink, TypedefScope typedefs) {
    context = new ParserContext(tokens, sink, typedefs);
  }

  /// Returns the parser's typedef scope (for callers that inspect the final state).
  ///
  /// @return the live scope
  public TypedefScope typedefScope() {
    return context.typedefs;
  }

  /// Returns whether the parser has consumed all real tokens.
  ///
  /// @return `true` at the trailing end-of-file token
  public boolean atEndOfFile() {
    return context.cursor.atEndOfFile();
  }

  /// Parses the entire token sequence as a [TranslationUnit], recovering after each external
  /// declaration and reporting diagnostics through the shared sink.
  ///
  /// @return the translation-unit node
  public TranslationUnit parseTranslationUnit() {
    var cursor = context.cursor;
    var declarations = new ArrayList<ExternalDeclaration>();
    while (!cursor.atEndOfFile()) {
      // Position is saved so recovery knows where this declaration began and the loop can detect
      // that nothing was consumed.
      var before = cursor.position();
      try {
        declarations.add(parseExternalDeclaration());
      } catch (ParseAbort _) {
        synchronizeAtFileScope(before);
      }
      // Guarantees progress: a declaration that fails without consuming a token would otherwise
      // loop forever.
      if (cursor.position() == before) {
        cursor.advance();
      }
    }
    // An empty unit keeps Span.NONE; otherwise the span runs from the first to the last parsed
    // declaration.
    Span span = Span.NONE;
    for (ExternalDeclaration declaration : declarations) {
      span = Spans.join(span, declaration.span());
    }
    return new TranslationUnit(span, declarations);
  }

  /// Parses a single external declaration: an attribute or plain declaration, or a function
  /// definition.
  ///
  /// @return the external declaration
  /// @throws ParseAbort when no external declaration can begin at the current token
  private ExternalDeclaration parseExternalDeclaration() {
    var cursor = context.cursor;
    // Leading attributes are parsed first because they may stand alone before a semicolon as an
    // attribute declaration.
    var attributes = context.attributes.parseSequence();
    var token = cursor.peek();
    if (token.is(Punctuator.SEMICOLON)) {
      if (!attributes.isEmpty()) {
        cursor.advance();
        return new AttributeDeclaration(Spans.join(attributes.getFirst().span(), token.span()), attributes);
      }
      // A bare semicolon at file scope is rejected here rather than accepted as an empty
      // declaration.
      context.reportUnexpected(token, Phrase.EXTERNAL_DECLARATION);
      throw context.abort();
    }
    // An identifier is let through so that declarations starting with an unknown type name still
    // reach the declaration parser.
    if (!context.declarations.startsDeclaration() && token.kind() != TokenKind.IDENTIFIER) {
      context.reportUnexpected(token, Phrase.EXTERNAL_DECLARATION);
      throw context.abort();
    }
    return context.declarations.parseExternalDeclaration(attributes);
  }

  /// Skips forward after a syntax error to a safe place to resume external-declaration parsing.
  ///
  /// The parser resumes after the next top-level semicolon, closing brace, or following declaration
  /// start.
  ///
  /// @param start the token position where the failed external declaration began
  private void synchronizeAtFileScope(int start) {
    var cursor = context.cursor;
    var depth = 0;
    var parentheses = new ParserContext.ParenthesisDepth();
    while (!cursor.atEndOfFile()) {
      var token = cursor.peek();
      if (depth == 0) {
        if (token.is(Punctuator.SEMICOLON)) {
          cursor.advance();
          return;
        }
        // Stopping at a new declaration start only after the failed one's first token prevents
        // resuming at the same place; open parentheses block it so tokens inside a parameter list
        // do not count.
        if (cursor.position() > start && parentheses.isZero()
            && (context.declarations.startsDeclaration() || context.attributes.atAttributeSpecifier())) {
          return;
        }
      }
      if (token.is(Punctuator.LEFT_BRACE)) {
        depth++;
      } else if (token.is(Punctuator.RIGHT_BRACE)) {
        // Clamping keeps a stray closing brace from driving the depth negative; it is consumed and
        // ends recovery.
        depth = Math.max(0, depth - 1);
        if (depth == 0) {
          cursor.advance();
          return;
        }
      }
      parentheses.update(token);
      cursor.advance();
    }
  }

  /// Parses a single full expression from the token sequence, or returns `null` if the input
  /// does not begin with one.
  ///
  /// @return the expression, or `null` on failure
  public @Nullable Expression parseExpression() {
    return parseWhole(context.expressions::parseExpression);
  }

  /// Parses a single statement from the token sequence, or returns `null` if the input does not
  /// begin with one.
  ///
  /// @return the statement, or `null` on failure
  public @Nullable Statement parseStatement() {
    return parseWhole(context.statements::parseStatement);
  }

  /// Parses a single declaration from the token sequence, or returns `null` if the input does not
  /// begin with one.
  ///
  /// <p>A semicolon without a declarator becomes an attribute-only declaration when attributes
  /// appear before it.
  ///
  /// @return the declaration, or `null` on failure
  public @Nullable Declaration parseDeclaration() {
    return parseWhole(() -> {
      var attributes = context.attributes.parseSequence();
      var token = context.cursor.peek();
      if (token.is(Punctuator.SEMICOLON) && !attributes.isEmpty()) {
        context.cursor.advance();
        return new AttributeDeclaration(Spans.join(attributes.getFirst().span(), token.span()), attributes);
      }
      return context.declarations.parseDeclaration(attributes);
    });
  }

  /// Parses a single type name from the token sequence, or returns `null` if the input does
  /// not begin with one.
  ///
  /// @return the type name, or `null` on failure
  public @Nullable TypeName parseTypeName() {
    return parseWhole(context.declarations::parseTypeName);
  }

  /// Runs `production` and requires it to consume the whole input.
  ///
  /// @param production the `() -> T` parsing function for the fragment
  /// @param <T> the node type the production returns
  /// @return the parsed node, or `null` on failure
  private <T extends AstNode> @Nullable T parseWhole(Supplier<T> production) {
    T node;
    try {
      node = production.get();
    } catch (ParseAbort _) {
      return null;
    }
    // Trailing tokens are reported but the parsed node is still returned.
    if (!context.cursor.atEndOfFile()) {
      context.reportUnexpected(context.cursor.peek(), Phrase.END_OF_INPUT);
    }
    return node;
  }
}
