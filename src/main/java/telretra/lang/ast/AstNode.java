package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** A node of the syntax tree. Every node is a record whose first component is its span. */
public interface AstNode {

    /** From the node's first token to its last. */
    Span span();

    /**
     * Every node among the record's components, and every node in its list components, in
     * declaration order; absent components are skipped.
     */
    default List<AstNode> children() {
        // Found by reflection, so a new node type needs no code here but must be a public record.
        return Children.of(this);
    }
}
