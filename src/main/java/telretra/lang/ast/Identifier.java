package telretra.lang.ast;

import telretra.lang.source.Span;

/** A name written in the source: of a declarator, tag, member, label, enumerator or attribute. */
public record Identifier(Span span, String name) implements AstNode {
}
