package telretra.lang.types;

import java.math.BigInteger;

/**
 * Every standard integer type the C23 frontend knows, ranked per C23
 * 6.3.1.1 and sized for the <b>LP64</b> target model; {@code long} is
 * 64-bit here. Rank order: {@code bool} lowest, then
 * {@code char}/{@code signed char}/{@code unsigned char}, {@code short},
 * {@code int}, {@code long}, {@code long long}.
 */
public enum IntegerKind {
    BOOL(0, 1, false, "bool"),
    CHAR(1, 1, true, "char"),
    SIGNED_CHAR(1, 1, true, "signed char"),
    UNSIGNED_CHAR(1, 1, false, "unsigned char"),
    SHORT(2, 2, true, "short"),
    UNSIGNED_SHORT(2, 2, false, "unsigned short"),
    INT(3, 4, true, "int"),
    UNSIGNED_INT(3, 4, false, "unsigned int"),
    LONG(4, 8, true, "long"),
    UNSIGNED_LONG(4, 8, false, "unsigned long"),
    LONG_LONG(5, 8, true, "long long"),
    UNSIGNED_LONG_LONG(5, 8, false, "unsigned long long");

    private final int rank;
    private final int size;
    private final boolean signed;
    private final String spelling;

    IntegerKind(int rank, int size, boolean signed, String spelling) {
        this.rank = rank;
        this.size = size;
        this.signed = signed;
        this.spelling = spelling;
    }

    /** C23 6.3.1.1 integer conversion rank. */
    public int rank() {
        return rank;
    }

    /** Storage size in bytes on the LP64 target. */
    public int size() {
        return size;
    }

    /** The bit count: size × 8. */
    public int bits() {
        return size * DataLayout.CHAR_BIT;
    }

    public boolean isSigned() {
        return signed;
    }

    /** The C type-name spelling, e.g. {@code "unsigned long long"}. */
    public String spelling() {
        return spelling;
    }

    /** {@code limits.h} MIN for this kind: zero for unsigned kinds. */
    public long minValue() {
        if (!signed) {
            return 0L;
        }
        // 64-bit kinds use Long.MIN_VALUE directly, since the shift form would give the same value
        // anyway; e.g. short gives -(1<<15) = -32768.
        return size == 8 ? Long.MIN_VALUE : -(1L << (bits() - 1));
    }

    /** {@code limits.h} MAX, 1 for bool. The 64-bit unsigned kinds return
     * -1, the bit pattern of 2^64-1; {@link #maxValueExact()} carries the
     * exact unsigned value. */
    public long maxValue() {
        if (this == BOOL) {
            return 1L;
        }
        if (signed) {
            return size == 8 ? Long.MAX_VALUE : (1L << (bits() - 1)) - 1;
        }
        // 1L << 64 would wrap to 1 in Java because shift counts are masked, so 64-bit unsigned
        // kinds return -1, the all-ones pattern.
        return size == 8 ? -1L : (1L << bits()) - 1;
    }

    /** {@code limits.h} MAX as an exact, non-negative {@link BigInteger}
     * (2^bits - 1 unsigned; 2^(bits-1) - 1 signed; 1 for bool). */
    public BigInteger maxValueExact() {
        if (this == BOOL) {
            return BigInteger.ONE;
        }
        // bool never reaches here; e.g. unsigned int gives 2^32 - 1 = 4294967295.
        return signed
                ? BigInteger.ONE.shiftLeft(bits() - 1).subtract(BigInteger.ONE)
                : BigInteger.ONE.shiftLeft(bits()).subtract(BigInteger.ONE);
    }

    /** The signed variant of this kind (same rank), for the usual
     * arithmetic conversions. */
    public IntegerKind signedVariant() {
        return switch (this) {
            case BOOL, CHAR, SIGNED_CHAR, UNSIGNED_CHAR
                    -> this == BOOL ? BOOL : SIGNED_CHAR;
            case SHORT, UNSIGNED_SHORT -> SHORT;
            case INT, UNSIGNED_INT -> INT;
            case LONG, UNSIGNED_LONG -> LONG;
            case LONG_LONG, UNSIGNED_LONG_LONG -> LONG_LONG;
        };
    }

    /** The unsigned variant of this kind (same rank). */
    public IntegerKind unsignedVariant() {
        return switch (this) {
            case BOOL -> BOOL;
            case CHAR, SIGNED_CHAR, UNSIGNED_CHAR -> UNSIGNED_CHAR;
            case SHORT, UNSIGNED_SHORT -> UNSIGNED_SHORT;
            case INT, UNSIGNED_INT -> UNSIGNED_INT;
            case LONG, UNSIGNED_LONG -> UNSIGNED_LONG;
            case LONG_LONG, UNSIGNED_LONG_LONG -> UNSIGNED_LONG_LONG;
        };
    }

    /**
     * Integer promotion (C23 6.3.1.1): every kind of rank below {@code int}
     * promotes to {@code int}; everything else is unchanged.
     */
    public IntegerKind promoted() {
        // bool, the char kinds and short promote to signed int; unsigned short fits in int, so int
        // holds every value.
        return rank < INT.rank ? INT : this;
    }
}
