package telretra.lang.ir;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * A non-terminating instruction. A destination of -1 means the instruction writes no register.
 */
public sealed interface IrInstruction {
    /**
     * Returns the source span the instruction was lowered from.
     *
     * @return the span, or {@link Span#NONE}
     */
    Span span();

    /**
     * Returns the register written.
     *
     * @return the destination, or -1 for none
     */
    default int destination() {
        // Instructions that write a register override this default.
        return -1;
    }

    /**
     * Returns the type of the value written to the destination.
     *
     * @return the type, or null when nothing (or an untyped call result) is written
     */
    default @Nullable IrType destinationType() {
        return null;
    }

    /**
     * Returns the registers read, in operand order.
     *
     * @return the used registers
     */
    default List<Integer> uses() {
        return List.of();
    }

    /**
     * Loads a constant held as raw bits: sign-extended 32-bit patterns for {@code I32} and
     * {@code F32}, raw IEEE bits for floats.
     */
    record Const(int destination, IrType type, long bits, Span span) implements IrInstruction {
        public static Const i32(int destination, int value, Span span) {
            // Widening int to long sign-extends, which gives the pattern the record requires. For
            // example, -1 becomes all ones.
            return new Const(destination, IrType.I32, value, span);
        }

        public static Const i64(int destination, long value, Span span) {
            return new Const(destination, IrType.I64, value, span);
        }

        public static Const f32(int destination, float value, Span span) {
            // The int from floatToRawIntBits sign-extends into bits, so -0.0f is
            // 0xFFFFFFFF80000000. Raw bits keep NaN payloads.
            return new Const(destination, IrType.F32, Float.floatToRawIntBits(value), span);
        }

        public static Const f64(int destination, double value, Span span) {
            // Raw bits keep NaN payloads and the sign of zero.
            return new Const(destination, IrType.F64, Double.doubleToRawLongBits(value), span);
        }

        @Override
        public IrType destinationType() {
            return type;
        }
    }

    /** Copies a register. */
    record Move(int destination, IrType type, int source, Span span) implements IrInstruction {
        @Override
        public IrType destinationType() {
            return type;
        }

        @Override
        public List<Integer> uses() {
            return List.of(source);
        }
    }

    /** Applies a binary operator to two operands of {@code type}. */
    record Binary(int destination, IrBinaryOp op, IrType type, int left, int right, Span span)
            implements IrInstruction {
        @Override
        public IrType destinationType() {
            // A comparison writes an I32 whatever its operand type.
            return op.isComparison() ? IrType.I32 : type;
        }

        @Override
        public List<Integer> uses() {
            return List.of(left, right);
        }
    }

    /** Applies a unary operator. */
    record Unary(int destination, IrUnaryOp op, IrType type, int operand, Span span) implements IrInstruction {
        @Override
        public IrType destinationType() {
            return type;
        }

        @Override
        public List<Integer> uses() {
            return List.of(operand);
        }
    }

    /** Converts a scalar between register types. */
    record Convert(int destination, IrConversion conversion, int operand, Span span) implements IrInstruction {
        @Override
        public IrType destinationType() {
            return conversion.resultType();
        }

        @Override
        public List<Integer> uses() {
            return List.of(operand);
        }
    }

    /** Loads from {@code address + offset}; narrow integers widen as {@code signExtend} says. */
    record Load(int destination, IrMemoryType type, boolean signExtend, int address, int offset, Span span)
            implements IrInstruction {
        @Override
        public IrType destinationType() {
            // The register type is what is written, not the memory type.
            return type.registerType();
        }

        @Override
        public List<Integer> uses() {
            return List.of(address);
        }
    }

    /** Stores {@code value} at {@code address + offset}. */
    record Store(IrMemoryType type, int address, int value, int offset, Span span) implements IrInstruction {
        @Override
        public List<Integer> uses() {
            // Uses are listed in field order, address then value.
            return List.of(address, value);
        }
    }

    /** The address of a frame local. */
    record LocalAddress(int destination, int local, Span span) implements IrInstruction {
        @Override
        public IrType destinationType() {
            // Every address is an I64.
            return IrType.I64;
        }
    }

    /** The address of a global. */
    record GlobalAddress(int destination, int global, Span span) implements IrInstruction {
        @Override
        public IrType destinationType() {
            return IrType.I64;
        }
    }

    /** The address of a string constant. */
    record StringAddress(int destination, int string, Span span) implements IrInstruction {
        @Override
        public IrType destinationType() {
            return IrType.I64;
        }
    }

    /** The address of a function, for indirect calls. */
    record FunctionAddress(int destination, int function, Span span) implements IrInstruction {
        @Override
        public IrType destinationType() {
            return IrType.I64;
        }
    }

    /** Copies {@code bytes} bytes from {@code source} to {@code target}. */
    record MemoryCopy(int target, int source, int bytes, Span span) implements IrInstruction {
        @Override
        public List<Integer> uses() {
            // bytes is a count, not a register, so it is not a use.
            return List.of(target, source);
        }
    }

    /** Fills {@code bytes} bytes at {@code target} with the low byte of {@code value}. */
    record MemoryFill(int target, int value, int bytes, Span span) implements IrInstruction {
        @Override
        public List<Integer> uses() {
            // bytes is a count, not a register, so only target and value are uses.
            return List.of(target, value);
        }
    }

    /** A call of any kind: the arguments go to the callee's parameter registers. */
    sealed interface CallSite extends IrInstruction {
        /**
         * Returns the type of the result, or null for a call whose result is not kept.
         *
         * @return the result type
         */
        @Nullable IrType resultType();

        /**
         * Returns the argument registers, in parameter order.
         *
         * @return the arguments
         */
        List<Integer> arguments();

        @Override
        default @Nullable IrType destinationType() {
            // A call whose result is not kept has a null destination type.
            return resultType();
        }

        @Override
        default List<Integer> uses() {
            // For a direct call or syscall, only the arguments are registers. The function and
            // syscall numbers are indices, not uses.
            return arguments();
        }
    }

    /** Calls a function of the module directly. */
    record Call(int destination, @Nullable IrType resultType, int function, List<Integer> arguments, Span span)
            implements CallSite {
        public Call {
            // The arguments are copied so that the caller's list cannot change the call.
            arguments = List.copyOf(arguments);
        }
    }

    /** Calls the function whose address {@code callee} holds. */
    record IndirectCall(int destination, @Nullable IrType resultType, int callee, List<Integer> arguments,
            Span span) implements CallSite {
        public IndirectCall {
            arguments = List.copyOf(arguments);
        }

        @Override
        public List<Integer> uses() {
            List<Integer> uses = new ArrayList<>(arguments.size() + 1);
            // The callee register is read first, ahead of the arguments.
            uses.add(callee);
            uses.addAll(arguments);
            return uses;
        }
    }

    /** Calls a host function. */
    record Syscall(int destination, @Nullable IrType resultType, int syscall, List<Integer> arguments, Span span)
            implements CallSite {
        public Syscall {
            // The arguments are copied so that the caller's list cannot change the call.
            arguments = List.copyOf(arguments);
        }
    }
}
