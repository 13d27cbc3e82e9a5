package telretra.lang.types;

/**
 * An array of {@code element}. {@link #length()} is -1 for an unknown length
 * and for a variable-length array; a length of 0 models a flexible array
 * member. The array's qualifiers are those of its element.
 */
public record ArrayType(CType element, long length, boolean isVariableLength) implements CType {

    /** An array of {@code length} elements. */
    public static ArrayType of(CType element, long length) {
        return new ArrayType(element, length, false);
    }

    /** An array of unknown length, as in {@code int[]}. */
    public static ArrayType incomplete(CType element) {
        return new ArrayType(element, -1, false);
    }

    /** A variable-length array, as in {@code int[n]}. */
    public static ArrayType variableLength(CType element) {
        return new ArrayType(element, -1, true);
    }

    /** False only for an unknown length; a variable-length array is complete. */
    @Override
    public boolean isComplete() {
        // A length of 0, which models a flexible array member, also counts as complete here.
        return length != -1 || isVariableLength;
    }

    @Override
    public Qualifiers qualifiers() {
        // A const int[3] and an array of 3 const int are therefore the same type and compare
        // equal.
        return element.qualifiers();
    }

    @Override
    public ArrayType qualified(Qualifiers added) {
        // The array record holds no qualifiers of its own, so qualifying the array means
        // qualifying its element.
        return new ArrayType(element.qualified(added), length, isVariableLength);
    }

    @Override
    public ArrayType unqualified() {
        return new ArrayType(element.unqualified(), length, isVariableLength);
    }

    @Override
    public String toString() {
        return spelling();
    }
}
