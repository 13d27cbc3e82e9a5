package telretra.lang.ast;

import telretra.lang.source.Span;

/** An identifier used as a type: a typedef name, or an unknown name in type position. */
public record TypedefName(Span span, String name) implements TypeSpecifier {
}
