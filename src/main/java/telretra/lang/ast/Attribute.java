package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.lex.Token;
import telretra.lang.source.Span;

/** One attribute inside {@code [[...]]}, with its optional {@code prefix::} and the tokens of its argument clause. */
public record Attribute(Span span, @Nullable Identifier prefix, Identifier name,
        @Nullable List<Token> arguments) implements AstNode {
}
