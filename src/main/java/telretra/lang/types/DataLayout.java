package telretra.lang.types;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telretra.lang.source.Span;

/**
 * Size, alignment, and bit-field packing decisions for the single Telretra
 * target model: <b>LP64</b>. Record layouts apply the standard C field
 * alignment rules. Bit-fields use the size of the field's type × 8 as the
 * container unit; a field starts in the current unit if it fits, else in a
 * fresh unit-aligned one; a zero-width field rounds up to the next unit
 * without an entry of its own.
 */
public final class DataLayout {
    /** Pointer size in bytes on the LP64 target. */
    public static final int POINTER_SIZE = 8;
    /** Bits per byte. */
    public static final int CHAR_BIT = 8;
    /** The largest object size accepted, 2^47 bytes on this target. */
    public static final long MAX_OBJECT_SIZE = 1L << 47;
    /** Name of the internal typedef that stands for {@code max_align_t}. */
    public static final String MAX_ALIGN_TYPEDEF = "__telretra_max_align_t";

    /** The synthetic declaration behind {@code max_align_t}. */
    private static final TagDeclaration MAX_ALIGN = maxAlignDeclaration();

    /** Builds {@code __telretra_max_align}: a long long followed by a long double,
     * which gives the struct the target's maximum alignment of 16. */
    private static TagDeclaration maxAlignDeclaration() {
        TagDeclaration decl = new TagDeclaration(-1, TagDeclaration.Kind.STRUCT,
                "__telretra_max_align", Span.NONE);
        decl.complete(List.of(
                TagDeclaration.Member.of("__max_align_ll", IntegerType.LONG_LONG, Span.NONE),
                TagDeclaration.Member.of("__max_align_ld", FloatingType.LONG_DOUBLE, Span.NONE)),
                Span.NONE);
        return decl;
    }

    /**
     * Fixed layout for the synthetic max_align_t: the long long sits at byte 0 and the long double
     * at byte 16, since the long double is 16 bytes with 16-byte alignment on this target, so the
     * total is 32 bytes with alignment 16. It is returned before the memo map, so it never takes a
     * memo slot.
     */
    private static final RecordLayout MAX_ALIGN_LAYOUT =
            new RecordLayout(32, 16,
                    List.of(new MemberLayout(MAX_ALIGN.members().get(0), 0, 0),
                            new MemberLayout(MAX_ALIGN.members().get(1), 16, 0)),
                    BigInteger.valueOf(32));

    /** The C23 size type — unsigned long on LP64. */
    public IntegerType sizeType() {
        return IntegerType.UNSIGNED_LONG;
    }

    /** ptrdiff_t — signed long on LP64. */
    public IntegerType pointerDifferenceType() {
        return IntegerType.LONG;
    }

    /** wchar_t — int on this target. */
    public IntegerType wideCharacterType() {
        return IntegerType.INT;
    }

    /** char16_t — unsigned short on LP64. */
    public IntegerType char16Type() {
        return IntegerType.UNSIGNED_SHORT;
    }

    /** char32_t — unsigned int on LP64. */
    public IntegerType char32Type() {
        return IntegerType.UNSIGNED_INT;
    }

    /** intmax_t / uintmax_t target width — long on LP64. */
    public IntegerType maxIntegerType() {
        return IntegerType.LONG;
    }

    /**
     * The size of {@code type} in bytes, or throw for an incomplete type.
     * {@code _BitInt} sizes round up to 1, 2, 4, 8 or 16 bytes. The result
     * <b>saturates at {@link #SIZE_SATURATION}</b>, so an oversized element
     * or array yields a huge positive size instead of wrapping; the exact
     * value is available from {@link #exactSizeOf(CType)}.
     */
    public long sizeOf(CType type) {
        return switch (type) {
            case VoidType ignored -> throw incomplete(type);
            case IntegerType integer -> integer.kind().size();
            case BitIntType bitInt -> bitIntSize(bitInt.width());
            case FloatingType floating -> floating.kind().size();
            case PointerType ignored -> POINTER_SIZE;
            case NullptrType ignored -> POINTER_SIZE;
            case ArrayType array -> {
                if (!array.isComplete() || array.isVariableLength()) {
                    throw incomplete(type);
                }
                // The element size may already be saturated; saturatingMultiply keeps the product
                // at SIZE_SATURATION instead of letting it wrap negative.
                yield saturatingMultiply(sizeOf(array.element()), array.length());
            }
            case FunctionType ignored ->
                    throw new IllegalArgumentException("Functions have no size: " + type);
            case StructType record -> layoutOf(record.declaration()).size();
            case UnionType record -> layoutOf(record.declaration()).size();
            case EnumType enumType -> {
                if (!enumType.isComplete()) {
                    throw incomplete(type);
                }
                yield sizeOf(enumType.declaration().underlyingType());
            }
        };
    }

