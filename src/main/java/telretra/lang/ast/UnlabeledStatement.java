package telretra.lang.ast;

import java.util.List;

/** A statement without a label. */
public sealed interface UnlabeledStatement extends Statement, BlockItem
        permits ExpressionStatement, CompoundStatement, IfStatement, SwitchStatement, IterationStatement,
        GotoStatement, ContinueStatement, BreakStatement, ReturnStatement {

    /** The attributes written before the statement. */
    List<AttributeSpecifier> attributes();
}
