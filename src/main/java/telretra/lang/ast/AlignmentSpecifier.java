package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** {@code alignas(type)} or {@code alignas(expression)}: exactly one of the two is set. */
public record AlignmentSpecifier(Span span, @Nullable TypeName typeName,
        @Nullable Expression expression) implements DeclarationSpecifier {
}
