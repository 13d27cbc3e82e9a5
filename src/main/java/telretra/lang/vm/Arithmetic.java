/*
 * Evaluates the machine's arithmetic, bitwise, comparison and conversion opcodes on 64-bit
 * register words. Both entry points decode each operand every way up front (low half as int, those
 * bits as float, all bits as double), then the opcode picks which view to use. Results return as
 * longs: comparisons as 1 or 0, floats through f32 and f64. Checked operations go through fits,
 * signed and divisor, which raise the VmFault.
 */
package telretra.lang.vm;

import telretra.lang.bytecode.Opcode;
import telretra.lang.diag.DiagnosticCode;

/**
 * The register operators of {@link Opcode}: an {@code I32} operand is read from its register's
 * low half and its result kept sign-extended; floats are raw bits. Signed overflow and division
 * by zero throw a {@link VmFault}.
 */
final class Arithmetic {
  /**
   * 2^63, the smallest double too large for a signed long; unsigned uses it to split off the upper
   * half of the unsigned range.
   */
  private static final double TWO_63 = 0x1p63;

  private Arithmetic() {
  }

  static long binary(Opcode op, long x, long y) {
    int a = (int) x;
    int b = (int) y;
    float f = Float.intBitsToFloat(a);
    float g = Float.intBitsToFloat(b);
    double d = Double.longBitsToDouble(x);
    double e = Double.longBitsToDouble(y);
    return switch (op) {
      // Widening to long keeps the exact result, so fits can see it leave int range, e.g.
      // MAX_VALUE + 1 gives 2147483648 and faults.
      case ADD_I32 -> fits((long) a + b, "+");
      case SUB_I32 -> fits((long) a - b, "-");
      case MUL_I32 -> fits((long) a * b, "*");
      case ADD_I64 -> {
        long sum = x + y;
        // The sum overflowed only when both operands share a sign the sum lacks; both XORs are
        // then negative, so their AND is too.
        if (((x ^ sum) & (y ^ sum)) < 0) {
          throw overflow("+", 64);
        }
        yield sum;
      }
      case SUB_I64 -> {
        long difference = x - y;
        // Overflow only when x and y differ in sign and the difference's sign differs from x's.
        if (((x ^ y) & (x ^ difference)) < 0) {
          throw overflow("-", 64);
        }
        yield difference;
      }
      case MUL_I64 -> {
        // The 128-bit product fits only when its high word is the low word's sign extension; 2^32
        // * 2^32 has high 1, low 0, and faults.
        long high = Math.multiplyHigh(x, y);
        long product = x * y;
        if (high != product >> 63) {
          throw overflow("*", 64);
        }
        yield product;
      }
      case ADD_F32 -> f32(f + g);
      case SUB_F32 -> f32(f - g);
      case MUL_F32 -> f32(f * g);
      case DIV_F32 -> f32(f / g);
      case ADD_F64 -> f64(d + e);
      case SUB_F64 -> f64(d - e);
      case MUL_F64 -> f64(d * e);
      case DIV_F64 -> f64(d / e);
      // signed rejects zero and MIN / -1 first, so the Java operator never throws or silently
      // wraps to MIN.
      case DIV_S_I32 -> a / signed(a == Integer.MIN_VALUE, b, "/", 32);
      case REM_S_I32 -> a % signed(a == Integer.MIN_VALUE, b, "%", 32);
      case DIV_S_I64 -> x / signed(x == Long.MIN_VALUE, y, "/", 64);
      case REM_S_I64 -> x % signed(x == Long.MIN_VALUE, y, "%", 64);
      // Unsigned division cannot overflow, so only zero is checked.
      case DIV_U_I32 -> Integer.divideUnsigned(a, divisor(b));
      case REM_U_I32 -> Integer.remainderUnsigned(a, divisor(b));
      case DIV_U_I64 -> Long.divideUnsigned(x, divisor(y));
      case REM_U_I64 -> Long.remainderUnsigned(x, divisor(y));
      // Int results widen back by sign extension, keeping the I32 register form.
      case AND_I32 -> a & b;
      case OR_I32 -> a | b;
      case XOR_I32 -> a ^ b;
      // Java uses only the low five bits of an int shift count (six for long), so a count of 33
      // shifts by 1.
      case SHL_I32 -> a << b;
      case SHR_S_I32 -> a >> b;
      case SHR_U_I32 -> a >>> b;
      case AND_I64 -> x & y;
      case OR_I64 -> x | y;
      case XOR_I64 -> x ^ y;
      case SHL_I64 -> x << y;
      case SHR_S_I64 -> x >> y;
      case SHR_U_I64 -> x >>> y;
      case EQ_I32 -> bool(a == b);
      case NE_I32 -> bool(a != b);
      case LT_S_I32 -> bool(a < b);
      case LE_S_I32 -> bool(a <= b);
      case LT_U_I32 -> bool(Integer.compareUnsigned(a, b) < 0);
      case LE_U_I32 -> bool(Integer.compareUnsigned(a, b) <= 0);
      case EQ_I64 -> bool(x == y);
      case NE_I64 -> bool(x != y);
      case LT_S_I64 -> bool(x < y);
      case LE_S_I64 -> bool(x <= y);
      case LT_U_I64 -> bool(Long.compareUnsigned(x, y) < 0);
      case LE_U_I64 -> bool(Long.compareUnsigned(x, y) <= 0);
      case EQ_F32 -> bool(f == g);
      case NE_F32 -> bool(f != g);
      case LT_F32 -> bool(f < g);
      case LE_F32 -> bool(f <= g);
      case EQ_F64 -> bool(d == e);
      case NE_F64 -> bool(d != e);
      case LT_F64 -> bool(d < e);
      case LE_F64 -> bool(d <= e);
      // No check here: these wrap modulo 2^64.
      case ADD_U64 -> x + y;
      case SUB_U64 -> x - y;
      case MUL_U64 -> x * y;
      default -> throw new IllegalStateException(op + " is not a binary operator");
    };
  }

