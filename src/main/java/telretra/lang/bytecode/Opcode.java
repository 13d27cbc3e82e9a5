package telretra.lang.bytecode;

import static telretra.lang.bytecode.Opcode.Operand.CONSTANT;
import static telretra.lang.bytecode.Opcode.Operand.COUNT;
import static telretra.lang.bytecode.Opcode.Operand.FRAME_OFFSET;
import static telretra.lang.bytecode.Opcode.Operand.FUNCTION;
import static telretra.lang.bytecode.Opcode.Operand.GLOBAL;
import static telretra.lang.bytecode.Opcode.Operand.IMMEDIATE;
import static telretra.lang.bytecode.Opcode.Operand.REGISTER;
import static telretra.lang.bytecode.Opcode.Operand.SIZE;
import static telretra.lang.bytecode.Opcode.Operand.TARGET;
import static telretra.lang.bytecode.Opcode.Operand.WINDOW;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A machine instruction: its opcode word (the constant's ordinal), then its operand words as
 * {@link #operands()} lays them out; {@link #SWITCH_I32} alone has more words after those.
 *
 * <p>Registers are 64-bit slots of the current frame: an {@code I32} value is kept
 * sign-extended and floats as their raw bits. Instructions behave as the IR operators of the
 * same name ({@code telretra.lang.ir.IrBinaryOp}, {@code IrConversion}): signed integer
 * {@code ADD}, {@code SUB}, {@code MUL} and {@code NEG} fault on overflow while the
 * {@code *_U64} forms wrap; comparisons write 0 or 1; division and remainder fault on a zero
 * divisor. Jump targets are absolute pcs.
 */
public enum Opcode {
    /** {@code d, value}. */
    CONST_I32(REGISTER, IMMEDIATE),
    /** {@code d, low, high}. */
    CONST_I64(REGISTER, IMMEDIATE, IMMEDIATE),
    /** {@code d, bits}. */
    CONST_F32(REGISTER, IMMEDIATE),
    /** {@code d, low bits, high bits}. */
    CONST_F64(REGISTER, IMMEDIATE, IMMEDIATE),
    /** {@code d, s}. */
    MOVE(REGISTER, REGISTER),
    // Binary operators: d, a, b.
    ADD_I32(Layout.BINARY), ADD_I64(Layout.BINARY), ADD_F32(Layout.BINARY), ADD_F64(Layout.BINARY),
    /**
     * Every binary form has the same three-register layout; the verifier checks each operand
     * against the frame's registerCount.
     */
    SUB_I32(Layout.BINARY), SUB_I64(Layout.BINARY), SUB_F32(Layout.BINARY), SUB_F64(Layout.BINARY),
    MUL_I32(Layout.BINARY), MUL_I64(Layout.BINARY), MUL_F32(Layout.BINARY), MUL_F64(Layout.BINARY),
    EQ_I32(Layout.BINARY), EQ_I64(Layout.BINARY), EQ_F32(Layout.BINARY), EQ_F64(Layout.BINARY),
    NE_I32(Layout.BINARY), NE_I64(Layout.BINARY), NE_F32(Layout.BINARY), NE_F64(Layout.BINARY),
    DIV_F32(Layout.BINARY), DIV_F64(Layout.BINARY), LT_F32(Layout.BINARY), LT_F64(Layout.BINARY),
    /**
     * The _S and _U forms read their operands as signed or unsigned; the integer divisions and
     * remainders here fault on a zero divisor.
     */
    LE_F32(Layout.BINARY), LE_F64(Layout.BINARY), DIV_S_I32(Layout.BINARY), DIV_S_I64(Layout.BINARY),
    DIV_U_I32(Layout.BINARY), DIV_U_I64(Layout.BINARY), REM_S_I32(Layout.BINARY), REM_S_I64(Layout.BINARY),
    REM_U_I32(Layout.BINARY), REM_U_I64(Layout.BINARY), AND_I32(Layout.BINARY), AND_I64(Layout.BINARY),
    OR_I32(Layout.BINARY), OR_I64(Layout.BINARY), XOR_I32(Layout.BINARY), XOR_I64(Layout.BINARY),
    SHL_I32(Layout.BINARY), SHL_I64(Layout.BINARY), SHR_S_I32(Layout.BINARY), SHR_S_I64(Layout.BINARY),
    SHR_U_I32(Layout.BINARY), SHR_U_I64(Layout.BINARY), LT_S_I32(Layout.BINARY), LT_S_I64(Layout.BINARY),
    LT_U_I32(Layout.BINARY), LT_U_I64(Layout.BINARY), LE_S_I32(Layout.BINARY), LE_S_I64(Layout.BINARY),
    /**
     * Only 64-bit wrapping forms exist; the signed forms above fault on overflow.
     */
    LE_U_I32(Layout.BINARY), LE_U_I64(Layout.BINARY), ADD_U64(Layout.BINARY), SUB_U64(Layout.BINARY),
    MUL_U64(Layout.BINARY),
    // Unary operators and conversions: d, a.
    NEG_I32(Layout.UNARY), NEG_I64(Layout.UNARY), NEG_F32(Layout.UNARY), NEG_F64(Layout.UNARY),
    NOT_I32(Layout.UNARY), NOT_I64(Layout.UNARY), SEXT_I32(Layout.UNARY), ZEXT_I32(Layout.UNARY),
    TRUNC_I32(Layout.UNARY), S32_TO_F32(Layout.UNARY), U32_TO_F32(Layout.UNARY), S64_TO_F32(Layout.UNARY),
    U64_TO_F32(Layout.UNARY), S32_TO_F64(Layout.UNARY), U32_TO_F64(Layout.UNARY), S64_TO_F64(Layout.UNARY),
    U64_TO_F64(Layout.UNARY), F32_TO_S32(Layout.UNARY), F32_TO_U32(Layout.UNARY), F32_TO_S64(Layout.UNARY),
    F32_TO_U64(Layout.UNARY), F64_TO_S32(Layout.UNARY), F64_TO_U32(Layout.UNARY), F64_TO_S64(Layout.UNARY),
    F64_TO_U64(Layout.UNARY), F32_TO_F64(Layout.UNARY), F64_TO_F32(Layout.UNARY),
    // Loads: d, address, byte offset; narrow loads extend as their suffix says. Stores: address,
    // value, byte offset.
    LOAD_I8_S(Layout.MEMORY), LOAD_I8_U(Layout.MEMORY), LOAD_I16_S(Layout.MEMORY), LOAD_I16_U(Layout.MEMORY),
    /**
     * The byte offset is an immediate added to the address register, so a field access needs no
     * separate add.
     */
    LOAD_I32(Layout.MEMORY), LOAD_I64(Layout.MEMORY), LOAD_F32(Layout.MEMORY), LOAD_F64(Layout.MEMORY),
    STORE_I8(Layout.MEMORY), STORE_I16(Layout.MEMORY), STORE_I32(Layout.MEMORY), STORE_I64(Layout.MEMORY),
    STORE_F32(Layout.MEMORY), STORE_F64(Layout.MEMORY),
    /** {@code d, offset}: the address of a byte of the current frame. */
    ADDR_LOCAL(REGISTER, FRAME_OFFSET),
    /** {@code d, global}. */
    ADDR_GLOBAL(REGISTER, GLOBAL),
    /** {@code d, constant}. */
    ADDR_CONST(REGISTER, CONSTANT),
    /** {@code d, function}: a {@link FunctionAddress}. */
    ADDR_FUNCTION(REGISTER, FUNCTION),
    /** {@code target, source, bytes}. */
    MEMCPY(REGISTER, REGISTER, SIZE),
    /** {@code target, value, bytes}: fills with the value's low byte. */
    MEMSET(REGISTER, REGISTER, SIZE),
    /**
     * {@code function, window, d}: the arguments sit in registers {@code window...}, which
     * become the callee's parameter registers; the result goes to {@code d}.
     */
    CALL(FUNCTION, WINDOW, REGISTER),
    /** {@code callee, window, d}: calls the {@link FunctionAddress} held in {@code callee}. */
    CALL_INDIRECT(REGISTER, WINDOW, REGISTER),
    /**
     * {@code syscall, window, d}: calls a host function. While the host blocks, the machine
     * stays suspended with its pc on this instruction.
     */
    SYSCALL(Operand.SYSCALL, WINDOW, REGISTER),
    /** {@code target}. */
    JUMP(TARGET),
    /** {@code condition, target}: jumps when the condition is non-zero. */
    JUMP_IF(REGISTER, TARGET),
    /** {@code condition, target}: jumps when the condition is zero. */
    JUMP_IFNOT(REGISTER, TARGET),
    /** {@code value, count, default target}, then {@code count} (case value, target) pairs. */
    SWITCH_I32(REGISTER, COUNT, TARGET),
    /** {@code value}. */
    RET(REGISTER),
    /**
     * A function must end with one of the opcodes in the verifier's ENDS_FLOW set, or it is
     * reported as falling off its end.
     */
    RET_VOID(),
    /** {@code reason}: faults. */
    TRAP(IMMEDIATE),
    /** Faults: control reached code the compiler proved unreachable. */
    UNREACHABLE();

    /**
     * Indexed by ordinal, the inverse of the ordinal() the assembler writes as the opcode word;
     * reordering or inserting a constant changes every later opcode's encoding.
     */
    private static final Opcode[] VALUES = values();

    private final List<Operand> operands;

    Opcode(Operand... operands) {
        // List.of copies the array, so the Layout arrays shared by many constants are not aliased
        // by their operand lists.
        this.operands = List.of(operands);
    }

    /**
     * Returns the opcode a code word encodes.
     *
     * @param word the code word
     * @return the opcode, or null when the word encodes none
     */
    public static @Nullable Opcode decode(int word) {
        // Negative words and words past the last constant give null, which the verifier reports as
        // UNKNOWN_OPCODE.
        return word >= 0 && word < VALUES.length ? VALUES[word] : null;
    }

    /**
     * Returns the kinds of the fixed operands after the opcode word.
     *
     * @return the fixed operands
     */
    public List<Operand> operands() {
        return operands;
    }

    /**
     * Returns the words of the opcode and its fixed operands.
     *
     * @return {@code 1 + operands().size()}
     */
    public int fixedLength() {
        return 1 + operands.size();
    }

    /**
     * Returns the length of the instruction at {@code at}, whose opcode this is.
     *
     * @param code the code words, holding at least the fixed operands
     * @param at   the pc of the opcode word
     * @return the instruction's word count
     */
    public int length(int[] code, int at) {
        // The count is the word after the value, at at + 2; e.g. count 3 gives 4 + 2 * 3 = 10
        // words. A negative count gives less than fixedLength, which Verifier.decode treats as a
        // bad instruction. The caller must make sure at + 2 lies inside code.
        return this == SWITCH_I32 ? fixedLength() + 2 * code[at + 2] : fixedLength();
    }

    /** The operand layouts shared by many opcodes. */
    private static final class Layout {
        /**
         * MEMORY's last operand is an immediate offset, not a register, so the verifier checks
         * only the first two.
         */
        static final Operand[] BINARY = {REGISTER, REGISTER, REGISTER};
        static final Operand[] UNARY = {REGISTER, REGISTER};
        static final Operand[] MEMORY = {REGISTER, REGISTER, IMMEDIATE};
    }

    /** What an operand word means. */
    public enum Operand {
        /** A register of the current frame. */
        REGISTER,
        /** A plain value. */
        IMMEDIATE,
        /** A byte count, not negative. */
        SIZE,
        /** A byte offset inside the current function's frame. */
        FRAME_OFFSET,
        /** An index into the program's globals. */
        GLOBAL,
        /** An index into the program's constants. */
        CONSTANT,
        /** An index into the program's functions. */
        FUNCTION,
        /** An index into the program's syscall imports. */
        SYSCALL,
        /** The first register of a call's arguments. */
        WINDOW,
        /** The absolute pc of an instruction of the same function. */
        TARGET,
        /** The number of (value, target) pairs after the fixed operands, not negative. */
        COUNT
    }
}
