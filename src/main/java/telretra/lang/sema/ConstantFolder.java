package telretra.lang.sema;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.BinaryOperator;
import telretra.lang.ast.UnaryOperator;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.FloatingType;
import telretra.lang.types.IntegerType;
import telretra.lang.types.NullptrType;

/// Folds constant operations.
///
/// Integer arithmetic is diagnosed on signed overflow and defined by exact
/// modular reduction on unsigned operations. Floating operations follow host IEEE
/// semantics. Helpers return `null` for out-of-range shift counts and division by
/// zero, which C leaves undefined.
final class ConstantFolder {

    private final Analysis analysis;

    ConstantFolder(Analysis analysis) {
        this.analysis = analysis;
    }

    /// The minimum mathematical value of `type`.
    ///
    /// ## Parameters
    /// - `type`: the integer type whose range is queried
    ///
    /// ## Returns
    /// the least value representable by `type`
    BigInteger minOf(CType type) {
        // Unsigned types start at zero; signed types use two's complement, so 8 bits give -128.
        if (!this.analysis.layout.isSigned(type)) {
            return BigInteger.ZERO;
        }

        return BigInteger.ONE
                .shiftLeft(this.analysis.layout.bitsOf(type) - 1)
                .negate();
    }

    /// The maximum mathematical value of `type`.
    ///
    /// ## Parameters
    /// - `type`: the integer type whose range is queried
    ///
    /// ## Returns
    /// the largest value representable by `type`
    BigInteger maxOf(CType type) {
        var unqualified = type.unqualified();
        // bool is the exception to the bit-width rule: its maximum is 1 whatever its storage
        // width.
        if (unqualified instanceof IntegerType integerType
                && integerType.isBool()) {
            return BigInteger.ONE;
        }

        int bits = this.analysis.layout.bitsOf(type);
        int valueBits = this.analysis.layout.isSigned(type)
                ? bits - 1
                : bits;

        // For example, 8 signed bits give 127 and 8 unsigned bits give 255.
        return BigInteger.ONE.shiftLeft(valueBits)
                .subtract(BigInteger.ONE);
    }

    /// Whether `value` can be represented exactly by `type`.
    ///
    /// ## Parameters
    /// - `value`: the value that will be checked
    /// - `type`: the type being queried
    ///
    /// ## Returns
    /// `true` if `value` lies in the range of `type`
    boolean fits(BigInteger value, CType type) {
        return value.compareTo(this.minOf(type)) >= 0
                && value.compareTo(this.maxOf(type)) <= 0;
    }

    /// Reduces an exact integer by the modulus of `type`.
    ///
    /// ## Parameters
    /// - `exact`: the exact integer that will be wrapped
    /// - `type`: the target type
    ///
    /// ## Returns
    /// the resulting integer value
    /// @see #wrapChecked
    IntegerValue wrap(BigInteger exact, CType type) {
        // Conversion to bool yields 1 for any non-zero value rather than reducing modulo its
        // width, so 256 becomes 1, not 0.
        var unqualified = type.unqualified();
        if (unqualified instanceof IntegerType integerType
                && integerType.isBool()) {
            return new IntegerValue(
                    exact.signum() == 0
                            ? BigInteger.ZERO
                            : BigInteger.ONE,
                    unqualified);
        }

        int bits = this.analysis.layout.bitsOf(unqualified);
        var modulus = BigInteger.ONE.shiftLeft(bits);
        // BigInteger.mod always returns a non-negative value, which the sign fix-up below relies
        // on.
        var reduced = exact.mod(modulus);
        // A set top bit maps a signed result into the negative half; for example 200 in 8 signed
        // bits becomes 200 - 256 = -56.
        if (this.analysis.layout.isSigned(unqualified)
                && reduced.testBit(bits - 1)) {
            reduced = reduced.subtract(modulus);
        }
        return new IntegerValue(reduced, unqualified);
    }

