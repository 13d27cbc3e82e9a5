/*
 * Checks the C type model: how qualifiers add up and are stripped, the category predicates, the
 * compatibility rules, and tag declarations that are completed in place and searched for members.
 * A tag declaration is shared and mutable, so completing it changes what every type built on it
 * reports, which is why several tests assert the same query before and after completion.
 */
package telretra.lang.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import telretra.lang.source.Span;

class CTypeTest {
    /**
     * The second constructor flag is volatile, as the tests read it back through isVolatile.
     */
    private static final Qualifiers VOLATILE = new Qualifiers(false, true, false, false);

    @Test
    void qualifiersAddUpAndArraysQualifyTheirElements() {
        // Qualifying an already qualified type adds the new qualifiers to the old ones instead of
        // replacing them, and unqualified removes both.
        CType cv = IntegerType.INT.qualified(Qualifiers.CONST).qualified(VOLATILE);
        assertTrue(cv.qualifiers().isConst() && cv.qualifiers().isVolatile());
        assertEquals(IntegerType.INT, cv.unqualified());
        // Qualifying an array moves the qualifier onto its element, while the array still reports
        // it through qualifiers(); unqualified strips it from both.
        ArrayType constArray = ArrayType.of(IntegerType.INT, 3).qualified(Qualifiers.CONST);
        assertEquals(IntegerType.INT.qualified(Qualifiers.CONST), constArray.element());
        assertEquals(Qualifiers.CONST, constArray.qualifiers());
        assertEquals(ArrayType.of(IntegerType.INT, 3), constArray.unqualified());
        // a const pointer keeps its pointee's qualifiers when unqualified
        PointerType pointer = PointerType.to(IntegerType.CHAR.qualified(VOLATILE)).qualified(Qualifiers.CONST);
        assertEquals(PointerType.to(IntegerType.CHAR.qualified(VOLATILE)), pointer.unqualified());
    }

    @Test
    void categories() {
        TagDeclaration tag = new TagDeclaration(0, TagDeclaration.Kind.STRUCT, "s", Span.NONE);
        assertTrue(IntegerType.BOOL.isInteger() && IntegerType.BOOL.isBool());
        // An enum counts as arithmetic even before it is completed.
        assertTrue(EnumType.of(new TagDeclaration(1, TagDeclaration.Kind.ENUM, "e", Span.NONE)).isArithmetic());
        assertTrue(NullptrType.NULLPTR.isScalar());
        // nullptr_t is a scalar, but it is not classed as a pointer.
        assertFalse(NullptrType.NULLPTR.isPointer());
        assertFalse(StructType.of(tag).isScalar());
        assertFalse(StructType.of(tag).isComplete());
        // Completing with an empty member list is enough to make the struct complete.
        tag.complete(List.of(), Span.NONE);
        assertTrue(StructType.of(tag).isComplete() && StructType.of(tag).isRecord());
        assertFalse(VoidType.VOID.isComplete());
        assertFalse(ArrayType.incomplete(IntegerType.INT).isComplete());
        // A variable-length array counts as complete even though it has no constant size, unlike
        // an array with no size at all.
        assertTrue(ArrayType.variableLength(IntegerType.INT).isComplete());
        assertEquals(IntegerType.LONG, IntegerType.of(IntegerKind.LONG));
    }

