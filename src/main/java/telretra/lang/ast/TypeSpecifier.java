package telretra.lang.ast;

/** A type specifier. */
public sealed interface TypeSpecifier extends DeclarationSpecifier
        permits PrimitiveTypeSpecifier, StructOrUnionSpecifier, EnumSpecifier, TypedefName, TypeofSpecifier,
        AtomicTypeSpecifier, BitIntTypeSpecifier {
}
