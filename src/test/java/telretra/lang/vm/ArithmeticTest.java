/*
 * Checks the VM's arithmetic on 64-bit register values: 32-bit results stay sign-extended,
 * unsigned opcodes read the same bits as unsigned, and floats move as raw bit patterns. Signed
 * overflow and division by zero raise VmFault with their codes.
 */
package telretra.lang.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static telretra.lang.bytecode.Opcode.*;

import org.junit.jupiter.api.Test;

class ArithmeticTest {

    @Test
    void narrowResultsStaySignExtendedAndUnsignedFormsReadTheBitsUnsigned() {
        // -1 read as unsigned 32-bit is 0xFFFFFFFF; shifted right by 28 it gives 15.
        assertEquals(15, Arithmetic.binary(SHR_U_I32, -1, 28));
        assertEquals(-1L >>> 33, Arithmetic.binary(DIV_U_I32, -1, 2));
        // 0x7FFFFFFF shifted left by 1 is 0xFFFFFFFE, which sign-extends to -2 without a fault.
        assertEquals(-2, Arithmetic.binary(SHL_I32, 0x7FFF_FFFF, 1));
        assertEquals(0, Arithmetic.binary(LT_U_I64, -1, 0));
        // 0xFFFFFFFF read as signed 32-bit is -1, which is below 0.
        assertEquals(1, Arithmetic.binary(LT_S_I32, 0xFFFF_FFFFL, 0));
        assertEquals(1, Arithmetic.binary(REM_U_I64, -1, 2));
        // The same product that faults as signed in the loop below wraps silently as unsigned,
        // into the sign bit.
        assertEquals(Long.MIN_VALUE, Arithmetic.binary(MUL_U64, 1L << 32, 1L << 31));
        assertEquals(-1, Arithmetic.binary(MUL_I64, -1, 1));
        // Signed division and remainder truncate toward zero: -7 / 2 is -3 and -7 % 2 is -1.
        assertEquals(-3, Arithmetic.binary(DIV_S_I32, -7, 2));
        assertEquals(-1, Arithmetic.binary(REM_S_I32, -7, 2));
        assertEquals(0xFFFF_FFFFL, Arithmetic.unary(ZEXT_I32, -1));
        assertEquals(0x1p64, Double.longBitsToDouble(Arithmetic.unary(U64_TO_F64, -1)));
        // 2^64 - 4096 converts to 0xFFFFFFFFFFFFF000, which reads as -4096 in a long.
        assertEquals(-4096, Arithmetic.unary(F64_TO_U64, Double.doubleToRawLongBits(0x1p64 - 4096)));
        assertEquals(1, Arithmetic.binary(LT_F32, Float.floatToRawIntBits(-1f), Float.floatToRawIntBits(0.5f)));
        assertEquals(0, Arithmetic.binary(EQ_F64, Double.doubleToRawLongBits(Double.NaN),
                Double.doubleToRawLongBits(Double.NaN)));

        // Every case here is signed overflow, including MIN_VALUE % -1 and negating MIN_VALUE, and
        // each reports E4102.
        for (Runnable overflow : new Runnable[] {
                () -> Arithmetic.binary(MUL_I64, 1L << 32, 1L << 31),
                () -> Arithmetic.binary(SUB_I64, Long.MIN_VALUE, 1),
                () -> Arithmetic.binary(MUL_I32, 1 << 16, 1 << 15),
                () -> Arithmetic.binary(REM_S_I32, Integer.MIN_VALUE, -1),
                () -> Arithmetic.unary(NEG_I32, Integer.MIN_VALUE)}) {
            assertEquals("E4102", assertThrows(VmFault.class, overflow::run).code().id());
        }
        // A zero divisor reports E4101 even for the unsigned forms.
        assertEquals("E4101", assertThrows(VmFault.class, () -> Arithmetic.binary(REM_U_I32, 1, 0)).code().id());
    }
}
