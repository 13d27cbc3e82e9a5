/*
 * Checks DataLayout's sizes, alignments and record layouts, and the promotions and usual
 * arithmetic conversions it computes. The helpers build completed, unnamed records with ids drawn
 * from a per-instance counter, then read back byte offsets in member order. The expected values
 * pin down one target layout: 4-byte int, 8-byte double and long, and sizes rounded up to the
 * alignment.
 */
package telretra.lang.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;

import org.junit.jupiter.api.Test;

import telretra.lang.source.Span;
import telretra.lang.types.TagDeclaration.Member;

class DataLayoutTest {
    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own
     * layout and an id counter starting at 0.
     */
    private final DataLayout layout = new DataLayout();
    private int nextId;

    /**
     * Each call takes a fresh id, because tags are told apart by identity rather than by name.
     */
    private TagDeclaration record(TagDeclaration.Kind kind, Member... members) {
        TagDeclaration tag = new TagDeclaration(nextId++, kind, null, Span.NONE);
        tag.complete(List.of(members), Span.NONE);
        return tag;
    }

    private static Member member(String name, CType type) {
        return Member.of(name, type, Span.NONE);
    }

    /**
     * Lists each laid-out member's byte offset in the order the record layout reports them.
     */
    private static List<Long> offsets(DataLayout.RecordLayout record) {
        return record.members().stream().map(DataLayout.MemberLayout::byteOffset).toList();
    }

    @Test
    void structMembersArePaddedToTheirAlignment() {
        // struct { char c; int i; double d; short s; double tail[0]; }
        TagDeclaration tag = record(TagDeclaration.Kind.STRUCT, member("c", IntegerType.CHAR),
                member("i", IntegerType.INT), member("d", FloatingType.DOUBLE),
                member("s", IntegerType.SHORT), member("tail", ArrayType.of(FloatingType.DOUBLE, 0)));
        DataLayout.RecordLayout record = layout.layoutOf(tag);
        // Trace: c at 0; i rounds up to 4; d rounds up to 8; s goes at 16 and ends at 18; tail
        // rounds up to 24.
        assertEquals(List.of(0L, 4L, 8L, 16L, 24L), offsets(record));
        // The zero-length tail adds no bytes, so the size stays 24, which is already a multiple of
        // the 8-byte alignment.
        assertEquals(24, layout.sizeOf(StructType.of(tag)));
        // Qualifiers do not change the alignment.
        assertEquals(8, layout.alignmentOf(StructType.of(tag).qualified(Qualifiers.CONST)));
        // an array of the struct keeps the trailing padding of each element
        assertEquals(72, layout.sizeOf(ArrayType.of(StructType.of(tag), 3)));
        assertEquals(32, layout.sizeOf(layout.maxAlignType()));
        assertEquals(16, layout.alignmentOf(layout.maxAlignType()));
    }

    @Test
    void bitFieldsShareUnitsUntilOneWouldCrossItsEnd() {
        // struct { unsigned a : 3; unsigned b : 30; unsigned : 0; char c; }
        TagDeclaration tag = record(TagDeclaration.Kind.STRUCT,
                new Member("a", IntegerType.UNSIGNED_INT, 3, Span.NONE),
                new Member("b", IntegerType.UNSIGNED_INT, 30, Span.NONE),
                new Member(null, IntegerType.UNSIGNED_INT, 0, Span.NONE),
                member("c", IntegerType.CHAR));
        DataLayout.RecordLayout record = layout.layoutOf(tag);
        // Only three offsets appear, because the zero-width member gets no entry. a uses bits 0 to
        // 2 of the unit at 0; b's 30 bits would end at bit 33, past the unit's 32, so b starts a
        // new unit at 4; the zero-width member closes that unit, so c goes to 8.
        assertEquals(List.of(0L, 4L, 8L), offsets(record));
        assertEquals(0, record.members().get(1).bitOffset());
        // c ends at 9, which rounds up to 12 for the 4-byte alignment.
        assertEquals(12, record.size());
        assertEquals(4, record.alignment());
    }

    @Test
    void unionsOverlayTheirMembers() {
        TagDeclaration tag = record(TagDeclaration.Kind.UNION,
                member("bytes", ArrayType.of(IntegerType.CHAR, 5)), member("i", IntegerType.INT));
        assertEquals(List.of(0L, 0L), offsets(layout.layoutOf(tag)));
        // The widest member is 5 bytes, and rounding up to int's 4-byte alignment gives 8.
        assertEquals(8, layout.sizeOf(UnionType.of(tag)));
        assertEquals(4, layout.alignmentOf(UnionType.of(tag)));
    }

