package telretra.lang.ast;

/** An initializer. */
public sealed interface Initializer extends AstNode
        permits BracedInitializer, ExpressionInitializer {
}
