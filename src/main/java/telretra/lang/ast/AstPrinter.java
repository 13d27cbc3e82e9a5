package telretra.lang.ast;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.lex.Token;
import telretra.lang.source.Span;

/**
 * Renders an {@link AstNode} tree as an indented dump, one node per line.
 *
 * <p>
 * Printing walks node records reflectively. Handled shapes: nested nodes
 * (children), lists of nodes (children, indexed), lists of scalars (inline),
 * scalars (inline); {@code null} and {@link Span} components are skipped, and
 * only {@code true} flags are printed. In {@link #withSpans() span mode} the
 * node's span is added after its name.
 */
public final class AstPrinter {

    /** Indentation per nesting level. */
    private static final String INDENT = "  ";

    private final boolean includeSpans;

    private AstPrinter(final boolean includeSpans) {
        this.includeSpans = includeSpans;
    }

    /** A printer that omits spans. */
    public static AstPrinter withoutSpans() {
        return new AstPrinter(false);
    }

    /** A printer that appends each node's span. */
    public static AstPrinter withSpans() {
        return new AstPrinter(true);
    }

    /** {@code true} when this printer appends spans. */
    public boolean includesSpans() {
        return this.includeSpans;
    }

    /** Prints {@code node} and its subtree, one node per line. */
    public String print(final AstNode node) {
        final var out = new StringBuilder();
        printNode(out, node, "", 0);
        return out.toString();
    }

    private void printNode(final StringBuilder out, final AstNode node, final String label, final int depth) {
        out.append(INDENT.repeat(depth));
        if (!label.isEmpty()) {
            out.append(label).append(": ");
        }
        out.append(node.getClass().getSimpleName());

        final var children = new ArrayList<LabelledNode>();
        // Components are visited in declaration order, which fixes the order of both the inline
        // fields and the children.
        for (final RecordComponent component : node.getClass().getRecordComponents()) {
            final var name = component.getName();
            final var value = read(component, node);
            switch (value) {
                case null -> {
                    // Absent components print nothing.
                }
                case final Span ignored -> {
                    // Spans are printed only in span mode, after the node's name.
                }
                case final AstNode child -> children.add(new LabelledNode(name, child));
                case final List<?> list -> appendList(out, children, name, list);
                case final Boolean flag -> {
                    // Only true flags are printed.
                    if (flag) {
                        out.append(' ').append(name).append("=true");
                    }
                }
                default -> out.append(' ').append(name).append('=').append(formatScalar(value));
            }
        }
        if (this.includeSpans) {
            // The span comes after all the inline fields, whatever position the Span component
            // holds in the record.
            out.append(" @").append(node.span());
        }
        out.append('\n');

        // Children are printed after the parent's line is finished, so each node's fields stay on
        // its own line.
        for (final LabelledNode child : children) {
            printNode(out, child.node(), child.label(), depth + 1);
        }
    }

    private static void appendList(final StringBuilder out, final List<LabelledNode> children,
            final String name, final List<?> list) {
        if (list.isEmpty()) {
            return;
        }
        final var first = list.getFirst();
        // Only the first element decides the kind, so every element of a list of nodes is cast to
        // AstNode. An empty list prints nothing, not even "[]".
        if (first instanceof AstNode) {
            for (var i = 0; i < list.size(); i++) {
                children.add(new LabelledNode(name + "[" + i + "]", (AstNode) list.get(i)));
            }
        } else {
            out.append(' ').append(name).append("=[");
            for (var i = 0; i < list.size(); i++) {
                if (i > 0) {
                    out.append(", ");
                }
                out.append(formatScalar(list.get(i)));
            }
            out.append(']');
        }
    }

    private static String formatScalar(final Object value) {
        return switch (value) {
            case final String text -> quote(text);
            // A token prints as its quoted source text.
            case final Token token -> quote(token.text());
            case final Enum<?> constant -> constant.name();
            default -> String.valueOf(value);
        };
    }

    /** Quotes {@code text}, escaping quotes, backslashes and control characters. */
    private static String quote(final String text) {
        final var quoted = new StringBuilder(text.length() + 2).append('"');
        for (var i = 0; i < text.length(); i++) {
            final var c = text.charAt(i);
            switch (c) {
                case '"' -> quoted.append("\\\"");
                case '\\' -> quoted.append("\\\\");
                case '\n' -> quoted.append("\\n");
                case '\r' -> quoted.append("\\r");
                case '\t' -> quoted.append("\\t");
                default -> {
                    // A valid surrogate pair is copied as-is and both chars are consumed. A lone
                    // surrogate falls through and is escaped.
                    final var pairedSurrogate = Character.isHighSurrogate(c)
                            && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1));
                    if (pairedSurrogate) {
                        quoted.append(c).append(text.charAt(++i));
                    } else if (c < 0x20 || c == 0x7F || Character.isSurrogate(c)) {
                        final var hex = Integer.toHexString(c);
                        quoted.append("\\u").append("0".repeat(4 - hex.length())).append(hex);
                    } else {
                        quoted.append(c);
                    }
                }
            }
        }
        return quoted.append('"').toString();
    }

    private static @Nullable Object read(final RecordComponent component, final AstNode node) {
        try {
            // Access failures are rethrown unchecked with the component and node named. Exceptions
            // thrown by the accessor itself are not caught here.
            return component.getAccessor().invoke(node);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + component + " of " + node, e);
        }
    }

    private record LabelledNode(String label, AstNode node) {
    }
}
