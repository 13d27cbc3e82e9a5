package telretra.lang.libc;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmMemory;

/// Console output: the printf family, `puts` and `putchar`. `stdout` and `stderr` write to the
/// same console; what goes to `stderr` is also recorded as `[start, end)` pairs of console byte
/// offsets under the host-state key `libc.stderr`, so the console can tell the two apart.
public final class Stdio {

    static final String STDERR_KEY = "libc.stderr";

    /// The stream values of `stdout` and `stderr` in `stdio.h`.
    private static final long STDOUT = 1;
    private static final long STDERR = 2;
    /// The most bytes one call formats, the console's default limit: larger widths and
    /// precisions are cut to it, and formatting stops once the output reaches it.
    private static final int LIMIT = 1 << 16;

    private Stdio() {
    }

    /// The stderr ranges of a host state; none when it is absent or empty.
    public static int[] stderrRanges(byte @Nullable [] state) {
        if (state == null) {
            return new int[0];
        }
        // Each range is two 4-byte ints, so a state of 16 bytes gives 4 ints, or two ranges;
        // trailing bytes short of a whole 8-byte pair are ignored.
        int[] ranges = new int[state.length / 8 * 2];
        // ByteBuffer defaults to big-endian, which is the order encodeStderrRanges writes in.
        ByteBuffer.wrap(state).asIntBuffer().get(ranges);
        return ranges;
    }

    /**
     * The inverse of stderrRanges: 4 big-endian bytes per int, so two ranges take 16 bytes.
     */
    public static byte[] encodeStderrRanges(int[] ranges) {
        ByteBuffer buffer = ByteBuffer.allocate(ranges.length * 4);
        buffer.asIntBuffer().put(ranges);
        return buffer.array();
    }

    /// `int printf(const char *format, ...)`: `(format, count, base)`.
    static long printf(VirtualMachine vm, long[] arguments) {
        VmMemory memory = vm.memory();
        return write(vm, format(memory, memory.cString(arguments[0]),
                new Arguments(memory, arguments[1], arguments[2])), false);
    }

    /// `int fprintf(FILE *stream, const char *format, ...)`; EOF for a stream that is neither
    /// `stdout` nor `stderr`.
    static long fprintf(VirtualMachine vm, long[] arguments) {
        // Only the two stream values are accepted; nothing is written for any other.
        if (arguments[0] != STDOUT && arguments[0] != STDERR) {
            return Stdin.EOF;
        }
        VmMemory memory = vm.memory();
        return write(vm, format(memory, memory.cString(arguments[1]),
                new Arguments(memory, arguments[2], arguments[3])), arguments[0] == STDERR);
    }

    static long puts(VirtualMachine vm, long[] arguments) {
        byte[] text = vm.memory().cString(arguments[0]);
        // The returned count includes the added newline: "hi" gives 3.
        byte[] line = Arrays.copyOf(text, text.length + 1);
        line[text.length] = '\n';
        return write(vm, line, false);
    }

    static long putchar(VirtualMachine vm, long[] arguments) {
        write(vm, new byte[] {(byte) arguments[0]}, false);
        // Only the low byte is written and returned, so 0x141 writes and returns 0x41.
        return arguments[0] & 0xFF;
    }

    /// Appends to the console, recording the bytes kept when they go to stderr.
    ///
    /// @return the length of `bytes`, also when the console's limit dropped some
    static int write(VirtualMachine vm, byte[] bytes, boolean stderr) {
        int start = vm.consoleLength();
        // `kept` can be less than `bytes.length` when the console is full, and only the kept bytes
        // are recorded.
        int kept = vm.writeConsole(bytes);
        if (stderr && kept > 0) {
            int[] ranges = stderrRanges(vm.hostState(STDERR_KEY));
            int length = ranges.length;
            // A write that starts where the last stderr range ends extends that range, so
            // consecutive stderr writes stay one pair.
            if (length > 0 && ranges[length - 1] == start) {
                ranges[length - 1] = start + kept;
            } else {
                ranges = Arrays.copyOf(ranges, length + 2);
                ranges[length] = start;
                ranges[length + 1] = start + kept;
            }
            vm.hostState(STDERR_KEY, encodeStderrRanges(ranges));
        }
        return bytes.length;
    }

