package telretra.lang.libc;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmMemory;

/// Console input for `scanf` and `getchar`. Delivered lines wait in the host state under
/// `libc.stdin`. A read that runs out of input suspends the machine and leaves everything as it
/// was; once a line is delivered, or the read is ended, the host retries it from the start.
public final class Stdin {

    /**
     * The value C's EOF has.
     */
    static final int EOF = -1;
    private static final String INPUT = "libc.stdin";
    /// Set by [#endRead]: the next read that runs out of input sees the end of input instead.
    private static final String END = "libc.stdin.end";

    private Stdin() {
    }

    /// Hands a line the operator typed to the program, its newline added.
    public static void deliver(VirtualMachine vm, String line) {
        // Appended after any bytes not yet read.
        byte[] input = input(vm);
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] joined = Arrays.copyOf(input, input.length + bytes.length);
        System.arraycopy(bytes, 0, joined, input.length, bytes.length);
        vm.hostState(INPUT, joined);
    }

    /// Ends the pending read without input: it sees the end of input.
    public static void endRead(VirtualMachine vm) {
        vm.hostState(END, new byte[0]);
    }

    /// Takes the next whole line, without its newline. While none waits the machine suspends; at
    /// the end of input the result is empty.
    public static Optional<String> readLine(VirtualMachine vm) {
        byte[] input = input(vm);
        int end = 0;
        while (end < input.length && input[end] != '\n') {
            end++;
        }
        // Suspending leaves the input untouched, so the retried read sees the same bytes.
        if (end == input.length && vm.hostState(END) == null) {
            vm.suspend();
            return Optional.empty();
        }
        // Drops the line and its newline. At the end of input, a last line without a newline is
        // taken whole, and `min` keeps the range inside the array.
        vm.hostState(INPUT, Arrays.copyOfRange(input, Math.min(end + 1, input.length), input.length));
        // The end signal serves a single read.
        vm.hostState(END, null);
        return input.length == 0 ? Optional.empty() : Optional.of(new String(input, 0, end, StandardCharsets.UTF_8));
    }

    static long getchar(VirtualMachine vm, long[] arguments) {
        byte[] input = input(vm);
        if (input.length > 0) {
            vm.hostState(INPUT, Arrays.copyOfRange(input, 1, input.length));
            // Masked to 0..255, so a 0xFF byte is never taken for EOF.
            return input[0] & 0xFF;
        }
        if (vm.hostState(END) == null) {
            vm.suspend();
            // The read is retried, so this result is not what the program receives.
            return 0;
        }
        vm.hostState(END, null);
        return EOF;
    }

    /// `int scanf(const char *format, ...)`: `(format, count, base)`, each slot a pointer.
    static long scanf(VirtualMachine vm, long[] arguments) {
        VmMemory memory = vm.memory();
        // The scan works on a snapshot and changes neither memory nor host state until it
        // succeeds.
        Scan scan = new Scan(input(vm), vm.hostState(END) != null);
        int result;
        try {
            result = scan.run(memory.cString(arguments[0]), new Stdio.Arguments(memory, arguments[1], arguments[2]));
        } catch (MoreInput more) {
            vm.suspend();
            return 0;
        }
        // Stores happen only once the whole scan has finished.
        for (Scan.Store store : scan.stores) {
            memory.write(store.address(), store.bytes());
        }
        // Consumed bytes are dropped. After a mismatch, the bytes a conversion already took stay
        // consumed.
        vm.hostState(INPUT, Arrays.copyOfRange(scan.input, scan.at, scan.input.length));
        vm.hostState(END, null);
        return result;
    }

    private static byte[] input(VirtualMachine vm) {
        byte[] input = vm.hostState(INPUT);
        return input == null ? new byte[0] : input;
    }

    /// Thrown when a scan reaches the end of the input before the end of input was signalled.
    private static final class MoreInput extends RuntimeException {
        MoreInput() {
            // No stack trace, since these exceptions only steer control flow.
            super(null, null, false, false);
        }
    }

    /// Not a number where a conversion needs one: the scan stops there.
    private static final class Mismatch extends Exception {
        Mismatch() {
            super(null, null, false, false);
        }
    }

    /// One scan of the input after C's `scanf`, with the stores it makes kept until it ends.
    private static final class Scan {
        /**
         * A pending store of `bytes` at `address`, kept until the scan succeeds.
         */
        record Store(long address, byte[] bytes) {
        }

        final byte[] input;
        final boolean ended;
        final List<Store> stores = new ArrayList<>();
        int at;
        /// Where the current conversion's field starts and how many bytes it may take.
        private int field;
        private int width;

        Scan(byte[] input, boolean ended) {
            this.input = input;
            this.ended = ended;
        }

        /// The byte at the scan, or EOF at the end of input.
        private int peek() {
            if (at < input.length) {
                return input[at] & 0xFF;
            }
            if (ended) {
                return EOF;
            }
            throw new MoreInput();
        }

        /// Takes the byte at the scan when it is one of `bytes` and the field has room for it.
        private boolean accept(String bytes) {
            // A full field reads as end of input. The width check comes before peek, so a full
            // field never asks for more input.
            int c = at - field < width ? peek() : EOF;
            if (c != EOF && bytes.indexOf(c) >= 0) {
                at++;
                return true;
            }
            return false;
        }

        /// C's `isspace` in the C locale.
        private static boolean space(int c) {
            // Space, and the range `\t` to `\r`: tab, newline, vertical tab, form feed and
            // carriage return.
            return c == ' ' || c >= '\t' && c <= '\r';
        }

        private void skipSpace() {
            // Whitespace that reaches the end of the available input asks for more, since more
            // whitespace may follow.
            while (peek() != EOF && space(peek())) {
                at++;
            }
        }

        /// The number of assignments, or EOF when the input ended before the first conversion.
        int run(byte[] format, Stdio.Arguments arguments) {
            int assigned = 0;
            boolean converted = false;
            for (int index = 0; index < format.length; index++) {
                int c = format[index] & 0xFF;
                if (space(c)) {
                    skipSpace();
                    continue;
                }
                // A literal byte, or "%%", which skips whitespace before matching a `%`.
                if (c != '%' || index + 1 < format.length && format[index + 1] == '%') {
                    if (c == '%') {
                        index++;
                        skipSpace();
                    }
                    if (peek() == EOF) {
                        // EOF only when the input ends before any conversion. Otherwise the count
                        // so far.
                        return converted ? assigned : EOF;
                    }
                    if (peek() != c) {
                        return assigned;
                    }
                    at++;
                    continue;
                }
                // `*` still counts as a conversion, but it takes no argument slot and makes no
                // assignment.
                boolean suppress = ++index < format.length && format[index] == '*';
                index += suppress ? 1 : 0;
                width = 0;
                for (; index < format.length && Character.isDigit(format[index]); index++) {
                    // "%3d" gives width 3.
                    width = width * 10 + format[index] - '0';
                }
                int size = 4;
                for (; index < format.length && "hljztL".indexOf(format[index]) >= 0; index++) {
                    // `h` halves the size, so "%hd" stores 2 bytes and "%hhd" 1. Any other length
                    // modifier gives 8, so "%lf" stores a double.
                    size = format[index] == 'h' ? size / 2 : 8;
                }
                // A format that ends after `%` gives conversion 0, which convert rejects as a
                // mismatch.
                char conversion = index < format.length ? (char) format[index] : 0;
                // `%c` alone reads whitespace as data.
                if (conversion != 'c') {
                    skipSpace();
                }
                if (peek() == EOF) {
                    return converted ? assigned : EOF;
                }
                // Width 0 means no limit, except for `%c`, which then takes one byte.
                width = width > 0 ? width : conversion == 'c' ? 1 : Integer.MAX_VALUE;
                field = at;
                byte[] value;
                try {
                    value = convert(conversion, size);
                } catch (Mismatch mismatch) {
                    return assigned;
                }
                if (value == null) {
                    return converted ? assigned : EOF;
                }
                converted = true;
                if (!suppress) {
                    stores.add(new Store(arguments.next(), value));
                    assigned++;
                }
            }
            return assigned;
        }

        /// The bytes one conversion stores, or null when the input ends within a `%c` field.
        private byte @Nullable [] convert(char conversion, int size) throws Mismatch {
            switch (conversion) {
                case 'c' -> {
                    while (at - field < width) {
                        if (peek() == EOF) {
                            return null;
                        }
                        at++;
                    }
                    // `%c` stores exactly its bytes, with no terminator.
                    return Arrays.copyOfRange(input, field, at);
                }
                case 's' -> {
                    while (at - field < width && peek() != EOF && !space(peek())) {
                        at++;
                    }
                    // One byte more than taken. That byte becomes the NUL, and copyOfRange
                    // zero-pads it when the field ends the input.
                    byte[] text = Arrays.copyOfRange(input, field, at + 1);
                    text[text.length - 1] = 0;
                    return text;
                }
                case 'd', 'i', 'u', 'o', 'x', 'X' -> {
                    return bytes(integer(switch (conversion) {
                        // 0 lets integer() choose the radix from the prefix.
                        case 'i' -> 0;
                        case 'o' -> 8;
                        case 'x', 'X' -> 16;
                        default -> 10;
                    }), size);
                }
                case 'f', 'F', 'e', 'E', 'g', 'G' -> {
                    accept("+-");
                    int digits = 0;
                    while (accept("0123456789")) {
                        digits++;
                    }
                    // Reads as much as looks like a number. parseDouble then rejects "+", "." or
                    // "1e", which makes a mismatch.
                    if (accept(".")) {
                        while (accept("0123456789")) {
                            digits++;
                        }
                    }
                    // An exponent is only read after at least one digit.
                    if (digits > 0 && accept("eE")) {
                        accept("+-");
                        while (accept("0123456789")) {
                            digits++;
                        }
                    }
                    double value;
                    try {
                        value = Double.parseDouble(new String(input, field, at - field, StandardCharsets.US_ASCII));
                    } catch (NumberFormatException e) {
                        throw new Mismatch();
                    }
                    // Raw bits, stored little-endian: a double for size 8, otherwise a float.
                    return size == 8 ? bytes(Double.doubleToRawLongBits(value), 8)
                            : bytes(Float.floatToRawIntBits((float) value), 4);
                }
                default -> throw new Mismatch();
            }
        }

        /// An integer in `radix`; 0 reads C's prefixes `0x` and `0`. Too large a value wraps.
        private long integer(int radix) throws Mismatch {
            boolean negative = accept("-");
            if (!negative) {
                accept("+");
            }
            int digits = at;
            boolean hex = false;
            // `digits` stays before a lone leading 0, so that 0 is one of the octal digits. With
            // `%i`, "017" reads 15 and "0x1F" reads 31.
            if ((radix == 0 || radix == 16) && accept("0")) {
                hex = accept("xX");
                digits = hex ? at : digits;
                radix = hex ? 16 : radix == 0 ? 8 : radix;
            }
            radix = radix == 0 ? 10 : radix;
            // Radix 8 allows "01234567". Radix 16 allows all 22 hex digits in both cases.
            String allowed = "0123456789abcdefABCDEF".substring(0, radix <= 10 ? radix : 22);
            while (accept(allowed)) {
                // Taken into the field.
            }
            if (at == digits) {
                if (hex) {
                    return 0; // "0x" alone is the 0 before it
                }
                throw new Mismatch();
            }
            // longValue keeps the low 64 bits, and bytes() then keeps the low `size` bytes: 300
            // read by "%hhd" stores 44.
            long value = new BigInteger(new String(input, digits, at - digits, StandardCharsets.US_ASCII), radix)
                    .longValue();
            // Negated after wrapping, so "-1" read by "%u" stores all ones.
            return negative ? -value : value;
        }

        private static byte[] bytes(long value, int size) {
            byte[] bytes = new byte[size];
            for (int index = 0; index < size; index++) {
                // Little-endian: 0x0102 in 2 bytes gives {0x02, 0x01}.
                bytes[index] = (byte) (value >>> 8 * index);
            }
            return bytes;
        }
    }
}
