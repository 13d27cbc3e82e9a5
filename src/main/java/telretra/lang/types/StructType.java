package telretra.lang.types;

/** The type of one struct tag; equal only for the same declaration and qualifiers. */
public record StructType(TagDeclaration declaration, Qualifiers qualifiers) implements CType {

    /** The unqualified type of {@code declaration}. */
    public static StructType of(TagDeclaration declaration) {
        return new StructType(declaration, Qualifiers.NONE);
    }

    /** Whether the tag is defined. */
    @Override
    public boolean isComplete() {
        // Read from the shared declaration on every call, so a type made before the definition
        // reports complete once the tag is defined.
        return declaration.isComplete();
    }

    @Override
    public StructType qualified(Qualifiers added) {
        return new StructType(declaration, qualifiers.union(added));
    }

    @Override
    public StructType unqualified() {
        return of(declaration);
    }

    @Override
    public String toString() {
        return spelling();
    }
}
