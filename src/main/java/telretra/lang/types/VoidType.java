/*
 * Models C's void with optional qualifiers; it is never complete, and dropping its qualifiers
 * always returns the shared unqualified instance.
 */
package telretra.lang.types;

/** {@code void}, possibly qualified. */
public record VoidType(Qualifiers qualifiers) implements CType {
    public static final VoidType VOID = new VoidType(Qualifiers.NONE);

    @Override
    public VoidType qualified(Qualifiers added) {
        return new VoidType(qualifiers.union(added));
    }

    @Override
    public VoidType unqualified() {
        return VOID;
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public String toString() {
        return spelling();
    }
}