    /**
     * The <b>exact</b> object size (padding included, array lengths
     * multiplied without clamp). Distinct from {@link #sizeOf(CType)}, which
     * saturates; {@link RecordLayout#exactSize()} is this value for records.
     */
    public BigInteger exactSizeOf(CType type) {
        return switch (type) {
            case ArrayType array -> {
                if (!array.isComplete() || array.isVariableLength()) {
                    throw incomplete(type);
                }
                // Multiplied in BigInteger so that an oversized array reports its true size, e.g.
                // a 2^40-element array of 2^30-byte elements gives 2^70.
                yield exactSizeOf(array.element()).multiply(BigInteger.valueOf(array.length()));
            }
            case StructType record -> layoutOf(record.declaration()).exactSize();
            case UnionType record -> layoutOf(record.declaration()).exactSize();
            // Every other type is at most 16 bytes or throws, so the long result of sizeOf is
            // already exact.
            default -> BigInteger.valueOf(sizeOf(type));
        };
    }

    /**
     * Whether an object of {@code length} elements of type {@code element}
     * stays within {@link #MAX_OBJECT_SIZE}.
     */
    public boolean fitsObjectSize(CType element, long length) {
        // The product is taken exactly, so a huge length cannot wrap into a small value and pass
        // the check.
        return exactSizeOf(element).multiply(BigInteger.valueOf(length))
                .compareTo(BigInteger.valueOf(MAX_OBJECT_SIZE)) <= 0;
    }

    /** The alignment of {@code type} in bytes. */
    public int alignmentOf(CType type) {
        return switch (type) {
            case VoidType ignored -> throw incomplete(type);
            case IntegerType integer -> integer.kind().size();
            // Alignment is capped at 8, so a _BitInt(65) through _BitInt(128) takes 16 bytes but
            // only 8-byte alignment.
            case BitIntType bitInt -> Math.min(bitIntSize(bitInt.width()), POINTER_SIZE);
            case FloatingType floating -> floating.kind().size();
            case PointerType ignored -> POINTER_SIZE;
            case NullptrType ignored -> POINTER_SIZE;
            case ArrayType array -> alignmentOf(array.element());
            case FunctionType ignored ->
                    throw new IllegalArgumentException("Functions have no alignment: " + type);
            case StructType record -> layoutOf(record.declaration()).alignment();
            case UnionType record -> layoutOf(record.declaration()).alignment();
            case EnumType enumType -> {
                if (!enumType.isComplete()) {
                    throw incomplete(type);
                }
                yield alignmentOf(enumType.declaration().underlyingType());
            }
        };
    }

    /** {@code alignof(max_align_t)} on LP64: 16. */
    public int maxAlignment() {
        return 16;
    }

    /** The struct type of the synthetic {@code max_align_t} declaration. */
    public StructType maxAlignType() {
        return StructType.of(MAX_ALIGN);
    }

    /**
     * The record layout for {@code decl}, computed on demand and memoized by
     * declaration id.
     */
    public RecordLayout layoutOf(TagDeclaration decl) {
        // Checked by identity before the map lookup, because MAX_ALIGN has id -1 and its layout is
        // fixed rather than computed.
        if (decl == MAX_ALIGN) {
            return MAX_ALIGN_LAYOUT;
        }
        RecordLayout cached = layouts.get(decl.id());
        if (cached != null) {
            return cached;
        }
        // Enums have no record layout; their size and alignment come from the underlying type in
        // sizeOf and alignmentOf.
        if (!decl.isComplete() || decl.kind() == TagDeclaration.Kind.ENUM) {
            throw new IllegalArgumentException("No layout for " + decl);
        }
        RecordLayout layout = decl.kind() == TagDeclaration.Kind.STRUCT
                ? structLayout(decl.members())
                : unionLayout(decl.members());
        // Memoized by id only after success, so an incomplete declaration can be asked again once
        // it is completed.
        layouts.put(decl.id(), layout);
        return layout;
    }

