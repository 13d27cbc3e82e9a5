package telretra.lang.edit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.CompoundStatement;
import telretra.lang.sema.Scope;
import telretra.lang.source.Span;

/** Walks and searches syntax trees by span. */
final class Trees {

    private Trees() {
        // not constructible
    }

    /** Visits {@code root} and every node below it, parents before children, children in order. */
    static void walk(AstNode root, Consumer<AstNode> visitor) {
        Deque<AstNode> pending = new ArrayDeque<>();
        pending.push(root);
        while (!pending.isEmpty()) {
            AstNode node = pending.pop();
            visitor.accept(node);
            List<AstNode> children = node.children();
            // Children are pushed last first, so the stack pops them in order.
            for (int i = children.size() - 1; i >= 0; i--) {
                pending.push(children.get(i));
            }
        }
    }

    /**
     * The nodes whose spans hold {@code span}, from {@code root} (always first, whatever its span) to the innermost;
     * at each level the first child holding it is followed.
     */
    static List<AstNode> pathCovering(AstNode root, Span span) {
        List<AstNode> path = new ArrayList<>();
        AstNode node = root;
        while (node != null) {
            path.add(node);
            AstNode next = null;
            for (AstNode child : node.children()) {
                Span at = child.span();
                // Only a child in the same source can hold the span, and bounds are inclusive. An
                // empty span at a child's end is held, and the first child that holds it wins.
                if (at.sourceId() == span.sourceId() && at.start() <= span.start() && span.end() <= at.end()) {
                    next = child;
                    break;
                }
            }
            node = next;
        }
        return path;
    }

    /**
     * The innermost scope at a main-file offset: that of the innermost node around the offset that opens one (the
     * offset strictly inside its span, so not before a block's {@code {} nor after its {@code }}; a block that the
     * text leaves unclosed also holds its end), else the file scope.
     */
    static Scope scopeAt(FileAnalysis analysis, int offset) {
        Scope found = analysis.model.fileScope();
        String text = analysis.main.text();
        for (AstNode node : pathCovering(analysis.unit, new Span(analysis.main.id(), offset, offset))) {
            Span span = node.span();
            // A block whose text does not end in '}' was left unclosed. An offset at its end still
            // counts as inside it.
            boolean unclosed = node instanceof CompoundStatement && text.charAt(span.end() - 1) != '}';
            // The unit itself is skipped, because the file scope is already the default. A node
            // without a scope of its own keeps the outer one.
            if (node != analysis.unit && span.start() < offset && (offset < span.end() || unclosed)) {
                found = analysis.model.scopeOf(node).orElse(found);
            }
        }
        return found;
    }
}
