package telretra.lang.ast;

import telretra.lang.source.Span;

/** A label and the statement it owns, where a statement (not a block item) is parsed. */
public record LabeledStatement(Span span, Label label, Statement statement) implements Statement {
}
