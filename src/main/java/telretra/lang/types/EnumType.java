package telretra.lang.types;

/**
 * The type of one enum tag; equal only for the same declaration and qualifiers.
 * Size, alignment and signedness are those of its underlying type.
 */
public record EnumType(TagDeclaration declaration, Qualifiers qualifiers) implements CType {

    /** The unqualified type of {@code declaration}. */
    public static EnumType of(TagDeclaration declaration) {
        // Record equality includes qualifiers, so a qualified enum type is not equal to this one.
        return new EnumType(declaration, Qualifiers.NONE);
    }

    /** Whether the tag is defined. */
    @Override
    public boolean isComplete() {
        // Read from the declaration on every call, so the answer changes once the tag is defined.
        return declaration.isComplete();
    }

    @Override
    public EnumType qualified(Qualifiers added) {
        return new EnumType(declaration, qualifiers.union(added));
    }

    @Override
    public EnumType unqualified() {
        return of(declaration);
    }

    @Override
    public String toString() {
        return spelling();
    }
}
