/*
 * A _BitInt type as an immutable value; qualifying or unqualifying builds a new record that keeps
 * width and signedness.
 */
package telretra.lang.types;

/** {@code _BitInt(width)} or {@code unsigned _BitInt(width)}; never promoted. */
public record BitIntType(int width, boolean isSigned, Qualifiers qualifiers) implements CType {

    @Override
    public BitIntType qualified(Qualifiers added) {
        // Union keeps any qualifiers already present, so qualifying twice only accumulates.
        return new BitIntType(width, isSigned, qualifiers.union(added));
    }

    @Override
    public BitIntType unqualified() {
        return new BitIntType(width, isSigned, Qualifiers.NONE);
    }

    @Override
    public String toString() {
        return spelling();
    }
}
