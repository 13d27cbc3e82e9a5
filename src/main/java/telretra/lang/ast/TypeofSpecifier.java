package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** {@code typeof} or {@code typeof_unqual} of an expression or of a type name (exactly one is set). */
public record TypeofSpecifier(Span span, boolean unqualified, @Nullable Expression expression,
        @Nullable TypeName typeName) implements TypeSpecifier {
}
