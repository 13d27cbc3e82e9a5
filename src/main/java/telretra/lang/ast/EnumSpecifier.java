package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** {@code enum}, with its tag, its fixed underlying type and, when {@code definition}, its enumerators. */
public record EnumSpecifier(Span span, List<AttributeSpecifier> attributes, @Nullable Identifier tag,
        @Nullable EnumTypeSpecifier underlyingType, boolean definition,
        List<Enumerator> enumerators) implements TypeSpecifier {
}
