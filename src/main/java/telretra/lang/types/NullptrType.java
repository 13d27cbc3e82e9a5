package telretra.lang.types;

/** {@code nullptr_t}, the type of {@code nullptr}: scalar, but not a pointer. */
public record NullptrType(Qualifiers qualifiers) implements CType {
    public static final NullptrType NULLPTR = new NullptrType(Qualifiers.NONE);

    @Override
    public NullptrType qualified(Qualifiers added) {
        return new NullptrType(qualifiers.union(added));
    }

    @Override
    public NullptrType unqualified() {
        // Every qualified nullptr_t shares this one unqualified constant, so unqualified() results
        // compare equal to NULLPTR.
        return NULLPTR;
    }

    @Override
    public String toString() {
        return spelling();
    }
}
