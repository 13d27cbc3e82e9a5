package telretra.lang.ast;

/** An expression. */
public sealed interface Expression extends AstNode
        permits IdentifierExpression, ParenthesizedExpression, Constant, StringLiteral, UnaryExpression,
        PrefixIncrementExpression, PostfixIncrementExpression, BinaryExpression, AssignmentExpression, CastExpression,
        ConditionalExpression, CommaExpression, CallExpression, SubscriptExpression, MemberExpression,
        SizeofExpression, SizeofTypeExpression, AlignofExpression, GenericSelection, CompoundLiteral {
}
