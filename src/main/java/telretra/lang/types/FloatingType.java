package telretra.lang.types;

/** {@code float}, {@code double} or {@code long double}. */
public record FloatingType(FloatingKind kind, Qualifiers qualifiers) implements CType {
    /**
     * These constants are unqualified. Record equality includes qualifiers, so a const float is
     * not equal to FLOAT.
     */
    public static final FloatingType FLOAT = new FloatingType(FloatingKind.FLOAT, Qualifiers.NONE);
    public static final FloatingType DOUBLE = new FloatingType(FloatingKind.DOUBLE, Qualifiers.NONE);
    public static final FloatingType LONG_DOUBLE = new FloatingType(FloatingKind.LONG_DOUBLE, Qualifiers.NONE);

    /** The floating kinds, lowest first (the usual arithmetic conversions rely on the order). */
    public enum FloatingKind {
        /**
         * Reordering these constants would change their ordinals, on which the usual arithmetic
         * conversions rely.
         */
        FLOAT(4, "float"),
        DOUBLE(8, "double"),
        LONG_DOUBLE(16, "long double");

        private final int size;
        private final String spelling;

        FloatingKind(int size, String spelling) {
            this.size = size;
            this.spelling = spelling;
        }

        /** Size (and alignment) in bytes on the LP64 target. */
        public int size() {
            return size;
        }

        public String spelling() {
            return spelling;
        }
    }

    @Override
    public FloatingType qualified(Qualifiers added) {
        return new FloatingType(kind, qualifiers.union(added));
    }

    @Override
    public FloatingType unqualified() {
        return new FloatingType(kind, Qualifiers.NONE);
    }

    @Override
    public String toString() {
        return spelling();
    }
}
