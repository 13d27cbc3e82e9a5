package telretra.lang.ast;

/** One declaration inside a struct or union. */
public sealed interface MemberDeclaration extends AstNode
        permits SimpleMemberDeclaration, StaticAssertDeclaration {
}