    /**
     * Keyed by declaration id: two declarations that share an id would share one layout.
     */
    private final Map<Integer, RecordLayout> layouts = new LinkedHashMap<>();

    /** The integer promotion: standard integer kinds of rank below
     * {@code int} promote to {@code int}, enums promote through their
     * underlying type; every other type is returned unqualified. */
    public CType promote(CType type) {
        CType unqualified = type.unqualified();
        return switch (unqualified) {
            case IntegerType integer -> IntegerType.of(integer.kind().promoted());
            case EnumType enumType -> promote(enumType.declaration().underlyingType());
            default -> unqualified;
        };
    }

    /** The usual arithmetic conversions (C23 6.3.1.8 structure). */
    public CType usualArithmeticConversions(CType left, CType right) {
        CType a = left.unqualified();
        CType b = right.unqualified();
        if (!a.isArithmetic() || !b.isArithmetic()) {
            throw new IllegalArgumentException("Not arithmetic: " + left + " and " + right);
        }
        // Any floating operand decides the result before promotion; integer operands do not take
        // part in the ranking.
        if (a instanceof FloatingType || b instanceof FloatingType) {
            return floatingCommon(a, b);
        }
        CType pa = promote(a);
        CType pb = promote(b);
        // Identical promoted types need no further work, e.g. short with char gives int.
        if (pa.equals(pb)) {
            return pa;
        }
        if (pa instanceof BitIntType || pb instanceof BitIntType) {
            return bitIntCommon(pa, pb);
        }
        IntegerKind ka = ((IntegerType) pa).kind();
        IntegerKind kb = ((IntegerType) pb).kind();
        if (ka.isSigned() == kb.isSigned()) {
            return IntegerType.of(ka.rank() >= kb.rank() ? ka : kb);
        }
        IntegerKind signed = ka.isSigned() ? ka : kb;
        IntegerKind unsigned = ka.isSigned() ? kb : ka;
        if (unsigned.rank() >= signed.rank()) {
            return IntegerType.of(unsigned);
        }
        // Only reached when the signed rank is higher. With LP64 sizes, long and unsigned int give
        // long (8 > 4), while long long and unsigned long, both 8 bytes, give unsigned long long.
        if (signed.size() > unsigned.size()) {
            return IntegerType.of(signed);
        }
        return IntegerType.of(signed.unsignedVariant());
    }

    /** The bit width of {@code type}: 8/16/32/64 for the LP64 integer kinds
     * (enums through their underlying type), or the width of a {@code _BitInt}. */
    public int bitsOf(CType integerType) {
        return switch (integerType.unqualified()) {
            case IntegerType integer -> integer.kind().bits();
            case BitIntType bitInt -> bitInt.width();
            case EnumType enumType -> bitsOf(enumType.declaration().underlyingType());
            default -> throw new IllegalArgumentException("Not an integer type: " + integerType);
        };
    }

    /** Whether {@code type} is signed; enums answer through their underlying
     * type. */
    public boolean isSigned(CType integerType) {
        return switch (integerType.unqualified()) {
            case IntegerType integer -> integer.kind().isSigned();
            case BitIntType bitInt -> bitInt.isSigned();
            case EnumType enumType -> isSigned(enumType.declaration().underlyingType());
            default -> throw new IllegalArgumentException("Not an integer type: " + integerType);
        };
    }

    // ---- internals -----------------------------------------------------------

    /** Storage sizes for {@code _BitInt}: ≤8 → 1, ≤16 → 2, ≤32 → 4,
     * ≤64 → 8, else 16. */
    private static int bitIntSize(int width) {
        if (width <= 8) {
            return 1;
        }
        if (width <= 16) {
            return 2;
        }
        if (width <= 32) {
            return 4;
        }
        if (width <= 64) {
            return 8;
        }
        return 16;
    }

    private static CType floatingCommon(CType a, CType b) {
        // An integer operand counts as FLOAT, the lowest kind, so the floating operand always
        // decides, provided FLOAT is the lowest kind.
        var ka = a instanceof FloatingType fa ? fa.kind() : FloatingType.FloatingKind.FLOAT;
        var kb = b instanceof FloatingType fb ? fb.kind() : FloatingType.FloatingKind.FLOAT;
        // Relies on the declaration order of FloatingKind, taking the greater kind.
        var common = ka.compareTo(kb) >= 0 ? ka : kb;
        return new FloatingType(common, Qualifiers.NONE);
    }

