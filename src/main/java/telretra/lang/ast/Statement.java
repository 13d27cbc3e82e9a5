package telretra.lang.ast;

/** A statement, labelled or not. */
public sealed interface Statement extends AstNode
        permits LabeledStatement, UnlabeledStatement {
}