    @Test
    void bitIntsAndArraysAndIncompleteTypes() {
        // 7 bits fit in one byte, 17 bits take four bytes rather than three, and 100 bits take
        // sixteen bytes with 8-byte alignment.
        assertEquals(1, layout.sizeOf(new BitIntType(7, false, Qualifiers.NONE)));
        assertEquals(4, layout.sizeOf(new BitIntType(17, true, Qualifiers.NONE)));
        assertEquals(16, layout.sizeOf(new BitIntType(100, true, Qualifiers.NONE)));
        assertEquals(8, layout.alignmentOf(new BitIntType(100, true, Qualifiers.NONE)));
        // 3 rows of 4 ints of 4 bytes each give 48; the alignment is that of the innermost
        // element.
        assertEquals(48, layout.sizeOf(ArrayType.of(ArrayType.of(IntegerType.INT, 4), 3)));
        assertEquals(4, layout.alignmentOf(ArrayType.of(ArrayType.of(IntegerType.INT, 4), 3)));
        // Types that have no size (unknown length, variable length, void, an uncompleted struct)
        // raise IllegalArgumentException instead of returning a size.
        assertThrows(IllegalArgumentException.class, () -> layout.sizeOf(ArrayType.incomplete(IntegerType.INT)));
        assertThrows(IllegalArgumentException.class,
                () -> layout.sizeOf(ArrayType.variableLength(IntegerType.INT)));
        assertThrows(IllegalArgumentException.class, () -> layout.sizeOf(VoidType.VOID));
        TagDeclaration declared = new TagDeclaration(nextId++, TagDeclaration.Kind.STRUCT, "s", Span.NONE);
        assertThrows(IllegalArgumentException.class, () -> layout.sizeOf(StructType.of(declared)));

        // an oversized array saturates instead of wrapping; the exact size stays available
        ArrayType huge = ArrayType.of(ArrayType.of(IntegerType.LONG, 1L << 40), 1L << 30);
        assertTrue(layout.sizeOf(huge) > DataLayout.MAX_OBJECT_SIZE);
        assertEquals(BigInteger.ONE.shiftLeft(73), layout.exactSizeOf(huge));
        // At 8 bytes per long, 2^45 elements need 2^48 bytes and are refused, while 2^44 elements
        // need 2^47 bytes and are accepted.
        assertFalse(layout.fitsObjectSize(IntegerType.LONG, 1L << 45));
        assertTrue(layout.fitsObjectSize(IntegerType.LONG, 1L << 44));
    }

    @Test
    void enumsTakeTheirUnderlyingType() {
        TagDeclaration small = new TagDeclaration(nextId++, TagDeclaration.Kind.ENUM, "small", Span.NONE);
        // An enum with no underlying type yet has no size.
        assertThrows(IllegalArgumentException.class, () -> layout.sizeOf(EnumType.of(small)));
        small.fixUnderlyingType(IntegerType.UNSIGNED_SHORT, Span.NONE);
        assertEquals(2, layout.sizeOf(EnumType.of(small)));
        assertFalse(layout.isSigned(EnumType.of(small)));
        // The 2-byte unsigned enum promotes to int, just as unsigned short does.
        assertEquals(IntegerType.INT, layout.promote(EnumType.of(small)));
    }

    @Test
    void usualArithmeticConversions() {
        // Both operands promote to int first.
        assertEquals(IntegerType.INT, layout.usualArithmeticConversions(IntegerType.SHORT, IntegerType.CHAR));
        // long can hold every unsigned int value in this layout, so the signed type wins.
        assertEquals(IntegerType.LONG,
                layout.usualArithmeticConversions(IntegerType.LONG, IntegerType.UNSIGNED_INT));
        // long long cannot hold every unsigned long value, so both convert to the unsigned form of
        // the signed operand's type.
        assertEquals(IntegerType.UNSIGNED_LONG_LONG,
                layout.usualArithmeticConversions(IntegerType.LONG_LONG, IntegerType.UNSIGNED_LONG));
        // The const on int is dropped in the result.
        assertEquals(IntegerType.UNSIGNED_INT,
                layout.usualArithmeticConversions(IntegerType.INT.qualified(Qualifiers.CONST),
                        IntegerType.UNSIGNED_INT));
        assertEquals(FloatingType.FLOAT, layout.usualArithmeticConversions(IntegerType.LONG, FloatingType.FLOAT));
        assertEquals(FloatingType.LONG_DOUBLE,
                layout.usualArithmeticConversions(FloatingType.LONG_DOUBLE, FloatingType.DOUBLE));
        BitIntType wide = new BitIntType(40, true, Qualifiers.NONE);
        // The 40-bit signed _BitInt is wider than unsigned int, so it becomes the common type.
        assertEquals(wide, layout.usualArithmeticConversions(IntegerType.UNSIGNED_INT, wide));
        BitIntType narrow = new BitIntType(8, false, Qualifiers.NONE);
        // A _BitInt is not promoted, even one narrower than int; paired with int, int wins.
        assertEquals(narrow, layout.promote(narrow));
        assertEquals(IntegerType.INT, layout.usualArithmeticConversions(narrow, IntegerType.INT));
    }
}
