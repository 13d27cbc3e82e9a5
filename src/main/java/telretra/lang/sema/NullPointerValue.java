package telretra.lang.sema;

import telretra.lang.types.CType;

/** A null pointer of a pointer type or of {@code nullptr_t}. */
public record NullPointerValue(CType type) implements ConstantValue {

    @Override
    public boolean isZero() {
        return true;
    }

    @Override
    public String spelling() {
        // Spelled nullptr whatever the type, even for a null pointer of an ordinary pointer type.
        return "nullptr";
    }
}
