package telretra.lang.types;

/** A pointer to {@code pointee}; {@link #qualifiers()} are those of the pointer itself. */
public record PointerType(CType pointee, Qualifiers qualifiers) implements CType {

    /** An unqualified pointer to {@code pointee}. */
    public static PointerType to(CType pointee) {
        return new PointerType(pointee, Qualifiers.NONE);
    }

    @Override
    public PointerType qualified(Qualifiers added) {
        return new PointerType(pointee, qualifiers.union(added));
    }

    @Override
    public PointerType unqualified() {
        // Drops only the pointer's own qualifiers; the pointee keeps its qualifiers, so an int
        // *const becomes int * but a const int * stays const int *.
        return to(pointee);
    }

    @Override
    public String toString() {
        return spelling();
    }
}
