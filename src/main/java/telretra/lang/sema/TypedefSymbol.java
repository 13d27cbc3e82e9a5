package telretra.lang.sema;

import telretra.lang.source.Span;
import telretra.lang.types.CType;

/** A typedef name and the type it stands for. */
public final class TypedefSymbol extends AbstractSymbol implements Symbol {
    /**
     * Final, unlike a VariableSymbol's type: a typedef's type is fixed once it is created.
     */
    private final CType type;

    TypedefSymbol(String name, CType type, Span span, int declarationIndex) {
        super(name, span, declarationIndex);
        this.type = type;
    }

    @Override
    public CType type() {
        return type;
    }
}
