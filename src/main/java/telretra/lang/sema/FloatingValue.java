package telretra.lang.sema;

import telretra.lang.types.CType;
import telretra.lang.types.FloatingType;

/** A floating constant; a {@code float} value is stored already rounded to float. */
public record FloatingValue(double value, CType type) implements ConstantValue {

    /** Both zeros are zero; NaN is not. */
    @Override
    public boolean isZero() {
        return value == 0.0;
    }

    @Override
    public String spelling() {
        // A float value prints with float's shortest digits, so 0.1f shows as 0.1, not
        // 0.10000000149011612.
        return type.unqualified().equals(FloatingType.FLOAT) ? Float.toString((float) value) : Double.toString(value);
    }
}
