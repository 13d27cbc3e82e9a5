/*
 * Evaluates a preprocessor condition by recursive descent over a token list. `conditional` handles
 * `?:`, `binary` climbs the `LEVELS` table from loosest to tightest, and `unary` handles prefix
 * operators, parentheses and single operands. Each value is a 64-bit long plus an unsigned flag.
 * `position` is the shared cursor. The first error throws `Invalid`, which `evaluate` catches to
 * report a single diagnostic. An `evaluate` flag passed down lets untaken branches and
 * short-circuited operands be parsed without failing on a zero divisor.
 */
package telretra.lang.preprocess;

import java.math.BigInteger;
import java.util.List;
import java.util.OptionalLong;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.CharacterLiteral;
import telretra.lang.lex.IntegerLiteral;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/// Evaluates the constant expression of an `#if` line after `defined` and macro expansion, in
/// `intmax_t` and `uintmax_t` (64 bits). Identifiers left over are 0, `true` is 1.
final class ConditionExpression {

    /// A value, and whether it is unsigned.
    private record Value(long bits, boolean unsigned) {

        boolean isTrue() {
            return bits != 0;
        }
    }

    /// Thrown out of the evaluation on the first error.
    private static final class Invalid extends RuntimeException {
        /**
         * The four-argument constructor turns off suppression and the stack trace, so throwing
         * this just to unwind is cheap.
         */
        Invalid() {
            super(null, null, false, false);
        }
    }

    private static final Value ZERO = new Value(0, false);
    private static final Value ONE = new Value(1, false);
    /**
     * This is 2^64, the first value that does not fit in 64 unsigned bits; any literal this large
     * or larger is invalid.
     */
    private static final BigInteger UNSIGNED_LIMIT = BigInteger.ONE.shiftLeft(64);

    /// The binary operators by precedence, loosest first.
    private static final List<List<Punctuator>> LEVELS = List.of(
            List.of(Punctuator.PIPE_PIPE),
            List.of(Punctuator.AMPERSAND_AMPERSAND),
            List.of(Punctuator.PIPE),
            List.of(Punctuator.CARET),
            List.of(Punctuator.AMPERSAND),
            List.of(Punctuator.EQUAL_EQUAL, Punctuator.EXCLAMATION_EQUAL),
            List.of(Punctuator.LESS, Punctuator.GREATER, Punctuator.LESS_EQUAL, Punctuator.GREATER_EQUAL),
            List.of(Punctuator.LESS_LESS, Punctuator.GREATER_GREATER),
            List.of(Punctuator.PLUS, Punctuator.MINUS),
            List.of(Punctuator.STAR, Punctuator.SLASH, Punctuator.PERCENT));

    private final List<Token> tokens;
    private final DiagnosticSink sink;
    /**
     * The index of the next unread token; `evaluate` requires it to reach the end, so trailing
     * tokens such as `1 2` are an error.
     */
    private int position;
    /**
     * This is set just before throwing on an evaluated zero divisor, so the catch in `evaluate`
     * can pick the more specific code.
     */
    private boolean divisionByZero;

    private ConditionExpression(List<Token> tokens, DiagnosticSink sink) {
        this.tokens = tokens;
        this.sink = sink;
    }

    /// The value; empty, with the error reported at `span`, when the tokens are no valid
    /// expression or divide by zero.
    static OptionalLong evaluate(List<Token> tokens, String directive, Span span, DiagnosticSink sink) {
        var expression = new ConditionExpression(tokens, sink);
        try {
            Value value = expression.conditional(true);
            // For `1 )`, `conditional` stops at the `)` with position 1 of 2, so the whole
            // condition is invalid.
            if (expression.position != tokens.size()) {
                throw new Invalid();
            }
            // Only the bits are returned; an unsigned all-ones result such as
            // `18446744073709551615u` comes back as -1.
            return OptionalLong.of(value.bits());
        } catch (Invalid e) {
            sink.report(expression.divisionByZero ? DiagnosticCode.DIVISION_BY_ZERO_IN_CONDITION
                    : DiagnosticCode.INVALID_CONDITION, span, "directive", directive);
            return OptionalLong.empty();
        }
    }

    /// A conditional expression; with `evaluate` false only its form is checked (the branch
    /// not taken may divide by zero).
    private Value conditional(boolean evaluate) {
        Value condition = binary(0, evaluate);
        if (!accept(Punctuator.QUESTION)) {
            return condition;
        }
        // Both arms are always parsed, so the cursor passes the whole expression, but only the
        // chosen arm is evaluated: `0 ? 1/0 : 2` gives 2 without error.
        Value then = conditional(evaluate && condition.isTrue());
        expect(Punctuator.COLON);
        Value otherwise = conditional(evaluate && !condition.isTrue());
        Value chosen = condition.isTrue() ? then : otherwise;
        // The result is unsigned when either arm is, even if the chosen arm is signed.
        return new Value(chosen.bits(), then.unsigned() || otherwise.unsigned());
    }

