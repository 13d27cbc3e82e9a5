package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code [index]} in a designation. */
public record ArrayDesignator(Span span, Expression index) implements Designator {
}
