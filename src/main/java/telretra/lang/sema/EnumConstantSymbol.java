package telretra.lang.sema;

import java.math.BigInteger;

import telretra.lang.source.Span;
import telretra.lang.types.EnumType;

/**
 * An enumeration constant. {@link #type()} is its enum; a reference to it in an expression has the
 * type {@link TypeResolver#enumConstantType} gives.
 */
public final class EnumConstantSymbol extends AbstractSymbol implements Symbol {
    private final BigInteger value;
    private final EnumType type;

    EnumConstantSymbol(String name, BigInteger value, EnumType type, Span span, int declarationIndex) {
        super(name, span, declarationIndex);
        this.value = value;
        this.type = type;
    }

    public BigInteger value() {
        return value;
    }

    @Override
    public EnumType type() {
        return type;
    }
}