    @Test
    void compatibility() {
        // Qualifiers are part of the type, so int and const int are not compatible.
        assertFalse(IntegerType.INT.isCompatibleWith(IntegerType.INT.qualified(Qualifiers.CONST)));
        // Plain char is a type of its own, distinct from signed char.
        assertFalse(IntegerType.CHAR.isCompatibleWith(IntegerType.SIGNED_CHAR));
        assertFalse(PointerType.to(IntegerType.INT).isCompatibleWith(PointerType.to(IntegerType.LONG)));
        // An array of unknown size is compatible with a sized array of the same element; two
        // different sizes are not.
        assertTrue(ArrayType.incomplete(IntegerType.INT).isCompatibleWith(ArrayType.of(IntegerType.INT, 4)));
        assertFalse(ArrayType.of(IntegerType.INT, 3).isCompatibleWith(ArrayType.of(IntegerType.INT, 4)));

        // parameter names and top-level parameter qualifiers do not count; variadic form does
        FunctionType named = new FunctionType(IntegerType.INT,
                List.of(new FunctionType.Parameter(IntegerType.INT.qualified(Qualifiers.CONST), "a")), false);
        FunctionType plain = new FunctionType(IntegerType.INT,
                List.of(new FunctionType.Parameter(IntegerType.INT, null)), false);
        assertTrue(named.isCompatibleWith(plain));
        // Only the variadic flag differs here, and that alone makes the two types incompatible.
        assertFalse(plain.isCompatibleWith(new FunctionType(IntegerType.INT, plain.parameters(), true)));
        // Equality ignores parameter names too, not just compatibility.
        assertEquals(plain, new FunctionType(IntegerType.INT,
                List.of(new FunctionType.Parameter(IntegerType.INT, "b")), false));

        // tags by identity, not by name
        TagDeclaration first = new TagDeclaration(0, TagDeclaration.Kind.STRUCT, "s", Span.NONE);
        TagDeclaration second = new TagDeclaration(1, TagDeclaration.Kind.STRUCT, "s", Span.NONE);
        assertTrue(StructType.of(first).isCompatibleWith(StructType.of(first)));
        // Both tags are named "s" but have different ids, so their types are neither equal nor
        // compatible.
        assertNotEquals(StructType.of(first), StructType.of(second));
        assertFalse(StructType.of(first).isCompatibleWith(StructType.of(second)));

        // an enum is compatible with its underlying type, either way round
        TagDeclaration color = new TagDeclaration(2, TagDeclaration.Kind.ENUM, "color", Span.NONE);
        // Before completion the enum has no underlying type, so it matches no integer type.
        assertFalse(EnumType.of(color).isCompatibleWith(IntegerType.INT));
        color.completeEnum(List.of(new TagDeclaration.Enumerator("RED", 0, Span.NONE)),
                IntegerType.UNSIGNED_INT, Span.NONE);
        assertTrue(EnumType.of(color).isCompatibleWith(IntegerType.UNSIGNED_INT));
        assertTrue(IntegerType.UNSIGNED_INT.isCompatibleWith(EnumType.of(color)));
        // The enum matches only the underlying type it was completed with; int is not compatible
        // with it.
        assertFalse(IntegerType.INT.isCompatibleWith(EnumType.of(color)));
        // A qualified enum no longer matches its unqualified underlying type.
        assertFalse(EnumType.of(color).qualified(Qualifiers.CONST).isCompatibleWith(IntegerType.UNSIGNED_INT));
    }

    @Test
    void tagsCompleteOnceAndFindMembersThroughAnonymousRecords() {
        // struct outer { int a; union { int b; float c; }; int : 3; }
        TagDeclaration inner = new TagDeclaration(0, TagDeclaration.Kind.UNION, null, Span.NONE);
        inner.complete(List.of(TagDeclaration.Member.of("b", IntegerType.INT, Span.NONE),
                TagDeclaration.Member.of("c", FloatingType.FLOAT, Span.NONE)), Span.NONE);
        TagDeclaration outer = new TagDeclaration(1, TagDeclaration.Kind.STRUCT, "outer", Span.NONE);
        // Before completion the member list is empty rather than absent.
        assertTrue(outer.members().isEmpty());
        TagDeclaration.Member unnamedBits = new TagDeclaration.Member(null, IntegerType.INT, 3, Span.NONE);
        outer.complete(List.of(TagDeclaration.Member.of("a", IntegerType.INT, Span.NONE),
                new TagDeclaration.Member(null, UnionType.of(inner), -1, Span.NONE), unnamedBits), Span.NONE);
        // "c" is not a direct member of outer; it is found by looking inside the unnamed union
        // member.
        assertEquals(FloatingType.FLOAT, outer.findMember("c").orElseThrow().type());
        assertTrue(outer.findMember("d").isEmpty());
        // An unnamed bit-field is not an anonymous member, so it is not searched for names.
        assertFalse(unnamedBits.isAnonymous());
        assertEquals("struct outer", outer.toString());

        // enum e : long; is complete without enumerators
        Span fixedAt = new Span(0, 5, 20);
        TagDeclaration fixed = new TagDeclaration(2, TagDeclaration.Kind.ENUM, "e", Span.NONE);
        // Fixing the underlying type completes the enum and records the given span as its
        // definition, even though no enumerators exist yet.
        fixed.fixUnderlyingType(IntegerType.LONG, fixedAt);
        assertTrue(fixed.isComplete() && fixed.hasFixedUnderlyingType());
        assertFalse(fixed.hasEnumerators());
        assertEquals(fixedAt, fixed.definitionSpan().orElseThrow());
        // Completing later with the same type adds the enumerator list; hasEnumerators turns true
        // even for an empty list.
        fixed.completeEnum(List.of(), IntegerType.LONG, Span.NONE);
        assertTrue(fixed.hasEnumerators());
        assertEquals(IntegerType.LONG, fixed.underlyingType());
    }
}
