package telretra.lang.ast;

/** A loop. */
public sealed interface IterationStatement extends UnlabeledStatement
        permits WhileStatement, DoStatement, ForStatement {
}
