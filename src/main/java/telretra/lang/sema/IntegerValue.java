package telretra.lang.sema;

import java.math.BigInteger;

import telretra.lang.types.CType;

/** An integer constant, already in the range of its type. */
public record IntegerValue(BigInteger value, CType type) implements ConstantValue {

    public static IntegerValue of(long value, CType type) {
        return new IntegerValue(BigInteger.valueOf(value), type);
    }

    /** The low 64 bits, two's complement. */
    public long longValue() {
        // Truncates silently: a value wider than 64 bits keeps only its low bits, e.g. 2^64 + 5
        // gives 5.
        return value.longValue();
    }

    @Override
    public boolean isZero() {
        return value.signum() == 0;
    }

    @Override
    public String spelling() {
        return value.toString();
    }
}
