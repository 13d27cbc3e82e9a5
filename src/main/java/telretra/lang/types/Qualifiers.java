package telretra.lang.types;

import java.util.StringJoiner;

/**
 * The type qualifiers {@code const}, {@code volatile}, {@code restrict} and
 * {@code _Atomic} on one type.
 */
public record Qualifiers(boolean isConst, boolean isVolatile, boolean isRestrict, boolean isAtomic) {
    /** No qualifier. */
    public static final Qualifiers NONE = new Qualifiers(false, false, false, false);
    /** {@code const} alone. */
    public static final Qualifiers CONST = new Qualifiers(true, false, false, false);

    /** The qualifiers of both. */
    public Qualifiers union(Qualifiers other) {
        // Qualifiers only accumulate here; to drop them, a type rebuilds from NONE, as every
        // unqualified() does.
        return new Qualifiers(isConst || other.isConst, isVolatile || other.isVolatile,
                isRestrict || other.isRestrict, isAtomic || other.isAtomic);
    }

    /** The keywords separated by one space, e.g. {@code "const volatile"}; empty for {@link #NONE}. */
    public String spelling() {
        // The keywords come in this fixed order however they were added, so equal sets always
        // spell the same. With none added, the joiner yields the empty string.
        StringJoiner words = new StringJoiner(" ");
        if (isConst) {
            words.add("const");
        }
        if (isVolatile) {
            words.add("volatile");
        }
        if (isRestrict) {
            words.add("restrict");
        }
        if (isAtomic) {
            words.add("_Atomic");
        }
        return words.toString();
    }
}
