package telretra.lang.types;

/** The type of one union tag; equal only for the same declaration and qualifiers. */
public record UnionType(TagDeclaration declaration, Qualifiers qualifiers) implements CType {

    /** The unqualified type of {@code declaration}. */
    public static UnionType of(TagDeclaration declaration) {
        return new UnionType(declaration, Qualifiers.NONE);
    }

    /** Whether the tag is defined. */
    @Override
    public boolean isComplete() {
        // Read from the shared declaration on every call, so a type made before the definition
        // reports complete once the tag is defined.
        return declaration.isComplete();
    }

    @Override
    public UnionType qualified(Qualifiers added) {
        return new UnionType(declaration, qualifiers.union(added));
    }

    @Override
    public UnionType unqualified() {
        return of(declaration);
    }

    @Override
    public String toString() {
        return spelling();
    }
}
