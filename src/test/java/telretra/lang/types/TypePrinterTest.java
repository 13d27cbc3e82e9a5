/*
 * Checks how types are spelled in C declarator syntax, both with no name through spelling and with
 * a name through spellDeclaration. The cases cover the parentheses needed where a pointer binds to
 * an array or a function, and where qualifiers, tags and special types are placed.
 */
package telretra.lang.types;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import telretra.lang.source.Span;

class TypePrinterTest {

    @Test
    void derivedTypesAreSpelledInDeclaratorOrder() {
        ArrayType threeInts = ArrayType.of(IntegerType.INT, 3);
        // [] binds tighter than *, so a pointer to an array needs parentheses around the star.
        assertEquals("int (*)[3]", PointerType.to(threeInts).spelling());
        // An array of pointers needs none.
        assertEquals("int *p[3]", TypePrinter.spellDeclaration(ArrayType.of(PointerType.to(IntegerType.INT), 3), "p"));
        assertEquals("int (*p)[3]", TypePrinter.spellDeclaration(PointerType.to(threeInts), "p"));

        // A qualifier on the pointer itself is printed after the star, as in char *const.
        CType constCharPointer = new PointerType(IntegerType.CHAR, Qualifiers.CONST);
        FunctionType variadic = new FunctionType(constCharPointer,
                List.of(new FunctionType.Parameter(FloatingType.DOUBLE, "x")), true);
        // A variadic list ends with ", ...", and an empty list is printed as (void).
        assertEquals("char *const (*)(double, ...)", PointerType.to(variadic).spelling());
        assertEquals("int (*f)(void)",
                TypePrinter.spellDeclaration(PointerType.to(new FunctionType(IntegerType.INT, List.of(), false)), "f"));
        // a function returning a pointer to an array
        assertEquals("int (*(void))[3]",
                new FunctionType(PointerType.to(threeInts), List.of(), false).spelling());
        // The outer array has unknown size, printed [] before the inner [2]; a variable-length
        // array prints [*].
        assertEquals("int [][2]", ArrayType.incomplete(ArrayType.of(IntegerType.INT, 2)).spelling());
        assertEquals("double [*]", ArrayType.variableLength(FloatingType.DOUBLE).spelling());
    }

    @Test
    void basesCarryTheirQualifiersAndTags() {
        // The second qualifier flag is volatile; it is printed after const.
        CType cv = IntegerType.INT.qualified(Qualifiers.CONST)
                .qualified(new Qualifiers(false, true, false, false));
        assertEquals("const volatile int", cv.spelling());
        // The third flag is restrict, which goes after the star, while the pointee's const stays
        // in front.
        assertEquals("const int *restrict",
                new PointerType(IntegerType.INT.qualified(Qualifiers.CONST),
                        new Qualifiers(false, false, true, false)).spelling());
        assertEquals("unsigned _BitInt(7)", new BitIntType(7, false, Qualifiers.NONE).spelling());
        // The fourth flag prints as _Atomic; toString gives the same text as spelling.
        assertEquals("_Atomic long double",
                FloatingType.LONG_DOUBLE.qualified(new Qualifiers(false, false, false, true)).toString());
        TagDeclaration point = new TagDeclaration(0, TagDeclaration.Kind.STRUCT, "point", Span.NONE);
        TagDeclaration anonymous = new TagDeclaration(1, TagDeclaration.Kind.UNION, null, Span.NONE);
        assertEquals("struct point *", PointerType.to(StructType.of(point)).spelling());
        // A tag with no name prints as <anonymous>.
        assertEquals("union <anonymous>", UnionType.of(anonymous).spelling());
        assertEquals("nullptr_t", NullptrType.NULLPTR.spelling());
    }
}
