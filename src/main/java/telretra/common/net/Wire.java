package telretra.common.net;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;

/**
 * Plain, Netty-level buffer codecs: the wire reading and writing shared by network payloads.
 *
 * <p>The shapes follow vanilla's {@code ByteBufCodecs}: {@link #string} checks the prefixed byte
 * length and the character count, {@link #bytes}/{@link #list}/{@link #map} cap their sizes,
 * {@link #optional} writes a boolean tag, {@link #enumeration} a var-int ordinal.
 */
public final class Wire {

    /** The default string bound, in characters. */
    public static final int MAX_STRING = Short.MAX_VALUE;

    /** Size bound for a collection with no practical limit; reads still check against it. */
    public static final int UNBOUNDED = Integer.MAX_VALUE;

    /** The write half of a wire shape. */
    @FunctionalInterface
    public interface Writer<T> {
        void write(ByteBuf buf, T value);
    }

    /** The read half of a wire shape. */
    @FunctionalInterface
    public interface Reader<T> {
        T read(ByteBuf buf);
    }

    /** A writer and its matching reader. */
    public record Codec<T>(Writer<T> writer, Reader<T> reader) {
        public void write(ByteBuf buf, T value) {
            writer.write(buf, value);
        }

        public T read(ByteBuf buf) {
            return reader.read(buf);
        }
    }

    public static final Codec<Integer> VAR_INT = new Codec<Integer>(Wire::writeVarInt, Wire::readVarInt);

    public static final Codec<Long> VAR_LONG = new Codec<Long>(Wire::writeVarLong, Wire::readVarLong);

