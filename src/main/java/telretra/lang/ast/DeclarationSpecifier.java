package telretra.lang.ast;

/** One declaration specifier. */
public sealed interface DeclarationSpecifier extends AstNode
        permits StorageClassSpecifier, FunctionSpecifier, TypeQualifier, AlignmentSpecifier, TypeSpecifier {
}
