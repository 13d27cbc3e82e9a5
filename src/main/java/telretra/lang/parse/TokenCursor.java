package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.lex.Keyword;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/// Cursor over the parser's completed lexical token sequence.
///
/// Owns token storage, end-of-file normalization, lookahead, acceptance checks, and previous-token
/// span queries. It does not know grammar, typedef scope, or recovery policy.
final class TokenCursor {
  /// The full token sequence with trailing end-of-file.
  private final List<Token> tokens;

  /// The current position.
  private int position;

  /// Creates a cursor, appending an end-of-file placeholder when the sequence does not include one.
  ///
  /// @param tokens the token sequence to walk
  TokenCursor(List<Token> tokens) {
    this.tokens = withEndOfFile(tokens);
  }

  /// Returns `tokens` with end-of-file added at its real source end when needed.
  ///
  /// @param tokens the source token sequence
  /// @return an immutable sequence terminated by one end-of-file token
  private static List<Token> withEndOfFile(List<Token> tokens) {
    // A sequence already ending in end-of-file is copied unchanged, so no second marker is added.
    if (!tokens.isEmpty() && tokens.getLast().isEndOfFile()) {
      return List.copyOf(tokens);
    }
    var copy = new ArrayList<Token>(tokens);
    var end = Span.NONE;
    if (!tokens.isEmpty()) {
      var last = tokens.getLast().span();
      // The marker is placed as an empty span at the last token's end so diagnostics at end of
      // input point just past the source.
      end = last.isNone() ? Span.NONE : new Span(last.sourceId(), last.end(), last.end());
    }
    copy.add(Token.endOfFile(end));
    return List.copyOf(copy);
  }

  /// Returns the current token without consuming it.
  ///
  /// @return the current token
  Token peek() {
    return tokens.get(position);
  }

  /// Returns the token `offset` positions ahead without consuming it, clamped to end-of-file.
  ///
  /// @param offset the zero-based lookahead distance
  /// @return the token at `position + offset`, or the trailing end-of-file token if past the
  ///     end
  Token peek(int offset) {
    // Lookahead past the end returns the end-of-file token instead of throwing.
    return tokens.get(Math.min(position + offset, tokens.size() - 1));
  }

  /// Consumes and returns the current token.
  ///
  /// @return the token that was at the current position before consumption
  Token advance() {
    var token = tokens.get(position);
    // End-of-file is never consumed, so the position cannot pass the last token and peek stays
    // valid.
    if (!token.isEndOfFile()) {
      ++position;
    }
    return token;
  }

  /// Returns the most recently consumed token.
  ///
  /// @return the token just before the current position, or the first token if nothing has been
  ///     advanced past
  Token previous() {
    // Before any advance this returns the first token, so spanFrom at position zero still yields a
    // span.
    return tokens.get(Math.max(position - 1, 0));
  }

  /// Returns the token at `index`, clamping to the valid range.
  ///
  /// @param index the requested index
  /// @return the token at `index` clamped to `[0, tokens.size() - 1]`
  Token tokenAt(int index) {
    return tokens.get(Math.clamp(index, 0, tokens.size() - 1));
  }

  /// Returns the current position into the token list.
  ///
  /// @return the zero-based index of the current token
  int position() {
    return position;
  }

  /// Returns whether the cursor has consumed all tokens.
  ///
  /// @return `true` if the current token is end-of-file
  boolean atEndOfFile() {
    return peek().isEndOfFile();
  }

  /// Returns whether the current token has punctuator `punctuator`.
  ///
  /// @param punctuator the punctuator to test for
  /// @return `true` if the current token matches
  boolean at(Punctuator punctuator) {
    return peek().is(punctuator);
  }

  /// Returns whether the current token has keyword `keyword`.
  ///
  /// @param keyword the keyword to test for
  /// @return `true` if the current token matches
  boolean at(Keyword keyword) {
    return peek().is(keyword);
  }

  /// Returns whether the current token is an ordinary identifier.
  ///
  /// @return `true` when the current token has [TokenKind#IDENTIFIER]
  boolean atIdentifier() {
    return peek().kind() == TokenKind.IDENTIFIER;
  }

  /// Consumes the current token and returns `true` if the current token has punctuator `punctuator`.
  ///
  /// @param punctuator the punctuator to accept
  /// @return `true` if the punctuator matched
  boolean accept(Punctuator punctuator) {
    if (at(punctuator)) {
      advance();
      return true;
    }
    return false;
  }

  /// Consumes the current token and returns `true` if the current token has keyword `keyword`.
  ///
  /// @param keyword the keyword to accept
  /// @return `true` if the keyword matched
  boolean accept(Keyword keyword) {
    if (at(keyword)) {
      advance();
      return true;
    }
    return false;
  }

  /// Returns the span from `start` to the previous-token span.
  ///
  /// @param start the starting source span
  /// @return the joined source span
  Span spanFrom(Span start) {
    return Spans.join(start, previous().span());
  }
}