    public static final Codec<Boolean> BOOL = new Codec<Boolean>(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    /** Strings up to {@link #MAX_STRING} characters. */
    public static final Codec<String> STRING = string(MAX_STRING);

    /** A block position packed into one long. */
    public static final Codec<BlockPos> BLOCK_POS =
            new Codec<BlockPos>((buf, pos) -> buf.writeLong(pos.asLong()),
                    buf -> BlockPos.of(buf.readLong()));

    private Wire() {
    }

    /**
     * Write an int in the Minecraft var-int form: seven bits per byte, low group first, high bit
     * marking "more follows".
     */
    public static void writeVarInt(ByteBuf buf, int value) {
        // The unsigned shift matters: a negative int has its sign bit set, so an arithmetic shift
        // would never reach zero. Negative values always take five bytes, e.g. -1 writes 0xFF four
        // times then 0x0F.
        int rest = value;
        while ((rest & ~0x7F) != 0) {
            // Low seven bits with the continuation bit set, e.g. 300 writes 0xAC then 0x02.
            buf.writeByte(rest & 0x7F | 0x80);
            rest >>>= 7;
        }
        buf.writeByte(rest);
    }

    /**
     * Read a var-int from {@code buf}, accepting at most five bytes.
     *
     * @throws DecoderException when the encoding runs past five bytes
     */
    public static int readVarInt(ByteBuf buf) {
        // Accumulates seven bits per byte, shifted by 7 times the count of bytes already read; a
        // fifth byte lands at shift 28, so only its low four bits fit in the int.
        int value = 0;
        int bytes = 0;
        byte read;
        do {
            read = buf.readByte();
            value |= (read & 0x7F) << bytes * 7;
            bytes++;
            // Five bytes hold 35 bits, enough for any 32-bit int including negatives; a sixth
            // continuation byte means the stream is corrupt.
            if (bytes > 5) {
                throw new DecoderException("VarInt too big");
            }
        } while ((read & 0x80) == 0x80);
        return value;
    }

    /** Write a long in the Minecraft var-long form: seven bits per byte, low group first, high bit marking "more follows". */
    public static void writeVarLong(ByteBuf buf, long value) {
        // Unsigned shift for the same reason as the int form; a negative long always takes ten
        // bytes.
        long rest = value;
        while ((rest & ~0x7FL) != 0L) {
            buf.writeByte((int) (rest & 0x7FL) | 0x80);
            rest >>>= 7;
        }
        buf.writeByte((int) rest);
    }

    /**
     * Read a var-long from {@code buf}, accepting at most ten bytes.
     *
     * @throws DecoderException when the encoding runs past ten bytes
     */
    public static long readVarLong(ByteBuf buf) {
        long value = 0L;
        int bytes = 0;
        byte read;
        do {
            read = buf.readByte();
            // The cast to long comes before the shift, otherwise shifts of 32 or more would wrap
            // inside an int and lose the high groups.
            value |= (long) (read & 0x7F) << bytes * 7;
            bytes++;
            // Ten bytes give 70 bits, enough for any 64-bit value; an eleventh byte is rejected.
            if (bytes > 10) {
                throw new DecoderException("VarLong too big");
            }
        } while ((read & 0x80) == 0x80);
        return value;
    }

    /**
     * Prefixed UTF-8 strings up to {@code max} characters: the length prefix counts UTF-8 bytes,
     * capped at three bytes per character, and both sides enforce the character bound.
     */
    public static Codec<String> string(int max) {
        // One UTF-16 char never needs more than three UTF-8 bytes, so for the default bound of
        // 32767 characters the byte cap is 98301. This multiplication overflows for max above
        // about 715 million.
        int maxBytes = max * 3;
        return new Codec<String>((buf, value) -> {
            if (value.length() > max) {
                throw new EncoderException("String too big (was " + value.length() + " characters, max " + max + ")");
            }
            // A character count under the bound can still encode past the byte cap only through
            // this check, so both are applied before anything is written.
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > maxBytes) {
                throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max "
                        + maxBytes + ")");
            }
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int length = readVarInt(buf);
            // The byte cap is checked before touching the buffer, so an oversized prefix fails
            // without decoding.
            if (length > maxBytes) {
                throw new DecoderException("The received encoded string buffer length is longer than maximum"
                        + " allowed (" + length + " > " + maxBytes + ")");
            }
            // Rejects a negative length from a five-byte var-int and a length running past the
            // readable data, before any decode.
            if (length < 0 || length > buf.readableBytes()) {
                throw new DecoderException("Bad string length " + length);
            }
            // Decodes at the reader index without moving it, so the skip below is what consumes
            // the bytes.
            String value = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_8);
            buf.skipBytes(length);
            // The decoded character count is checked too, because the byte cap alone allows up to
            // three times max characters.
            if (value.length() > max) {
                throw new DecoderException("The received string length is longer than maximum allowed ("
                        + value.length() + " > " + max + ")");
            }
            return value;
        });
    }

    /** Prefixed byte arrays up to {@code max} bytes. */
    public static Codec<byte[]> bytes(int max) {
        return new Codec<byte[]>((buf, value) -> {
            if (value.length > max) {
                throw new EncoderException("ByteArray with size " + value.length + " is bigger than allowed " + max);
            }
            writeVarInt(buf, value.length);
            buf.writeBytes(value);
        }, buf -> {
            int length = readVarInt(buf);
            // Checking readable bytes before allocating keeps a large claimed length from
            // allocating an array the buffer cannot fill.
            if (length < 0 || length > max || length > buf.readableBytes()) {
                throw new DecoderException("ByteArray with size " + length + " is not allowed (max " + max + ")");
            }
            byte[] value = new byte[length];
            buf.readBytes(value);
            return value;
        });
    }

    /** A prefixed list up to {@code max} entries. */
    public static <T> Codec<List<T>> list(Codec<T> element, int max) {
        return new Codec<List<T>>((buf, values) -> {
            checkSize(values.size(), max);
            writeVarInt(buf, values.size());
            for (T value : values) {
                element.write(buf, value);
            }
        }, buf -> {
            // The size is bounded by max only; the elements themselves are still read one by one
            // and fail on a short buffer.
            int size = readSize(buf, max);
            // Never pre-size past what could actually back the entries: a corrupt var-int claiming
            // max entries from a five-byte prefix must not allocate max slots up front.
            List<T> values = new ArrayList<T>(Math.min(size, 65536));
            for (int i = 0; i < size; i++) {
                values.add(element.read(buf));
            }
            return values;
        });
    }

    /** A prefixed map up to {@code max} entries, read back into a sorted map. */
    public static <K extends Comparable<K>, V> Codec<Map<K, V>> map(Codec<K> key, Codec<V> value, int max) {
        return new Codec<Map<K, V>>((buf, entries) -> {
            checkSize(entries.size(), max);
            writeVarInt(buf, entries.size());
            // Entries go out in the map's own iteration order; the reader sorts them into a
            // TreeMap regardless, so key order on the wire does not matter.
            entries.forEach((k, v) -> {
                key.write(buf, k);
                value.write(buf, v);
            });
        }, buf -> {
            int size = readSize(buf, max);
            Map<K, V> entries = new TreeMap<K, V>();
            for (int i = 0; i < size; i++) {
                K k = key.read(buf);
                // A repeated key on the wire replaces the earlier value, so the map read back can
                // hold fewer entries than the size prefix.
                entries.put(k, value.read(buf));
            }
            return entries;
        });
    }

    /** An optional value behind a presence boolean. */
    public static <T> Codec<Optional<T>> optional(Codec<T> value) {
        return new Codec<Optional<T>>((buf, optional) -> {
            buf.writeBoolean(optional.isPresent());
            optional.ifPresent(present -> value.write(buf, present));
        }, buf -> buf.readBoolean() ? Optional.of(value.read(buf)) : Optional.<T>empty());
    }

    /** An enum by var-int ordinal over the constant order. */
    public static <E extends Enum<E>> Codec<E> enumeration(Class<E> type) {
        // Ordinals follow declaration order, so reordering or inserting constants changes the
        // meaning of values already on the wire.
        E[] constants = type.getEnumConstants();
        return new Codec<E>((buf, value) -> writeVarInt(buf, value.ordinal()), buf -> {
            int id = readVarInt(buf);
            // An ordinal outside the constants, including a negative one, is rejected rather than
            // indexed.
            if (id < 0 || id >= constants.length) {
                throw new DecoderException("Unknown " + type.getSimpleName() + " " + id);
            }
            return constants[id];
        });
    }

    /**
     * A codec with no wire content: the decode yields {@code decoded} and the encode writes
     * nothing.
     */
    public static <T> Codec<T> unit(T decoded) {
        // Nothing is written and nothing is read, so both sides must agree this shape is present.
        return new Codec<T>((buf, ignored) -> {
        }, buf -> decoded);
    }

    private static void checkSize(int size, int max) {
        if (size > max) {
            throw new EncoderException(size + " elements exceeded max size of: " + max);
        }
    }

    private static int readSize(ByteBuf buf, int max) {
        int size = readVarInt(buf);
        // Negative sizes arise from five-byte var-ints with the top bit set and are rejected with
        // oversize ones.
        if (size < 0 || size > max) {
            throw new DecoderException(size + " elements exceeded max size of: " + max);
        }
        return size;
    }
}
