package telretra.lang.sema;

import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.VoidType;

/**
 * A label of one function. A {@code goto} to a name no label defines creates an undefined one, which
 * later gotos to that name share.
 */
public final class LabelSymbol extends AbstractSymbol implements Symbol {
    /**
     * Final, so an undefined label made by a goto stays undefined; a defining label has to be a
     * new symbol.
     */
    private final boolean defined;

    LabelSymbol(String name, Span span, int declarationIndex, boolean defined) {
        super(name, span, declarationIndex);
        this.defined = defined;
    }

    /** Labels have no type; {@code void} stands in. */
    @Override
    public CType type() {
        return VoidType.VOID;
    }

    public boolean isDefined() {
        return defined;
    }
}
