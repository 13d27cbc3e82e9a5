package telretra.lang.sema;

import telretra.lang.source.Span;

/** The name, place and index every kind of {@link Symbol} has. */
abstract class AbstractSymbol {
    private final String name;
    private final Span span;
    private final int declarationIndex;

    AbstractSymbol(String name, Span span, int declarationIndex) {
        this.name = name;
        this.span = span;
        this.declarationIndex = declarationIndex;
    }

    public String name() {
        return name;
    }

    /** Where the symbol was first declared. */
    public Span span() {
        return span;
    }

    /** The position of the symbol in creation order, unique within the unit. */
    public int declarationIndex() {
        // The index is the size of Analysis.symbols when the symbol was created, so it is the
        // symbol's 0-based position in that list.
        return declarationIndex;
    }
}