  static long unary(Opcode op, long x) {
    int a = (int) x;
    float f = Float.intBitsToFloat(a);
    double d = Double.longBitsToDouble(x);
    return switch (op) {
      // Negating in long lets fits catch -MIN_VALUE, which is 2147483648.
      case NEG_I32 -> fits(-(long) a, "-");
      case NEG_I64 -> {
        if (x == Long.MIN_VALUE) {
          throw overflow("-", 64);
        }
        yield -x;
      }
      case NEG_F32 -> f32(-f);
      case NEG_F64 -> f64(-d);
      case NOT_I32 -> ~a;
      case NOT_I64 -> ~x;
      case SEXT_I32, TRUNC_I32 -> a;
      case ZEXT_I32 -> a & 0xFFFF_FFFFL;
      case S32_TO_F32 -> f32(a);
      case U32_TO_F32 -> f32(a & 0xFFFF_FFFFL);
      case S64_TO_F32 -> f32(x);
      // A negative long is an unsigned value of at least 2^63; halving it while or-ing back the
      // dropped low bit keeps rounding correct, and doubling restores the scale.
      case U64_TO_F32 -> f32(x >= 0 ? (float) x : (float) (x >>> 1 | x & 1) * 2f);
      case S32_TO_F64 -> f64(a);
      case U32_TO_F64 -> f64(a & 0xFFFF_FFFFL);
      case S64_TO_F64 -> f64(x);
      case U64_TO_F64 -> f64(x >= 0 ? (double) x : (double) (x >>> 1 | x & 1) * 2d);
      case F32_TO_S32 -> (int) f;
      // Going through long lets floats from 2^31 up to 2^32 survive, the int cast then keeping
      // their low 32 bits, e.g. 3e9 stays 3000000000 unsigned.
      case F32_TO_U32 -> (int) (long) f;
      case F32_TO_S64 -> (long) f;
      case F32_TO_U64 -> unsigned(f);
      case F64_TO_S32 -> (int) d;
      case F64_TO_U32 -> (int) (long) d;
      case F64_TO_S64 -> (long) d;
      case F64_TO_U64 -> unsigned(d);
      case F32_TO_F64 -> f64(f);
      case F64_TO_F32 -> f32((float) d);
      default -> throw new IllegalStateException(op + " is not a unary operator");
    };
  }

  private static long fits(long value, String operator) {
    if (value != (int) value) {
      throw overflow(operator, 32);
    }
    return value;
  }

  /** The divisor of a signed division; faults on zero, and on MIN / -1. */
  private static long signed(boolean minimum, long divisor, String operator, int bits) {
    if (minimum && divisor == -1) {
      throw overflow(operator, bits);
    }
    return divisor(divisor);
  }

  private static int signed(boolean minimum, int divisor, String operator, int bits) {
    return (int) signed(minimum, (long) divisor, operator, bits);
  }

  private static int divisor(int divisor) {
    return (int) divisor((long) divisor);
  }

  private static long divisor(long divisor) {
    if (divisor == 0) {
      throw new VmFault(DiagnosticCode.DIVISION_BY_ZERO);
    }
    return divisor;
  }

  private static VmFault overflow(String operator, int bits) {
    return new VmFault(DiagnosticCode.SIGNED_OVERFLOW, "operator", operator, "bits", bits);
  }

  /**
   * At or above 2^63, subtract 2^63 to fit a signed long, then adding MIN_VALUE sets the top bit
   * back: 2^63 gives 0 + MIN_VALUE.
   */
  private static long unsigned(double value) {
    return value >= TWO_63 ? (long) (value - TWO_63) + Long.MIN_VALUE : (long) value;
  }

  private static long bool(boolean value) {
    return value ? 1 : 0;
  }

  /**
   * The raw bits of the int widen with sign extension, the same form as an I32 result.
   */
  private static long f32(float value) {
    return Float.floatToRawIntBits(value);
  }

  private static long f64(double value) {
    return Double.doubleToRawLongBits(value);
  }
}
