package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code ( declarator )}. */
public record ParenthesizedDeclarator(Span span, Declarator inner) implements Declarator {
}
