package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code _Atomic(type)}. */
public record AtomicTypeSpecifier(Span span, TypeName typeName) implements TypeSpecifier {
}
