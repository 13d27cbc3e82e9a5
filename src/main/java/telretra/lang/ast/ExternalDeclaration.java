package telretra.lang.ast;

/** What a translation unit holds: a function definition or a declaration. */
public sealed interface ExternalDeclaration extends AstNode
        permits FunctionDefinition, Declaration {
}