    /// Wraps `exact`, reporting an overflow when `type` is signed and
    /// `exact` does not fit in it.
    ///
    /// ## Parameters
    /// - `exact`: the integer value
    /// - `type`: the integer type to check range validity
    /// - `span`: the span of text to report the overflow on
    ///
    /// ## Returns
    /// The resulting integer value
    /// @see #wrap
    IntegerValue wrapChecked(BigInteger exact, CType type, Span span) {
        // Only signed overflow is diagnosed; unsigned results wrap silently. The wrapped value is
        // returned either way so folding can go on.
        if (this.analysis.layout.isSigned(type) && !this.fits(exact, type)) {
            this.analysis.report(
                    DiagnosticCode.CONSTANT_EXPRESSION_OVERFLOW,
                    span,
                    "type",
                    Analysis.spell(type.unqualified()),
                    "value",
                    exact.toString());
        }
        return this.wrap(exact, type);
    }

    /// Converts `value` to the unqualified version of `type`.
    ///
    /// ## Parameters
    /// - `value`: the value that will be converted
    /// - `type`: the destination type
    ///
    /// ## Returns
    /// the converted value if the conversion is allowed, or else null
    @Nullable ConstantValue convert(ConstantValue value, CType type) {
        var targetType = type.unqualified();
        if (targetType.isInteger()) {
            return this.toInteger(value, targetType);
        }

        if (targetType.isFloating()) {
            return this.toFloating(value, targetType);
        }

        if (targetType.isPointer()) {
            return switch (value) {
                // Only an integer zero converts to a null pointer; any other integer gives null.
                case IntegerValue integerValue -> integerValue.isZero()
                        ? new NullPointerValue(targetType)
                        : null;
                case AddressValue addressValue -> addressValue.withType(targetType);
                case NullPointerValue _ -> new NullPointerValue(targetType);
                case FloatingValue _ -> null;
            };
        }

        if (targetType instanceof NullptrType) {
            // nullptr_t accepts only a null pointer or an integer zero.
            return value instanceof NullPointerValue ||
                    (value.isZero() && value instanceof IntegerValue)
                    ? new NullPointerValue(targetType)
                    : null;
        }

        return null;
    }

    private @Nullable ConstantValue toInteger(
            ConstantValue value, CType type) {
        boolean isBool = type instanceof IntegerType integerType
                && integerType.isBool();

        return switch (value) {
            case IntegerValue integerValue -> this.wrap(integerValue.value(), type);
            case FloatingValue floatingValue -> {
                // For bool, any non-zero floating value, NaN included, becomes 1 before the NaN
                // check below.
                if (isBool) {
                    yield IntegerValue.of(
                            floatingValue.value() != 0 ? 1 : 0, type);
                }

                if (Double.isNaN(floatingValue.value()) ||
                        Double.isInfinite(floatingValue.value())) {
                    yield null;
                }
                // BigDecimal of the exact double then toBigInteger truncates toward zero, so -2.7
                // becomes -2. Values outside the target range yield null rather than wrapping.
                var result = new BigDecimal(floatingValue.value())
                        .toBigInteger();
                yield this.fits(result, type)
                        ? new IntegerValue(result, type)
                        : null;
            }
            case AddressValue _ -> isBool ? IntegerValue.of(1, type) : null;
            case NullPointerValue _ -> isBool ? IntegerValue.of(0, type) : null;
        };
    }

    private @Nullable ConstantValue toFloating(
            ConstantValue value, CType type) {
        double result = switch (value) {
            case IntegerValue integerValue -> integerValue.value().doubleValue();
            case FloatingValue floatingValue -> floatingValue.value();
            // The NaN here is only a placeholder for the switch; pointer operands yield null
            // below.
            case AddressValue _, NullPointerValue _ -> Double.NaN;
        };
        return value instanceof AddressValue || value instanceof NullPointerValue
                ? null
                : this.floating(result, type);
    }

    /// Creates a floating value, rounding to `float` precision when
    /// needed.
    ///
    /// ## Parameters
    /// - `value`: the value
    /// - `type`: the floating type of the constructed value
    ///
    /// ## Returns
    /// `value` rounded to `type`
    FloatingValue floating(double value, CType type) {
        // Narrowing to float rounds the value but it is stored as a double.
        boolean single = type.unqualified() instanceof FloatingType floatingType &&
                floatingType.kind() == FloatingType.FloatingKind.FLOAT;
        return new FloatingValue(
                single ? (float) value : value, type.unqualified());
    }

