/*
 * Converts a scalar value held in an IR register from one C type to another by emitting
 * instructions through the shared function builder. Representation decides each type's register
 * type and integer shape. The public convert picks one of four paths: comparing with zero for a
 * bool target, changing precision or converting from an integer for a floating target, converting
 * from a float and then wrapping, or widening or truncating between integers. Each emitted
 * instruction writes a fresh temporary taken from the owning FunctionLowering, and the result
 * register is returned to the caller.
 */
package telretra.lang.lower;

import telretra.lang.ir.IrBinaryOp;
import telretra.lang.ir.IrConversion;
import telretra.lang.ir.IrFunctionBuilder;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrType;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.FloatingType;
import telretra.lang.types.IntegerType;

/**
 * Conversions between scalar values in registers. An integer register holds its value extended
 * from its shape's width, as {@link Representation.IntegerShape} says; every conversion keeps
 * that so.
 */
final class ScalarConversions {

    /**
     * Supplies the fresh temporaries; fn and representation are the builder and type mapping it
     * shares with the rest of the function's lowering.
     */
    private final FunctionLowering function;
    private final IrFunctionBuilder fn;
    private final Representation representation;

    ScalarConversions(FunctionLowering function) {
        this.function = function;
        this.fn = function.fn;
        this.representation = function.representation;
    }

    /** Whether a floating type lives in an {@code F32} register. */
    static boolean isSingle(CType type) {
        return type.unqualified() instanceof FloatingType floating
                && floating.kind() == FloatingType.FloatingKind.FLOAT;
    }

    /** Converts the value of {@code register} from {@code from} to {@code to}, as C converts it. */
    int convert(int register, CType from, CType to, Span span) {
        CType source = from.unqualified();
        CType target = to.unqualified();
        // A negative register, an identical unqualified type or any non-scalar side passes the
        // register through unchanged, with no instruction emitted.
        if (register < 0 || source.equals(target) || !target.isScalar() || !source.isScalar()) {
            return register;
        }
        // Any scalar becomes bool by a not-equal test against zero of the source's register type,
        // so int 5 gives NE(5, 0) = 1; a bool source already holds 0 or 1.
        if (target instanceof IntegerType integer && integer.isBool()) {
            if (source instanceof IntegerType bool && bool.isBool()) {
                return register;
            }
            IrType type = representation.registerType(source);
            int zero = function.temporary();
            fn.emit(new IrInstruction.Const(zero, type, 0, span));
            int result = function.temporary();
            fn.emit(new IrInstruction.Binary(result, IrBinaryOp.NE, type, register, zero, span));
            return result;
        }
        if (target.isFloating()) {
            if (source.isFloating()) {
                boolean single = isSingle(source);
                // Only a float-to-double or double-to-float change needs an instruction, since
                // double and long double share F64.
                if (single == isSingle(target)) {
                    return register;
                }
                return convert(register, single ? IrConversion.F32_TO_F64 : IrConversion.F64_TO_F32, span);
            }
            // The integer conversion is chosen by the source's signedness and register width;
            // pointers take the unsigned 64-bit one.
            Representation.IntegerShape shape = representation.shape(source);
            boolean wide = shape.registerBits() == 64;
            IrConversion conversion = isSingle(target)
                    ? (wide ? (shape.signed() ? IrConversion.S64_TO_F32 : IrConversion.U64_TO_F32)
                            : (shape.signed() ? IrConversion.S32_TO_F32 : IrConversion.U32_TO_F32))
                    : (wide ? (shape.signed() ? IrConversion.S64_TO_F64 : IrConversion.U64_TO_F64)
                            : (shape.signed() ? IrConversion.S32_TO_F64 : IrConversion.U32_TO_F64));
            return convert(register, conversion, span);
        }
        Representation.IntegerShape shape = representation.shape(target);
        if (source.isFloating()) {
            boolean single = isSingle(source);
            // Narrow targets convert through a signed 32-bit value and are then wrapped.
            boolean unsigned = !shape.signed() && shape.bits() == shape.registerBits();
            IrConversion conversion = shape.registerBits() == 64
                    ? (single ? (unsigned ? IrConversion.F32_TO_U64 : IrConversion.F32_TO_S64)
                            : (unsigned ? IrConversion.F64_TO_U64 : IrConversion.F64_TO_S64))
                    : (single ? (unsigned ? IrConversion.F32_TO_U32 : IrConversion.F32_TO_S32)
                            : (unsigned ? IrConversion.F64_TO_U32 : IrConversion.F64_TO_S32));
            return wrap(convert(register, conversion, span), shape, span);
        }
        Representation.IntegerShape sourceShape = representation.shape(source);
        int value = register;
        // A 64-bit target widens a 32-bit source by the source's signedness; a 64-bit source into
        // a 32-bit target is truncated first.
        if (shape.registerBits() == 64) {
            value = widenToI64(register, sourceShape, span);
        } else if (sourceShape.registerBits() == 64) {
            value = convert(register, IrConversion.TRUNC_I32, span);
        }
        // Only a value that may not fit the target's width needs wrapping.
        boolean fits = sourceShape.registerBits() <= shape.registerBits()
                && (sourceShape.signed() == shape.signed() ? sourceShape.bits() <= shape.bits()
                        : !sourceShape.signed() && sourceShape.bits() < shape.bits());
        return fits ? value : wrap(value, shape, span);
    }

    /** Brings a register's value into its shape: sign-extends or masks it from the shape's width. */
    int wrap(int register, Representation.IntegerShape shape, Span span) {
        // A shape as wide as its register needs no extension.
        if (shape.bits() >= shape.registerBits()) {
            return register;
        }
        IrType type = shape.registerBits() == 64 ? IrType.I64 : IrType.I32;
        // Sign-extends by shifting left, then arithmetically right, by the unused bits: for signed
        // char in I32 the count is 24, so 0xFF becomes -1.
        if (shape.signed()) {
            int count = function.temporary();
            fn.emit(new IrInstruction.Const(count, type, shape.registerBits() - shape.bits(), span));
            int shifted = function.temporary();
            fn.emit(new IrInstruction.Binary(shifted, IrBinaryOp.SHL, type, register, count, span));
            int result = function.temporary();
            fn.emit(new IrInstruction.Binary(result, IrBinaryOp.SHR_S, type, shifted, count, span));
            return result;
        }
        // Zero-extends with a mask of the low bits, such as 255 for 8 bits or 1 for bool; bits is
        // below registerBits here, so the shift stays under 64.
        int mask = function.temporary();
        fn.emit(new IrInstruction.Const(mask, type, (1L << shape.bits()) - 1, span));
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(result, IrBinaryOp.AND, type, register, mask, span));
        return result;
    }

    /** The value as an {@code I64}: sign- or zero-extended from a 32-bit register. */
    int widenToI64(int register, Representation.IntegerShape shape, Span span) {
        if (shape.registerBits() == 64) {
            return register;
        }
        return convert(register, shape.signed() ? IrConversion.SEXT_I32 : IrConversion.ZEXT_I32, span);
    }

    /**
     * Emits one Convert into a fresh temporary and returns that temporary.
     */
    private int convert(int register, IrConversion conversion, Span span) {
        int result = function.temporary();
        fn.emit(new IrInstruction.Convert(result, conversion, register, span));
        return result;
    }
}
