package telretra.lang.ast;

import telretra.lang.lex.Token;
import telretra.lang.source.Span;

/** A floating constant token. */
public record FloatingConstant(Span span, Token token) implements Constant {
}
