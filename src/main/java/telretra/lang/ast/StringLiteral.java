package telretra.lang.ast;

import java.util.List;

import telretra.lang.lex.Token;
import telretra.lang.source.Span;

/** A run of adjacent string literal tokens, which form one string. */
public record StringLiteral(Span span, List<Token> tokens) implements Expression {
}
