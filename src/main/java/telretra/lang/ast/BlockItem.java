package telretra.lang.ast;

/** One item of a compound statement. A label is an item of its own; its statement is the next item. */
public sealed interface BlockItem extends AstNode
        permits Declaration, Label, UnlabeledStatement {
}
