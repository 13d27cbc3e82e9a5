package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** The designators before an {@code =}; never empty. */
public record Designation(Span span, List<Designator> designators) implements AstNode {
}
