/*
 * Reads the text spelling of a C type into a base category, a byte width, signedness, array
 * dimensions and pointer depth, then renders raw little-endian bytes of that type as text. parse
 * strips leading qualifiers, cuts the bracketed dimensions, spots function pointers, peels
 * trailing stars and qualifiers, and hands what remains to scalar to classify. format recurses
 * once per dimension, giving each row the bytes its inner elements span, and at the bottom prints
 * a scalar value, a quoted string for char rows, or a hex dump. Pointers count as eight bytes
 * throughout.
 */
package telretra.common.debug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import telretra.lang.types.IntegerKind;

/**
 * A C type parsed from its spelling, and how values of that type
 * are formatted.
 */
public record TypeSpelling(TypeSpelling.Base base, int width, boolean signed,
        List<Integer> dims, int pointerDepth) {

    public enum Base {
        BOOL, CHAR, INTEGER, FLOATING,
        POINTER, RECORD, OTHER
    }

    /**
     * matches() requires the whole base to be this spelling; group 1 marks unsigned, group 2 is
     * the bit count.
     */
    private static final Pattern BIT_INT =
        Pattern.compile("^(unsigned )?_BitInt\\((\\d+)\\)");

    /** An array dimension: a length, empty, or `*`. */
    private static final Pattern DIMENSION =
        Pattern.compile("\\[(\\d*|\\*)\\]");

    private static final int POINTER_SIZE = 8;

    /** Width of the widest integers, and most bytes a hex dump shows. */
    private static final int WIDE_WIDTH = 16;

    /** Most character codes listed after a string. */
    private static final int TEXT_CODES = 16;

    public TypeSpelling { dims = List.copyOf(dims); }

    /**
     * Example: "const char *[4]" loses "const", yields dims [4] and text "char *", then one
     * trailing star gives a pointer of depth 1 keeping dims [4].
     */
    public static TypeSpelling parse(String spelling) {
        String text = stripQualifiers(spelling.trim());

        // C spells the dimensions after the name, so peel them before
        // anything else reads the text.
        List<Integer> dims = new ArrayList<>();
        // Dimensions come out outermost first, so "int [2][3]" gives [2, 3] and leaves "int".
        Matcher dimension = DIMENSION.matcher(text);
        int firstDimension = -1;

        while (dimension.find()) {
            if (firstDimension < 0) {
                // Everything from the first bracket on is cut later, so only its start is kept.
                firstDimension = dimension.start();
            }

            String length = dimension.group(1);
            // An empty or starred length becomes 0, which format reads as "as many as the bytes
            // hold".
            dims.add(length.isEmpty() || length.equals("*")
                    ? 0
                    : Integer.parseInt(length));
        }

        if (firstDimension >= 0) {
            text = text.substring(0, firstDimension).trim();
        }

        // A function pointer spells its own stars.
        if (text.contains("(*")) {
            // Any dimensions found are not carried into this result.
            return new TypeSpelling(Base.POINTER, POINTER_SIZE, false,
                List.of(), 1);
        }

        int pointerDepth = 0;
        // Repeats while a star or qualifier ends the text, counting stars only: "int * const *"
        // peels "*", "const", "*" and leaves "int" at depth 2.
        for (String trailing = trailing(text);
             trailing != null; trailing = trailing(text)) {
            if (trailing.equals("*")) {
                ++pointerDepth;
            }
            text = text.substring(0,
                text.length() - trailing.length()).trim();
        }

        if (pointerDepth > 0) {
            // An array of pointers keeps its dims.
            return new TypeSpelling(Base.POINTER, POINTER_SIZE, false,
                dims, pointerDepth);
        }

        return scalar(text, dims);
    }

    private static TypeSpelling scalar(String base, List<Integer> dims) {
        if (base.equals("bool")) {
            return new TypeSpelling(Base.BOOL, 1, false, dims, 0);
        }
        if (base.equals("char")) {
            // Plain char is taken as signed.
            return new TypeSpelling(Base.CHAR, 1, true, dims, 0);
        }

        for (var kind : IntegerKind.values()) {
            if (kind.spelling().equals(base)) {
                return new TypeSpelling(Base.INTEGER, kind.size(),
                    kind.isSigned(), dims, 0);
            }
        }

        var bitInt = BIT_INT.matcher(base);
        if (bitInt.matches()) {
            int bits = Integer.parseInt(bitInt.group(2));
            // Bits round up to 1, 2, 4 or 8 bytes, and beyond 64 bits to 16: _BitInt(12) is 2
            // bytes, unsigned _BitInt(100) is 16 unsigned.
            int bytes = bits <= 8 ? 1 :
                bits <= 16 ? 2 :
                bits <= 32 ? 4 :
                bits <= 64 ? 8 : WIDE_WIDTH;

            return new TypeSpelling(Base.INTEGER, bytes,
                bitInt.group(1) == null, dims, 0);
        }

        return switch (base) {

        case "float" ->
            new TypeSpelling(Base.FLOATING, 4, true, dims, 0);

        // long double is treated as eight bytes, like double.
        case "double", "long double" ->
            new TypeSpelling(Base.FLOATING, 8, true, dims, 0);

        // Depth stays 0, but isPointer still holds through the base.
        case "nullptr_t" ->
            new TypeSpelling(Base.POINTER, POINTER_SIZE, false, dims, 0);

        // Enums become signed 4-byte integers; an unknown name gets width 0, so its bytes later
        // print as hex.
        default ->
            // Records carry no size; they print as braces.
            base.startsWith("struct ") || base.startsWith("union ") ?
                new TypeSpelling(Base.RECORD, 0, false, dims, 0) :
            base.startsWith("enum ") ?
                new TypeSpelling(Base.INTEGER, 4, true, dims, 0) :
                new TypeSpelling(Base.OTHER, 0, false, dims, 0);
        };
    }

    /**
     * The qualifier or star glued to the end. Null once only the
     * base is left.
     */
    private static @Nullable String trailing(String text) {
        for (String candidate : new String[] {
                "*", "const", "volatile", "restrict", "_Atomic"
        }) {
            // Stars are tried first; the length test stops a lone word such as "const" from being
            // peeled to nothing.
            if (text.endsWith(candidate) &&
                    text.length() > candidate.length()) {
                return candidate;
            }
        }

        return null;
    }

    private static String stripQualifiers(String text) {
        // Leading qualifiers, as in `const char *`.
        String stripped = text;
        boolean again = true;
        // Loops until no leading qualifier is left, so "const volatile int" becomes "int".
        while (again) {
            again = false;
            for (String qualifier :
                    new String[] { "const ", "volatile ", "_Atomic ", "restrict " }) {
                if (stripped.startsWith(qualifier)) {
                    stripped = stripped
                        .substring(qualifier.length()).trim();
                    again = true;
                }
            }
        }

        return stripped;
    }

    public boolean isPointer() {
        // The base test covers function pointers and nullptr_t, whose depth is 0.
        return pointerDepth > 0 || base == Base.POINTER;
    }

    /** One element in bytes. */
    public int elementWidth() {
        return isPointer() ? POINTER_SIZE : width;
    }

    /** The value: braces for the dimensions, a string, a hex dump. */
    public String format(byte[] bytes, boolean truncated) {
        StringBuilder out = new StringBuilder();
        format(out, bytes, 0, bytes.length, 0);
        if (truncated) {
            out.append('…');
        }

        return out.toString();
    }

    private void format(StringBuilder out, byte[] bytes, int from,
            int to, int depth) {
        // Past the last dimension the bytes in range are a single element.
        if (depth < dims.size()) {
            int length = dims.get(depth);

            // A row is what the elements below it span.
            int stride = elementWidth();
            for (int inner = depth + 1;
                    inner < dims.size(); ++inner) {
                stride *= Math.max(1, dims.get(inner));
            }

            // The innermost char dimension prints as a string, so char[2][4] shows {"ab", "cd"},
            // while char[8] holding "hi" also gets codes: "hi" {104, 105, 0, …}.
            if (base == Base.CHAR && !isPointer() &&
                    depth == dims.size() - 1) {
                // A NUL string ends at the NUL, the zeros are padding.
                text(out, bytes, from, to);

                // Only a one-dimensional string also lists its codes.
                if (depth == 0) {
                    codes(out, bytes, from, to);
                }

                return;
            }

            // Zero-width elements, such as records, cannot be stepped through.
            if (stride == 0) {
                out.append("{…}");
                return;
            }

            out.append('{');
            int count = 0;
            // Stops when the next row would overrun the range or the stated length is reached.
            for (int at = from; at + stride <= to &&
                    (length == 0 || count < length); at += stride) {
                if (count++ > 0) {
                    out.append(", ");
                }

                format(out, bytes, at, at + stride, depth + 1);
            }

            out.append('}');
            return;
        }

        int size = elementWidth();
        // Catches zero-width types and a tail shorter than one element.
        if (size == 0 || to - from < size) {
            // No scalar fits the bytes here; a record shows its braces,
            // anything else a hex dump.
            if (base == Base.RECORD) {
                out.append("{…}");
            } else {
                hex(out, bytes, from, to);
            }

            return;
        }

        // Sixteen-byte integers don't fit a long, so they show as hex.
        if (size > 8) {
            hex(out, bytes, from, from + size);
            return;
        }

        // Bytes above size stay zero in the result.
        long raw = little(bytes, from, size);

        if (isPointer()) {
            out.append(raw == 0 ? "NULL" :
                "0x" + Long.toHexString(raw));

            return;
        }

        switch (base) {

        case BOOL -> out.append(raw != 0);

        case CHAR -> {
            // The byte cast sign-extends, so 0xE9 gives -23 and fails the printable test, printing
            // just (-23).
            int code = (byte) raw;

            // Printable ASCII only.
            if (code >= 32 && code < 127) {
                out.append('\'').append((char) code).append("' ");
            }

            out.append('(').append(code).append(')');
        }

        case INTEGER -> {
            if (signed) {
                // Shifts up and back to sign-extend: size 2 with raw 0xFFFF gives shift 48 and
                // prints -1.
                int shift = 64 - 8 * size;
                out.append(raw << shift >> shift);
            } else {
                out.append(Long.toUnsignedString(raw));
            }
        }

        case FLOATING -> {
            if (size == 4) {
                // The low 32 bits are reinterpreted as a float.
                out.append(Float.intBitsToFloat((int) raw));
            } else {
                out.append(Double.longBitsToDouble(raw));
            }
        }

        case POINTER, OTHER -> hex(out, bytes, from, from + size);

        case RECORD -> out.append("{…}");

        }
    }

    private static void text(StringBuilder out, byte[] bytes,
            int from, int to) {
        out.append('"');
        for (int at = from; at < to; ++at) {
            // Stops at the first NUL; without one it runs to the end of the range.
            if (bytes[at] == 0) {
                break;
            }

            int code = bytes[at] & 0xff;

            // Printable ASCII as is, quotes and backslashes escaped,
            // the rest as hex escapes.
            if (code == '"' || code == '\\') {
                out.append('\\').append((char) code);
            } else if (code >= 32 && code < 127) {
                out.append((char) code);
            } else {
                out.append(String.format("\\x%02x", code));
            }
        }

        out.append('"');
    }

    private static void hex(StringBuilder out, byte[] bytes,
            int from, int to) {
        out.append("0x");

        // Little endian storage: the high byte goes first.
        for (int at = Math.min(to, from + WIDE_WIDTH) - 1;
                at >= from; --at) {
            out.append(String.format("%02x", bytes[at] & 0xff));
        }
    }

    /**
     * The byte codes of the first characters, up to and including
     * the NUL.
     */
    private static void codes(StringBuilder out, byte[] bytes,
            int from, int to) {
        out.append(" {");
        int at = from;
        // Lists at most 16 codes, ending after the NUL, which is itself listed.
        while (at < to && at < from + TEXT_CODES) {
            out.append(at > from ? ", " : "")
                .append(bytes[at] & 0xff);

            if (bytes[at++] == 0) {
                break;
            }
        }

        // The ellipsis shows that bytes remain in the range beyond those listed.
        out.append(at < to ? ", …}" : "}");
    }

    private static long little(byte[] bytes, int from, int width) {
        // A fresh buffer is zeroed, so a narrow value is zero-extended; width must not exceed 8.
        ByteBuffer buffer = ByteBuffer.allocate(8)
            .order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(bytes, from, width);
        return buffer.getLong(0);
    }

}