    /// The variadic arguments: `count` 8-byte slots from `base`. Past the last one, each reads 0.
    static final class Arguments {
        private final VmMemory memory;
        private final long count;
        private final long base;
        private long next;

        Arguments(VmMemory memory, long count, long base) {
            this.memory = memory;
            this.count = count;
            this.base = base;
        }

        long next() {
            // The index only advances while it is below `count`, so reading past the end keeps
            // returning 0.
            return next < count ? memory.load(base + 8 * next++, 8) : 0;
        }
    }

    /// Formats like C's `printf`: flags `-+ #0`, widths and precisions (also `*`), the length
    /// modifiers `hh h l ll j z t L`, and the conversions `d i u o x X c s p f F e E g G %`. Any
    /// other conversion is written as it stands.
    static byte[] format(VmMemory memory, byte[] format, Arguments arguments) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        // The limit is checked before each piece, so the last piece written may end past it.
        while (at < format.length && out.size() < LIMIT) {
            if (format[at] != '%') {
                out.write(format[at++]);
                continue;
            }
            int start = at++;
            String flags = "";
            // A repeated flag is recorded once, so "--5d" has the same flags as "-5d".
            for (; at < format.length && "-+ #0".indexOf(format[at]) >= 0; at++) {
                flags += flags.indexOf(format[at]) < 0 ? String.valueOf((char) format[at]) : "";
            }
            int width = 0;
            if (at < format.length && format[at] == '*') {
                at++;
                long value = arguments.next();
                // A negative `*` width left-aligns, as in C. The cast back to long keeps Math.abs
                // from overflowing on Integer.MIN_VALUE.
                flags += (int) value < 0 ? "-" : "";
                width = (int) Math.min(LIMIT, Math.abs((long) (int) value));
            } else {
                for (; at < format.length && Character.isDigit(format[at]); at++) {
                    // Capping at each digit keeps the value in int range: 65536 * 10 + 9 still
                    // fits.
                    width = Math.min(LIMIT, width * 10 + format[at] - '0');
                }
            }
            int precision = -1;
            if (at < format.length && format[at] == '.') {
                at++;
                if (at < format.length && format[at] == '*') {
                    at++;
                    // A negative `*` precision becomes -1, which means no precision was given.
                    precision = Math.clamp((int) arguments.next(), -1, LIMIT);
                } else {
                    // A lone "." means precision 0.
                    for (precision = 0; at < format.length && Character.isDigit(format[at]); at++) {
                        precision = Math.min(LIMIT, precision * 10 + format[at] - '0');
                    }
                }
            }
            // The size is in bytes: 4 for int, each h halves it (h gives 2, hh gives 1), and any
            // of l j z t L makes it 8.
            int size = 4;
            for (; at < format.length && "hljztL".indexOf(format[at]) >= 0; at++) {
                size = format[at] == 'h' ? size / 2 : 8;
            }
            // A format ending after '%' gives conversion 0, which convert rejects, so the partial
            // specification is copied out.
            char conversion = at < format.length ? (char) format[at++] : 0;
            byte[] text = convert(memory, conversion, flags, precision, size, arguments);
            if (text == null) {
                // The specification is copied byte for byte, but arguments read for `*` stay
                // consumed.
                out.write(format, start, at - start);
                continue;
            }
            boolean numeric = "diuoxXpfFeEgG".indexOf(conversion) >= 0;
            // The 0 flag pads only numbers, and for integer conversions only when no precision is
            // given, as in C.
            pad(out, text, width, flags, numeric && flags.indexOf('0') >= 0
                    && (precision < 0 || "fFeEgG".indexOf(conversion) >= 0));
        }
        return out.toByteArray();
    }

    /// Writes `text` in `width`: left-aligned for the `-` flag, else zero-padded after its sign
    /// and radix prefix when `zeros`, else right-aligned.
    private static void pad(ByteArrayOutputStream out, byte[] text, int width, String flags, boolean zeros) {
        int fill = Math.max(0, width - text.length);
        if (flags.indexOf('-') >= 0) {
            out.writeBytes(text);
            out.writeBytes(" ".repeat(fill).getBytes(StandardCharsets.US_ASCII));
            return;
        }
        // Only numbers pad with zeros; inf and nan are the only texts with an n.
        boolean digits = zeros && text.length > 0
                && new String(text, StandardCharsets.US_ASCII).toLowerCase(Locale.ROOT).indexOf('n') < 0;
        int prefix = 0;
        if (digits) {
            // The sign stays ahead of the zeros; then a 0x or 0X prefix does too (| 0x20 folds X
            // to x). Example: "0x1f" in width 6 gives "0x001f".
            prefix = "-+ ".indexOf(text[0]) >= 0 ? 1 : 0;
            if (text.length > prefix + 1 && text[prefix] == '0' && (text[prefix + 1] | 0x20) == 'x') {
                prefix += 2;
            }
        }
        out.write(text, 0, prefix);
        out.writeBytes((digits ? "0" : " ").repeat(fill).getBytes(StandardCharsets.US_ASCII));
        out.write(text, prefix, text.length - prefix);
    }

    /// The text of one conversion, or null when the conversion is not one of C's.
    private static byte @Nullable [] convert(VmMemory memory, char conversion, String flags, int precision,
            int size, Arguments arguments) {
        // When both flags are given, '+' wins over ' '.
        String sign = flags.indexOf('+') >= 0 ? "+" : flags.indexOf(' ') >= 0 ? " " : "";
        boolean alternate = flags.indexOf('#') >= 0;
        String text;
        switch (conversion) {
            case '%' -> text = "%";
            case 'c' -> {
                return new byte[] {(byte) arguments.next()};
            }
            case 's' -> {
                return string(memory, arguments.next(), precision);
            }
            case 'd', 'i' -> {
                // Shifting left and then arithmetically right sign-extends from `size` bytes.
                // Example: size 1 and 0xFF give -1.
                long value = arguments.next() << 64 - 8 * size >> 64 - 8 * size;
                // Math.abs(Long.MIN_VALUE) stays negative, but its unsigned string is still
                // 9223372036854775808.
                String digits = digits(Long.toUnsignedString(Math.abs(value)), value, precision);
                text = (value < 0 ? "-" : sign) + digits;
            }
            case 'u', 'o', 'x', 'X' -> {
                // This masks to `size` bytes: size 2 and -1 give 65535. Size 8 shifts by 0 and
                // keeps all bits.
                long value = arguments.next() & -1L >>> 64 - 8 * size;
                int radix = conversion == 'u' ? 10 : conversion == 'o' ? 8 : 16;
                String digits = digits(Long.toUnsignedString(value, radix), value, precision);
                // Octal '#' adds a 0 only when there is no leading zero yet. A zero value at
                // precision 0 has empty digits, so it becomes "0".
                if (alternate && radix == 8 && !digits.startsWith("0")) {
                    digits = "0" + digits;
                } else if (alternate && radix == 16 && value != 0) {
                    digits = "0x" + digits;
                }
                // Upper-casing also turns a 0x prefix into 0X.
                text = conversion == 'X' ? digits.toUpperCase(Locale.ROOT) : digits;
            }
            // %p ignores the precision and the sign flags and always prints lowercase hex with 0x.
            case 'p' -> text = "0x" + Long.toHexString(arguments.next());
            case 'f', 'F', 'e', 'E', 'g', 'G' -> {
                double value = Double.longBitsToDouble(arguments.next());
                // The sign bit is tested so that -0.0 prints as "-0.000000"; NaN never gets a
                // minus.
                boolean negative = Double.doubleToRawLongBits(value) < 0 && !Double.isNaN(value);
                text = (negative ? "-" : sign) + floating(Math.abs(value), Character.toLowerCase(conversion),
                        precision < 0 ? 6 : precision, alternate);
                // This also gives INF, NAN and E for the upper-case conversions.
                if (Character.isUpperCase(conversion)) {
                    text = text.toUpperCase(Locale.ROOT);
                }
            }
            default -> {
                return null;
            }
        }
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /// At least `precision` digits; none for a zero with precision 0.
    private static String digits(String digits, long value, int precision) {
        if (precision < 0) {
            return digits;
        }
        if (value == 0 && precision == 0) {
            return "";
        }
        // Example: precision 5 and "42" give "00042".
        return "0".repeat(Math.max(0, precision - digits.length())) + digits;
    }

    /// The string at `address`, at most `precision` bytes of it when that is not negative.
    private static byte[] string(VmMemory memory, long address, int precision) {
        // A null pointer prints as "(null)" instead of being read.
        if (address == 0) {
            return "(null)".getBytes(StandardCharsets.US_ASCII);
        }
        if (precision < 0) {
            return memory.cString(address);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With a precision, at most `precision` bytes are read, so an array with no terminating
        // NUL is not read past that count.
        for (int index = 0; index < precision; index++) {
            int c = (int) memory.load(address + index, 1);
            if (c == 0) {
                break;
            }
            out.write(c);
        }
        return out.toByteArray();
    }

    /// A non-negative value in `f`, `e` or `g` notation, rounded exactly.
    private static String floating(double value, char conversion, int precision, boolean alternate) {
        if (Double.isNaN(value)) {
            return "nan";
        }
        if (Double.isInfinite(value)) {
            return "inf";
        }
        // The BigDecimal holds the double's exact binary value, so ties are real ones. Half-even
        // makes 0.125 at %.2f "0.12", and 2.675, stored just below, gives "2.67".
        BigDecimal exact = new BigDecimal(value);
        return switch (conversion) {
            case 'f' -> fixed(exact, precision, alternate);
            case 'e' -> scientific(exact, precision, alternate);
            default -> {
                // For %g a precision of 0 counts as 1.
                int significant = Math.max(1, precision);
                // The exponent is taken after rounding, so 9.9996 at 4 digits counts as 10.00,
                // exponent 1.
                int exponent = exponent(exact, significant);
                // C's rule is fixed when -4 <= X < P. With P = 6, 123456 gives "123456" and
                // 1234567 gives "1.23457e+06".
                String text = significant > exponent && exponent >= -4
                        ? fixed(exact, significant - 1 - exponent, alternate)
                        : scientific(exact, significant - 1, alternate);
                // Without '#', trailing zeros and a bare point go: "0.000100" becomes "0.0001",
                // and "1.50000e+06" becomes "1.5e+06".
                if (!alternate && text.contains(".")) {
                    int end = text.indexOf('e') < 0 ? text.length() : text.indexOf('e');
                    String mantissa = text.substring(0, end).replaceAll("0+$", "").replaceAll("\\.$", "");
                    text = mantissa + text.substring(end);
                }
                yield text;
            }
        };
    }

    private static String fixed(BigDecimal value, int precision, boolean alternate) {
        String text = value.setScale(precision, RoundingMode.HALF_EVEN).toPlainString();
        // '#' keeps the point at precision 0: 3 gives "3.".
        return alternate && precision == 0 ? text + "." : text;
    }

    private static String scientific(BigDecimal value, int precision, boolean alternate) {
        // Zero keeps these digits and exponent 0, giving "0.000000e+00".
        String digits = "0".repeat(precision + 1);
        int exponent = 0;
        if (value.signum() != 0) {
            BigDecimal rounded = value.round(new MathContext(precision + 1, RoundingMode.HALF_EVEN));
            digits = rounded.unscaledValue().toString();
            // Example: 12345 to 3 digits has unscaled 123 and scale -2, so the exponent is 3 + 2 -
            // 1 = 4 and the output is 1.23e+04.
            exponent = rounded.precision() - rounded.scale() - 1;
            // The unscaled value can have fewer digits than asked for: 0.5 gives "5", which is
            // padded to "5000000" for precision 6.
            digits = (digits + "0".repeat(precision)).substring(0, precision + 1);
        }
        String mantissa = digits.charAt(0) + (precision > 0 || alternate ? "." : "") + digits.substring(1);
        // The exponent has at least two digits: e+05, but e+123.
        return mantissa + (exponent < 0 ? "e-" : "e+") + (Math.abs(exponent) < 10 ? "0" : "") + Math.abs(exponent);
    }

    /// The decimal exponent of `value` rounded to `significant` digits.
    private static int exponent(BigDecimal value, int significant) {
        if (value.signum() == 0) {
            return 0;
        }
        BigDecimal rounded = value.round(new MathContext(significant, RoundingMode.HALF_EVEN));
        return rounded.precision() - rounded.scale() - 1;
    }
}
