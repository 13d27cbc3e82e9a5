package telretra.lang.ast;

import telretra.lang.lex.Token;
import telretra.lang.source.Span;

/** An integer constant token. */
public record IntegerConstant(Span span, Token token) implements Constant {
}