    private CType bitIntCommon(CType a, CType b) {
        int widthA = bitsOf(a);
        int widthB = bitsOf(b);
        boolean signedA = isSigned(a);
        boolean signedB = isSigned(b);
        if (signedA == signedB) {
            return higherRank(a, b, widthA, widthB);
        }
        // Mixed signedness: the unsigned operand if its rank is at least the
        // signed one's, else the signed operand if it is wider, else the
        // unsigned counterpart of the signed operand.
        CType signed = signedA ? a : b;
        CType unsigned = signedA ? b : a;
        int signedWidth = signedA ? widthA : widthB;
        int unsignedWidth = signedA ? widthB : widthA;
        if (rankAtLeast(unsigned, unsignedWidth, signed, signedWidth)) {
            return unsigned;
        }
        if (signedWidth > unsignedWidth) {
            return signed;
        }
        // The unsigned counterpart keeps the signed operand's width, e.g. _BitInt(64) with
        // unsigned long, both 64 bits: unsigned long ranks higher, so it was already returned
        // above; this branch is reached when the signed operand has the higher rank but is no
        // wider.
        return signed instanceof BitIntType bitInt
                ? new BitIntType(bitInt.width(), false, Qualifiers.NONE)
                : IntegerType.of(((IntegerType) signed).kind().unsignedVariant());
    }

    /** Whichever of {@code a} and {@code b} has the higher rank; {@code a}
     * on a tie. */
    private static CType higherRank(CType a, CType b, int widthA, int widthB) {
        return rankAtLeast(a, widthA, b, widthB) ? a : b;
    }

    /** Whether {@code a} is at least as high-ranked as {@code b}: wider wins,
     * then a standard integer above a {@code _BitInt} of the same width, then
     * higher standard rank. */
    private static boolean rankAtLeast(CType a, int widthA, CType b, int widthB) {
        if (widthA != widthB) {
            return widthA > widthB;
        }
        boolean bitA = a instanceof BitIntType;
        boolean bitB = b instanceof BitIntType;
        if (bitA != bitB) {
            // At equal width a standard integer outranks a _BitInt, e.g. long over _BitInt(64).
            return !bitA;
        }
        if (a instanceof IntegerType ia && b instanceof IntegerType ib) {
            return ia.kind().rank() >= ib.kind().rank();
        }
        // Two _BitInts of equal width count as equal rank, which higherRank breaks in favour of
        // its first argument.
        return true;
    }

    private RecordLayout structLayout(List<TagDeclaration.Member> members) {
        List<MemberLayout> result = new ArrayList<>();
        BigInteger charBit = BigInteger.valueOf(CHAR_BIT);
        BigInteger bitPosition = BigInteger.ZERO;
        int alignment = 1;
        for (TagDeclaration.Member member : members) {
            if (member.isBitField()) {
                // The storage unit is the declared type's size in bits, e.g. 32 for an int
                // bit-field.
                BigInteger unit = BigInteger.valueOf(sizeOf(member.type()) * CHAR_BIT);
                // Unnamed and zero-width bit-fields do not raise the struct's alignment.
                if (member.name() != null && member.bitWidth() != 0) {
                    alignment = Math.max(alignment, alignmentOf(member.type()));
                }
                if (member.bitWidth() == 0) {
                    // A zero-width field only pads to the next unit boundary and gets no
                    // MemberLayout entry.
                    bitPosition = roundUp(bitPosition, unit);
                    continue;
                }
                BigInteger width = BigInteger.valueOf(member.bitWidth());
                BigInteger unitStart = bitPosition.divide(unit).multiply(unit);
                // A field that would cross its unit's end moves to the next unit, e.g. at bit 30
                // an int:5 would end at 35 > 32, so it starts at bit 32 (byte 4, bit 0).
                if (bitPosition.add(width).compareTo(unitStart.add(unit)) > 0) {
                    bitPosition = unitStart.add(unit);
                }
                BigInteger unitBase = bitPosition.divide(unit).multiply(unit);
                // The byte offset is the unit base, not the field's first byte; bitOffset is
                // measured from that base.
                result.add(new MemberLayout(member, saturate(unitBase.divide(charBit)),
                        bitPosition.subtract(unitBase).intValue()));
                bitPosition = bitPosition.add(width);
            } else {
                int memberAlignment = alignmentOf(member.type());
                alignment = Math.max(alignment, memberAlignment);
                // Positions are tracked in bits so that ordinary members after bit-fields round up
                // correctly, e.g. bit 3 rounded up for a 4-byte int gives bit 32, byte 4.
                bitPosition = roundUp(bitPosition, BigInteger.valueOf(memberAlignment * CHAR_BIT));
                result.add(new MemberLayout(member, saturate(bitPosition.divide(charBit)), 0));
                // Exact size, so oversized members are measured without clamping.
                bitPosition = bitPosition.add(exactSizeOf(member.type()).multiply(charBit));
            }
        }
        // Trailing padding rounds the size up to a whole multiple of the alignment, e.g. 9 bytes
        // with alignment 8 become 16.
        BigInteger size = roundUp(bitPosition, BigInteger.valueOf((long) alignment * CHAR_BIT))
                .divide(charBit);
        // The exact size is kept beside the clamped one so that isOversized can see the true
        // value.
        return new RecordLayout(saturate(size), alignment, result, size);
    }

