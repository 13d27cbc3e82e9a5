package telretra.lang.ast;

/**
 * A declarator. A pointer wraps the declarator written after its {@code *}; an array or function
 * wraps the one written before its {@code [} or {@code (}.
 */
public sealed interface Declarator extends AstNode
        permits IdentifierDeclarator, ParenthesizedDeclarator, PointerDeclarator, ArrayDeclarator,
        FunctionDeclarator {
}
