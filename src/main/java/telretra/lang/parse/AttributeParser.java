package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.Attribute;
import telretra.lang.ast.AttributeSpecifier;
import telretra.lang.ast.Identifier;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;

/// Parses C23 attribute specifier sequences: `[[ attribute, prefix::attribute(arguments) ]]`.
///
/// Attribute names may be spelled like keywords; argument clauses are kept as their tokens for
/// the attribute's reader to interpret.
final class AttributeParser {
  /// The shared parser state.
  private final ParserContext context;

  /// The token cursor shared with all subparsers.
  private final TokenCursor cursor;

  AttributeParser(ParserContext context) {
    this.context = context;
    this.cursor = context.cursor;
  }

  /// Returns whether the cursor is at `[[`.
  ///
  /// @return `true` when an attribute specifier begins here
  boolean atAttributeSpecifier() {
    // Two separate `[` tokens; a lone `[` is left for array syntax.
    return cursor.at(Punctuator.LEFT_BRACKET) && cursor.peek(1).is(Punctuator.LEFT_BRACKET);
  }

  /// Parses zero or more attribute specifiers.
  ///
  /// @return the specifiers, empty when none stands here
  List<AttributeSpecifier> parseSequence() {
    if (!atAttributeSpecifier()) {
      // When there are none, the result is an immutable empty list.
      return List.of();
    }
    var specifiers = new ArrayList<AttributeSpecifier>();
    while (atAttributeSpecifier()) {
      specifiers.add(parseSpecifier());
    }
    return specifiers;
  }

  /// Parses one `[[ ... ]]`; empty entries between commas are allowed.
  private AttributeSpecifier parseSpecifier() {
    // The first advance takes the first `[`, whose span starts the specifier; the second takes the
    // other `[`.
    var start = cursor.advance().span();
    cursor.advance();
    var attributes = new ArrayList<Attribute>();
    while (!cursor.at(Punctuator.RIGHT_BRACKET)) {
      // A comma with no attribute before it is consumed without adding an entry, so `[[,a,,b]]`
      // yields two attributes.
      if (!cursor.accept(Punctuator.COMMA)) {
        attributes.add(parseAttribute());
        if (!cursor.at(Punctuator.RIGHT_BRACKET)) {
          context.expect(Punctuator.COMMA);
        }
      }
    }
    // The closing is two `]` tokens: the first is consumed, the second is expected.
    cursor.advance();
    context.expect(Punctuator.RIGHT_BRACKET);
    return new AttributeSpecifier(cursor.spanFrom(start), attributes);
  }

  private Attribute parseAttribute() {
    var first = attributeToken();
    @Nullable Identifier prefix = null;
    var name = first;
    // With `prefix::name`, the first token becomes the prefix.
    if (cursor.accept(Punctuator.COLON_COLON)) {
      prefix = first;
      name = attributeToken();
    }
    @Nullable List<Token> arguments = null;
    if (cursor.at(Punctuator.LEFT_PAREN)) {
      arguments = balancedArguments();
    }
    return new Attribute(cursor.spanFrom(first.span()), prefix, name, arguments);
  }

  /// Consumes an attribute name: an identifier or a keyword.
  private Identifier attributeToken() {
    var token = cursor.peek();
    // Keywords are accepted so that names spelled like `const` still parse.
    if (token.kind() != TokenKind.IDENTIFIER && token.kind() != TokenKind.KEYWORD) {
      context.expectIdentifier(Phrase.ATTRIBUTE);
    }
    cursor.advance();
    return new Identifier(token.span(), token.text());
  }

  /// Consumes `( balanced-tokens )` and returns the tokens between the parentheses.
  private List<Token> balancedArguments() {
    cursor.advance();
    var tokens = new ArrayList<Token>();
    // All three bracket kinds share one depth, so only a `)` at depth 0 ends the clause. `(a, (b),
    // [c])` returns 9 tokens.
    var depth = 0;
    while (true) {
      var token = cursor.peek();
      // An unclosed clause is reported at end of file and the parse aborts.
      if (token.isEndOfFile()) {
        context.reportExpected(Punctuator.RIGHT_PAREN.spelling(), token);
        throw context.abort();
      }
      if (token.is(Punctuator.RIGHT_PAREN) && depth == 0) {
        cursor.advance();
        return tokens;
      }
      if (token.is(Punctuator.LEFT_PAREN) || token.is(Punctuator.LEFT_BRACKET) || token.is(Punctuator.LEFT_BRACE)) {
        depth++;
      } else if (token.is(Punctuator.RIGHT_PAREN) || token.is(Punctuator.RIGHT_BRACKET)
          || token.is(Punctuator.RIGHT_BRACE)) {
        depth--;
      }
      tokens.add(cursor.advance());
    }
  }
}
