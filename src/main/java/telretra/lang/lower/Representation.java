package telretra.lang.lower;

import telretra.lang.ir.IrMemoryType;
import telretra.lang.ir.IrType;
import telretra.lang.types.ArrayType;
import telretra.lang.types.BitIntType;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.EnumType;
import telretra.lang.types.FloatingType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerType;
import telretra.lang.types.NullptrType;
import telretra.lang.types.PointerType;
import telretra.lang.types.StructType;
import telretra.lang.types.UnionType;
import telretra.lang.types.VoidType;

/**
 * How C types map to the IR on the LP64 target: integers up to 32 bits, {@code bool} and enums
 * of such types live in {@code I32} registers, wider integers, pointers and the addresses of
 * arrays, records and functions in {@code I64}, {@code float} in {@code F32}, {@code double}
 * and {@code long double} in {@code F64} ({@code long double} is a 16-byte object holding a
 * {@code double}).
 */
final class Representation {

    /**
     * The value range of an integer type within its register.
     *
     * @param signed       whether the value is signed
     * @param bits         the value's width; below {@code registerBits} the register holds the
     *                     value sign- or zero-extended from it
     * @param registerBits 32 or 64
     */
    record IntegerShape(boolean signed, int bits, int registerBits) {}

    private final DataLayout layout;

    Representation(DataLayout layout) {
        this.layout = layout;
    }

    DataLayout layout() {
        return layout;
    }

    long sizeOf(CType type) {
        return layout.sizeOf(type.unqualified());
    }

    int alignmentOf(CType type) {
        return layout.alignmentOf(type.unqualified());
    }

    /** The type of the register that holds a value (or, for an aggregate, the address) of {@code type}. */
    IrType registerType(CType type) {
        return switch (type.unqualified()) {
            // Integer kinds of up to 32 bits share I32; for example `long` (64 bits) takes I64.
            case IntegerType integer -> integer.kind().bits() <= 32 ? IrType.I32 : IrType.I64;
            case BitIntType bitInt -> bitInt.width() <= 32 ? IrType.I32 : IrType.I64;
            // An enum is held exactly as its underlying integer type is.
            case EnumType enumType -> registerType(enumType.declaration().underlyingType());
            case FloatingType floating -> floating.kind() == FloatingType.FloatingKind.FLOAT ? IrType.F32 : IrType.F64;
            case PointerType ignored -> IrType.I64;
            case NullptrType ignored -> IrType.I64;
            // Arrays, functions, structs and unions are held by their address, so they always take
            // a 64-bit register.
            case ArrayType ignored -> IrType.I64;
            case FunctionType ignored -> IrType.I64;
            case StructType ignored -> IrType.I64;
            case UnionType ignored -> IrType.I64;
            // Callers must not ask for a register for `void`.
            case VoidType ignored -> throw new IllegalArgumentException("void has no register");
        };
    }

    /** The access that loads or stores a scalar of {@code type}. */
    IrMemoryType memoryType(CType type) {
        CType unqualified = type.unqualified();
        // Floating types are checked first because their access follows the kind, not the size: a
        // 16-byte `long double` is still accessed as F64.
        if (unqualified instanceof FloatingType floating) {
            return floating.kind() == FloatingType.FloatingKind.FLOAT ? IrMemoryType.F32 : IrMemoryType.F64;
        }
        if (!unqualified.isScalar()) {
            throw new IllegalArgumentException("Not a scalar: " + type);
        }
        // Scalar sizes are 1, 2, 4 or 8; for example a pointer (8 bytes) takes an I64 access. Any
        // other size throws.
        return switch ((int) sizeOf(unqualified)) {
            case 1 -> IrMemoryType.I8;
            case 2 -> IrMemoryType.I16;
            case 4 -> IrMemoryType.I32;
            case 8 -> IrMemoryType.I64;
            default -> throw new IllegalArgumentException("No access of " + type);
        };
    }

    /** Whether a narrow load of {@code type} sign-extends. */
    boolean loadsSigned(CType type) {
        CType unqualified = type.unqualified();
        // Only integers sign-extend, so a pointer is always loaded zero-extended.
        return unqualified.isInteger() && layout.isSigned(unqualified);
    }

    /** The shape of an integer type; pointers and {@code nullptr_t} are unsigned 64-bit. */
    IntegerShape shape(CType type) {
        CType unqualified = type.unqualified();
        // Pointers and `nullptr_t` are unsigned, so conversions from them never sign-extend.
        if (unqualified.isPointer() || unqualified instanceof NullptrType) {
            return new IntegerShape(false, 64, 64);
        }
        // For example, `unsigned short` gives bits 16 in a 32-bit register, held zero-extended
        // from bit 16.
        int registerBits = registerType(unqualified) == IrType.I32 ? 32 : 64;
        // A bool holds 0 or 1 whatever its storage size.
        int bits = unqualified instanceof IntegerType integer && integer.isBool() ? 1 : layout.bitsOf(unqualified);
        return new IntegerShape(layout.isSigned(unqualified), bits, registerBits);
    }
}
