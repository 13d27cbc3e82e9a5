package telretra.lang.ast;

import telretra.lang.lex.Token;
import telretra.lang.source.Span;

/** A character constant token. */
public record CharacterConstant(Span span, Token token) implements Constant {
}
