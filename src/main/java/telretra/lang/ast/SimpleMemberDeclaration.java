package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** A member declaration of a struct or union; no declarators for an anonymous member. */
public record SimpleMemberDeclaration(Span span, List<AttributeSpecifier> attributes,
        SpecifierQualifierList specifiers, List<MemberDeclarator> declarators) implements MemberDeclaration {
}
