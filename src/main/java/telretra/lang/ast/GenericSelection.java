package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** {@code _Generic(controlling, associations)}. */
public record GenericSelection(Span span, Expression controllingExpression,
        List<GenericAssociation> associations) implements Expression {
}
