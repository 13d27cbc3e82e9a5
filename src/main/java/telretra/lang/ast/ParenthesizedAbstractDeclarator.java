package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code ( abstract-declarator )}. */
public record ParenthesizedAbstractDeclarator(Span span, AbstractDeclarator inner) implements AbstractDeclarator {
}
