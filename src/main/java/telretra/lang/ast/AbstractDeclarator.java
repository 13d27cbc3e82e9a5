package telretra.lang.ast;

/** A declarator without a name, shaped like {@link Declarator} with optional inner parts. */
public sealed interface AbstractDeclarator extends AstNode
        permits ParenthesizedAbstractDeclarator, PointerAbstractDeclarator, ArrayAbstractDeclarator,
        FunctionAbstractDeclarator {
}
