package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** {@code struct} or {@code union}, with its tag and, when {@code definition}, its members. */
public record StructOrUnionSpecifier(Span span, StructOrUnion kind, List<AttributeSpecifier> attributes,
        @Nullable Identifier tag, boolean definition, List<MemberDeclaration> members) implements TypeSpecifier {
}
