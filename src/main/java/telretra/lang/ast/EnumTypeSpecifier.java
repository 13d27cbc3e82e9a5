package telretra.lang.ast;

import telretra.lang.source.Span;

/** The underlying type of an enum, after its {@code :}. */
public record EnumTypeSpecifier(Span span, SpecifierQualifierList specifiers) implements AstNode {
}
