package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** {@code type: result} of a generic selection; no type for {@code default:}. */
public record GenericAssociation(Span span, @Nullable TypeName typeName, Expression result) implements AstNode {
}
