package telretra.lang.ast;

/** One designator of a designation. */
public sealed interface Designator extends AstNode
        permits ArrayDesignator, MemberDesignator {
}