    private Value binary(int level, boolean evaluate) {
        if (level == LEVELS.size()) {
            return unary(evaluate);
        }
        // The loop folds each further operand into `left`, which makes the operators
        // left-associative: `8 - 2 - 1` gives (8-2)-1 = 5.
        Value left = binary(level + 1, evaluate);
        while (position < tokens.size() && tokens.get(position).kind() == TokenKind.PUNCTUATOR
                && LEVELS.get(level).contains(tokens.get(position).punctuator())) {
            Punctuator operator = tokens.get(position++).punctuator();
            if (operator == Punctuator.AMPERSAND_AMPERSAND || operator == Punctuator.PIPE_PIPE) {
                boolean or = operator == Punctuator.PIPE_PIPE;
                // The right side is evaluated only when the left side does not decide the result:
                // for `||` when left is false, for `&&` when left is true. So `0 && 1/0` gives 0.
                Value right = binary(level + 1, evaluate && left.isTrue() != or);
                left = or ? truth(left.isTrue() || right.isTrue()) : truth(left.isTrue() && right.isTrue());
            } else {
                left = apply(operator, left, binary(level + 1, evaluate), evaluate);
            }
        }
        return left;
    }

    private Value apply(Punctuator operator, Value left, Value right, boolean evaluate) {
        // Either operand being unsigned makes the comparison unsigned: `-1 < 0u` compares all-ones
        // bits with 0 as unsigned, so it gives 0.
        boolean unsigned = left.unsigned() || right.unsigned();
        long a = left.bits();
        long b = right.bits();
        int order = unsigned ? Long.compareUnsigned(a, b) : Long.compare(a, b);
        return switch (operator) {
            // Multiplication, addition and subtraction wrap modulo 2^64, and the same bits serve
            // signed and unsigned values.
            case STAR -> new Value(a * b, unsigned);
            case SLASH, PERCENT -> {
                if (b == 0) {
                    if (evaluate) {
                        divisionByZero = true;
                        throw new Invalid();
                    }
                    // In an unevaluated operand, division by zero yields a placeholder 0 so
                    // parsing can go on.
                    yield new Value(0, unsigned);
                }
                boolean divide = operator == Punctuator.SLASH;
                long bits = unsigned ? divide ? Long.divideUnsigned(a, b) : Long.remainderUnsigned(a, b)
                        : divide ? a / b : a % b;
                yield new Value(bits, unsigned);
            }
            case PLUS -> new Value(a + b, unsigned);
            case MINUS -> new Value(a - b, unsigned);
            // A shift has the type of its left operand.
            case LESS_LESS -> new Value(a << b, left.unsigned());
            // An unsigned left operand shifts in zeros; a signed one copies its sign bit.
            case GREATER_GREATER -> new Value(left.unsigned() ? a >>> b : a >> b, left.unsigned());
            case LESS -> truth(order < 0);
            case GREATER -> truth(order > 0);
            case LESS_EQUAL -> truth(order <= 0);
            case GREATER_EQUAL -> truth(order >= 0);
            case EQUAL_EQUAL -> truth(a == b);
            case EXCLAMATION_EQUAL -> truth(a != b);
            case AMPERSAND -> new Value(a & b, unsigned);
            case CARET -> new Value(a ^ b, unsigned);
            case PIPE -> new Value(a | b, unsigned);
            default -> throw new Invalid();
        };
    }

    private Value unary(boolean evaluate) {
        // Running out of tokens where an operand is needed, as in `1 +`, makes the condition
        // invalid.
        if (position >= tokens.size()) {
            throw new Invalid();
        }
        Token token = tokens.get(position++);
        if (token.is(Punctuator.PLUS)) {
            return unary(evaluate);
        }
        if (token.is(Punctuator.MINUS)) {
            Value operand = unary(evaluate);
            // Negation keeps the operand's signedness, so `-1u` is all ones and unsigned.
            return new Value(-operand.bits(), operand.unsigned());
        }
        if (token.is(Punctuator.TILDE)) {
            Value operand = unary(evaluate);
            return new Value(~operand.bits(), operand.unsigned());
        }
        if (token.is(Punctuator.EXCLAMATION)) {
            return truth(!unary(evaluate).isTrue());
        }
        if (token.is(Punctuator.LEFT_PAREN)) {
            // Parentheses restart at the conditional level, so a whole `?:` can be nested inside
            // them.
            Value inner = conditional(evaluate);
            expect(Punctuator.RIGHT_PAREN);
            return inner;
        }
        return switch (token.kind()) {
            case IDENTIFIER -> token.text().equals("true") ? ONE : ZERO;
            case CHARACTER_CONSTANT -> new Value(CharacterLiteral.parse(token, sink).value(), false);
            case PP_NUMBER -> {
                // A pp-number that is not an integer literal, such as `1.5`, makes the condition
                // invalid.
                IntegerLiteral literal = IntegerLiteral.parse(token.text()).orElseThrow(Invalid::new);
                if (literal.value().compareTo(UNSIGNED_LIMIT) >= 0) {
                    throw new Invalid();
                }
                // An unsuffixed literal that needs all 64 bits is too large to be signed, so it is
                // treated as unsigned. `18446744073709551615` has bit length 64 and becomes
                // unsigned; `9223372036854775807` has bit length 63 and stays signed.
                boolean unsigned = literal.suffix().isUnsigned() || literal.value().bitLength() == 64;
                yield new Value(literal.value().longValue(), unsigned);
            }
            default -> throw new Invalid();
        };
    }

    private static Value truth(boolean value) {
        return value ? ONE : ZERO;
    }

    /**
     * The token is consumed only when it matches, and the bounds check keeps a lookahead past the
     * end from failing.
     */
    private boolean accept(Punctuator punctuator) {
        if (position < tokens.size() && tokens.get(position).is(punctuator)) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(Punctuator punctuator) {
        if (!accept(punctuator)) {
            throw new Invalid();
        }
    }
}
