package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code .member} in a designation. */
public record MemberDesignator(Span span, Identifier member) implements Designator {
}
