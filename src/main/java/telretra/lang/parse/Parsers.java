package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.source.SourceFile;

/// Turns a source file into the tokens the [Parser] reads.
public final class Parsers {
  private Parsers() {
  }

  /// Preprocesses `file` and classifies the result for the parser: identifiers that spell a
  /// keyword become keywords, pp-numbers integer or floating constants, and newlines are dropped.
  ///
  /// The preprocessor's directive, include and invocation lists are filled as it runs.
  ///
  /// @param file the translation unit's main file
  /// @param preprocessor the preprocessor to run, with its macros and include resolver set up
  /// @param sink where the caller's diagnostics go; the preprocessor reports through the sink it
  ///     was built with
  /// @return the parser tokens, ending with end-of-file
  public static List<Token> tokenize(SourceFile file, Preprocessor preprocessor, DiagnosticSink sink) {
    var tokens = new ArrayList<Token>();
    for (Token token : preprocessor.preprocess(file)) {
      // The parser never sees newline tokens; a line break reaches it only as a token flag, such
      // as the `LINE_START` that `expectSemicolon` tests.
      if (token.kind() != TokenKind.NEWLINE) {
        tokens.add(token.classified());
      }
    }
    // Nothing is appended, so the end-of-file token must come through from the preprocessor's
    // output.
    return tokens;
  }
}