    /// Folds a unary operation, or returns `null` if it cannot be
    /// folded.
    ///
    /// ## Parameters
    /// - `operator`: the unary operator
    /// - `value`: the operand
    /// - `type`: the type of the application
    /// - `span`: where an overflow is reported
    ///
    /// ## Returns
    /// the result of applying `operator` to `value`
    @Nullable ConstantValue unary(
            UnaryOperator operator,
            ConstantValue value,
            CType type,
            Span span) {
        return switch (operator) {
            case PLUS -> value;
            case MINUS -> switch (value) {
                // Negation uses the checked wrap, so negating the minimum of a signed type is
                // reported as overflow.
                case IntegerValue integerValue -> this.wrapChecked(integerValue.value().negate(), type, span);
                case FloatingValue floatingValue -> this.floating(-floatingValue.value(), type);
                case AddressValue _, NullPointerValue _ -> null;
            };
            case BITWISE_NOT -> value instanceof IntegerValue integerValue
                    ? this.wrap(integerValue.value().not(), type)
                    : null;
            // Logical not is always int, whatever the type passed in, and folds pointers too: an
            // address is never zero, so it gives 0.
            case LOGICAL_NOT -> IntegerValue.of(value.isZero() ? 1 : 0, IntegerType.INT);
            case ADDRESS_OF, DEREFERENCE -> null;
        };
    }

    /// Folds a binary operation, or returns `null` if it cannot be
    /// folded or would invoke undefined behavior.
    ///
    /// ## Parameters
    /// - `operator`: the binary operator
    /// - `left`: the left operand
    /// - `right`: the right operand
    /// - `type`: the type of the result
    /// - `span`: where an overflow is reported
    ///
    /// ## Returns
    /// the value of `left operator right`
    @Nullable ConstantValue binary(
            BinaryOperator operator,
            ConstantValue left,
            ConstantValue right,
            CType type,
            Span span) {
        // Mixed integer and floating operands are not converted here; they fall through to the
        // pointer rules and yield null.
        if (left instanceof IntegerValue leftInteger
                && right instanceof IntegerValue rightInteger) {
            return this.integerBinary(
                    operator,
                    leftInteger.value(),
                    rightInteger.value(),
                    type,
                    span);
        }

        if (left instanceof FloatingValue leftFloating
                && right instanceof FloatingValue rightFloating) {
            return this.floatingBinary(
                    operator,
                    leftFloating.value(),
                    rightFloating.value(),
                    type);
        }

        return pointerBinary(operator, left, right);
    }

    private @Nullable ConstantValue integerBinary(
            BinaryOperator operator,
            BigInteger left,
            BigInteger right,
            CType type,
            Span span) {
        return switch (operator) {
            case MULTIPLY -> this.wrapChecked(left.multiply(right), type, span);
            // Division and remainder by zero are left unfolded. BigInteger.divide and remainder
            // truncate toward zero, matching C, so -7 / 2 is -3 and -7 % 2 is -1.
            case DIVIDE -> right.signum() == 0
                    ? null
                    : this.wrapChecked(left.divide(right), type, span);
            case REMAINDER -> right.signum() == 0
                    ? null
                    : this.wrapChecked(left.remainder(right), type, span);
            case ADD -> this.wrapChecked(left.add(right), type, span);
            case SUBTRACT -> this.wrapChecked(left.subtract(right), type, span);
            // Shifts go through plain wrap, so no overflow is reported for them.
            case SHIFT_LEFT, SHIFT_RIGHT -> this.shift(operator, left, right, type);
            case LESS -> comparison(left.compareTo(right) < 0);
            case GREATER -> comparison(left.compareTo(right) > 0);
            case LESS_EQUAL -> comparison(left.compareTo(right) <= 0);
            case GREATER_EQUAL -> comparison(left.compareTo(right) >= 0);
            case EQUAL -> comparison(left.equals(right));
            case NOT_EQUAL -> comparison(!left.equals(right));
            case BITWISE_AND -> this.wrap(left.and(right), type);
            case BITWISE_XOR -> this.wrap(left.xor(right), type);
            case BITWISE_OR -> this.wrap(left.or(right), type);
            // Logical and and or yield null here.
            case LOGICAL_AND, LOGICAL_OR -> null;
        };
    }

