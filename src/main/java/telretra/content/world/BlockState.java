package telretra.content.world;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import telretra.content.ContentId;

/**
 * A canonical block state: the block's id and the properties that differ from its default,
 * sorted by name. The text form is {@code ns:path} or {@code ns:path[k=v,...]}.
 */
public record BlockState(ContentId id, Map<String, String> properties) {

    public static final BlockState AIR = new BlockState(new ContentId("minecraft", "air"));

    /** Every id that reads as air. */
    private static final Set<ContentId> AIRS = Set.of(
            AIR.id(), new ContentId("minecraft", "cave_air"), new ContentId("minecraft", "void_air"));

    public BlockState {
        // A sorted copy: states are equal however their properties were ordered, and toString() is
        // canonical.
        properties = Collections.unmodifiableSortedMap(new TreeMap<>(properties));
    }

    /** The block's default state. */
    public BlockState(ContentId id) {
        this(id, Map.of());
    }

    /**
     * Reads the text form of {@link #toString()}.
     *
     * @throws IllegalArgumentException on malformed text
     */
    public static BlockState of(String text) {
        int open = text.indexOf('[');
        // Text without '[' is a bare id with default properties.
        if (open < 0) {
            return new BlockState(ContentId.parse(text));
        }
        if (!text.endsWith("]")) {
            throw new IllegalArgumentException("Not a block state: " + text);
        }
        Map<String, String> properties = new TreeMap<>();
        String list = text.substring(open + 1, text.length() - 1);
        // "".split(",") yields one empty pair, which would be rejected, so "[]" is read as no
        // properties.
        for (String pair : list.isEmpty() ? new String[0] : list.split(",")) {
            int equals = pair.indexOf('=');
            // A missing '=' or an empty key is malformed; an empty value is allowed.
            if (equals <= 0) {
                throw new IllegalArgumentException("Not a block state: " + text);
            }
            // A repeated key keeps its last value.
            properties.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        return new BlockState(ContentId.parse(text.substring(0, open)), properties);
    }

    public boolean isAir() {
        return AIRS.contains(id);
    }

    @Override
    public String toString() {
        if (properties.isEmpty()) {
            return id.toString();
        }
        StringBuilder text = new StringBuilder(id.toString()).append('[');
        properties.forEach((key, value) -> text.append(key).append('=').append(value).append(','));
        // Swaps the trailing comma for the closing bracket: {age=7} gives minecraft:wheat[age=7].
        text.setCharAt(text.length() - 1, ']');
        return text.toString();
    }
}