    private RecordLayout unionLayout(List<TagDeclaration.Member> members) {
        List<MemberLayout> result = new ArrayList<>();
        BigInteger size = BigInteger.ZERO;
        int alignment = 1;
        for (TagDeclaration.Member member : members) {
            // Every union member, bit-field or not, starts at byte 0 and bit 0.
            result.add(new MemberLayout(member, 0, 0));
            BigInteger memberSize = member.isBitField()
                    ? BigInteger.valueOf(roundUp(member.bitWidth(), CHAR_BIT) / CHAR_BIT)
                    : exactSizeOf(member.type());
            size = size.max(memberSize);
            alignment = Math.max(alignment, alignmentOf(member.type()));
        }
        // With no members the size stays 0 and the alignment 1.
        BigInteger rounded = roundUp(size, BigInteger.valueOf(alignment));
        return new RecordLayout(saturate(rounded), alignment, result, rounded);
    }

    private static long roundUp(long value, long multiple) {
        // Valid only for a positive multiple; the sum may overflow for values near Long.MAX_VALUE.
        return (value + multiple - 1) / multiple * multiple;
    }

    private static BigInteger roundUp(BigInteger value, BigInteger multiple) {
        // Exact for any non-negative value and positive multiple.
        return value.add(multiple).subtract(BigInteger.ONE).divide(multiple).multiply(multiple);
    }

    /** 2^60 - 1: far above {@link #MAX_OBJECT_SIZE}, yet small enough that
     * saturated sizes can be added together in {@code long} without
     * overflowing. */
    private static final long SIZE_SATURATION = (1L << 60) - 1;

    /**
     * longValueExact cannot throw here, because larger values are already clamped.
     */
    private static long saturate(BigInteger bytes) {
        return bytes.compareTo(BigInteger.valueOf(SIZE_SATURATION)) > 0
                ? SIZE_SATURATION
                : bytes.longValueExact();
    }

    private static long saturatingMultiply(long a, long b) {
        // A product that is exact in 64 bits has a high word of 0 and a non-negative low word;
        // anything else, including negative operands, saturates.
        long high = Math.multiplyHigh(a, b);
        long low = a * b;
        return high == 0 && low >= 0 && low <= SIZE_SATURATION ? low : SIZE_SATURATION;
    }

    private static IllegalArgumentException incomplete(CType type) {
        return new IllegalArgumentException("Incomplete type has no size: " + type);
    }

    /**
     * Computed layout for one record declaration: total {@link #size()} —
     * clamped at {@link #SIZE_SATURATION} — {@link #alignment()}, and every
     * member's placement. {@link #exactSize()} is the true, padding included
     * size in bytes.
     */
    public record RecordLayout(long size, int alignment, List<MemberLayout> members,
                               java.math.BigInteger exactSize) {
        public RecordLayout {
            // Copied, so later changes to the caller's list do not show in the layout.
            members = List.copyOf(members);
        }

        /** Whether the true object size exceeds {@link #MAX_OBJECT_SIZE}. */
        public boolean isOversized() {
            return exactSize.compareTo(
                    java.math.BigInteger.valueOf(MAX_OBJECT_SIZE)) > 0;
        }
    }

    /**
     * Placement of one member: the byte {@link #byteOffset()} (bit-field
     * storage-unit base for bit-fields, {@code 0} for union members) and, for
     * a bit-field, the {@link #bitOffset()} within that unit. Non-bit-field
     * members carry bit offset {@code 0}.
     */
    public record MemberLayout(TagDeclaration.Member member, long byteOffset, int bitOffset) {
    }
}