    /// Computes a shift
    ///
    /// Nothing is folded if `right` is negative or not less than the
    /// width of `type`.
    ///
    /// ## Parameters
    /// - `operator`: either [BinaryOperator#SHIFT_LEFT] or [BinaryOperator#SHIFT_RIGHT]
    /// - `left`: the left operand
    /// - `right`: the right operand
    /// - `type`: the type of the expression
    ///
    /// ## Returns
    /// The result of `left` `operator` `right`, or `null` if the shift count is out of range
    private @Nullable ConstantValue shift(
            BinaryOperator operator,
            BigInteger left,
            BigInteger right,
            CType type) {
        int width = this.analysis.layout.bitsOf(type);
        // For example, with a 32-bit type, counts 0 to 31 fold and 32 or -1 give null. The check
        // also keeps intValue below exact.
        if (right.signum() < 0 ||
                right.compareTo(BigInteger.valueOf(width)) >= 0) {
            return null;
        }

        int count = right.intValue();
        // shiftRight on a BigInteger is arithmetic, so a negative left keeps its sign.
        return operator == BinaryOperator.SHIFT_LEFT
                ? this.wrap(left.shiftLeft(count), type)
                : this.wrap(left.shiftRight(count), type);
    }

    /// Calculates a floating point operation
    ///
    /// No diagnostic is emitted; operators that do not apply to
    /// floating operands yield `null`.
    ///
    /// ## Parameters
    /// - `operator`: the operator
    /// - `left`: the left operand
    /// - `right`: the right operand
    /// - `type`: the floating type of this expression
    ///
    /// ## Returns
    /// `left` `operator` `right`, arithmetic results converted to `type`
    private @Nullable ConstantValue floatingBinary(
            BinaryOperator operator,
            double left,
            double right,
            CType type) {
        return switch (operator) {
            case MULTIPLY -> this.floating(left * right, type);
            // Division follows IEEE rules, so dividing by zero gives an infinity or NaN instead of
            // null.
            case DIVIDE -> this.floating(left / right, type);
            case ADD -> this.floating(left + right, type);
            case SUBTRACT -> this.floating(left - right, type);
            case LESS -> comparison(left < right);
            case GREATER -> comparison(left > right);
            case LESS_EQUAL -> comparison(left <= right);
            case GREATER_EQUAL -> comparison(left >= right);
            case EQUAL -> comparison(left == right);
            case NOT_EQUAL -> comparison(left != right);
            // Remainder, shifts, bitwise and logical operators do not apply to floating operands.
            default -> null;
        };
    }

    /// Folds pointer equality and the allowed null comparisons.
    private static @Nullable ConstantValue pointerBinary(
            BinaryOperator operator,
            ConstantValue left,
            ConstantValue right) {
        // Two address constants never fold, even with the same target; only null against null, or
        // null against an address, is decided.
        boolean bothNull = left instanceof NullPointerValue &&
                right instanceof NullPointerValue;
        boolean oneNull = (left instanceof NullPointerValue)
                != (right instanceof NullPointerValue) &&
                (left instanceof AddressValue || right instanceof AddressValue);
        if (!bothNull && !oneNull) {
            return null;
        }

        return switch (operator) {
            // An address is never equal to a null pointer, so equality holds only when both sides
            // are null.
            case EQUAL -> comparison(bothNull);
            case NOT_EQUAL -> comparison(!bothNull);
            default -> null;
        };
    }

    /// ## Parameters
    /// - `result`: the resulting boolean to put in the [IntegerValue]
    ///
    /// ## Returns
    /// the IntegerValue representing the given result
    static IntegerValue comparison(boolean result) {
        // Comparisons always produce an int 0 or 1.
        return IntegerValue.of(result ? 1 : 0, IntegerType.INT);
    }
}
