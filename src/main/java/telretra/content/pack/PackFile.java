/*
 * Wraps one Gson JSON object together with the file's name and a path (`at`) from the file's top
 * object down to this one, and reads typed values out of it. Every shape error becomes a
 * ContentPack.Refused that carries the file, the field's path and the problem. read parses a file
 * into the top instance with an empty path. object, objects and entries hand out child instances
 * whose path extends the parent's, so a nested error names a path such as "spawn.items[2].count".
 * Most readers come as a required form, which refuses an absent field, and an optional or fallback
 * form, which tests has first.
 */
package telretra.content.pack;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.world.BlockPos;
import telretra.content.world.Region;
import telretra.i18n.MessageKey;

/**
 * One JSON object of a pack file, read field by field; every problem is refused naming the file
 * and the field's path within it.
 */
final class PackFile {

    /**
     * The name used in messages; it is passed unchanged to every child object.
     */
    private final String file;
    /**
     * Empty for the top object, and path() then omits the leading dot.
     */
    private final String at;
    private final JsonObject json;

    private PackFile(String file, String at, JsonObject json) {
        this.file = file;
        this.at = at;
        this.json = json;
    }

    /** Reads the file's top object; {@code file} is how messages name it. */
    static PackFile read(Path path, String file) throws ContentPack.Refused {
        // Try-with-resources closes the reader both when parsing succeeds and when it fails; read
        // errors and malformed JSON both become one refusal at the empty path.
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(reader);
            if (!json.isJsonObject()) {
                throw new ContentPack.Refused(file, "", "not a JSON object");
            }
            return new PackFile(file, "", json.getAsJsonObject());
        } catch (IOException | JsonParseException e) {
            throw new ContentPack.Refused(file, "", "unreadable JSON: " + e.getMessage());
        }
    }

    String file() {
        return file;
    }

    /**
     * A field set to JSON null counts as absent, so optional readers return their fallback for it
     * and required readers refuse it as "missing".
     */
    boolean has(String name) {
        return json.has(name) && !json.get(name).isJsonNull();
    }

    ContentPack.Refused refused(String name, String problem) {
        return new ContentPack.Refused(file, path(name), problem);
    }

    /** Refuses this object as a whole. */
    ContentPack.Refused refused(String problem) {
        return new ContentPack.Refused(file, at, problem);
    }

    /**
     * At top level the path is the bare name; a name starting with "[" is appended directly, and
     * any other name after a dot. For example, at "spawn.items[2]" the name "count" gives
     * "spawn.items[2].count".
     */
    private String path(String name) {
        return at.isEmpty() ? name : name.startsWith("[") ? at + name : at + "." + name;
    }

    private JsonElement required(String name) throws ContentPack.Refused {
        if (!has(name)) {
            throw refused(name, "missing");
        }
        return json.get(name);
    }

    PackFile object(String name) throws ContentPack.Refused {
        JsonElement element = required(name);
        if (!element.isJsonObject()) {
            throw refused(name, "expected an object");
        }
        // The child's path is this field's path, so the child's own refusals nest under it.
        return new PackFile(file, path(name), element.getAsJsonObject());
    }

    @Nullable PackFile optionalObject(String name) throws ContentPack.Refused {
        return has(name) ? object(name) : null;
    }

    /** The objects of an array; empty when the field is absent. */
    List<PackFile> objects(String name) throws ContentPack.Refused {
        List<PackFile> objects = new ArrayList<>();
        // An absent field reads as an empty array here, so a missing list gives an empty result
        // rather than a refusal.
        JsonArray array = array(name);
        for (int i = 0; i < array.size(); i++) {
            if (!array.get(i).isJsonObject()) {
                // A non-object element is refused at its index, for example "rewards[1]".
                throw refused(name + "[" + i + "]", "expected an object");
            }
            objects.add(new PackFile(file, path(name) + "[" + i + "]", array.get(i).getAsJsonObject()));
        }
        return objects;
    }

    /** The fields of an object, each as an object, in file order; empty when absent. */
    Map<String, PackFile> entries(String name) throws ContentPack.Refused {
        // LinkedHashMap keeps the file's key order; object.object(key) refuses any value that is
        // not an object, under name.key.
        Map<String, PackFile> entries = new LinkedHashMap<>();
        PackFile object = optionalObject(name);
        for (String key : object == null ? List.<String>of() : object.json.keySet()) {
            entries.put(key, object.object(key));
        }
        return entries;
    }

    private JsonArray array(String name) throws ContentPack.Refused {
        if (!has(name)) {
            // The fresh array is not stored back into the JSON, so has() still reports the field
            // as absent.
            return new JsonArray();
        }
        if (!json.get(name).isJsonArray()) {
            throw refused(name, "expected an array");
        }
        return json.get(name).getAsJsonArray();
    }

    String string(String name) throws ContentPack.Refused {
        JsonElement element = required(name);
        if (!(element instanceof JsonPrimitive primitive) || !primitive.isString()) {
            throw refused(name, "expected a string");
        }
        return element.getAsString();
    }

    @Nullable String optionalString(String name) throws ContentPack.Refused {
        return has(name) ? string(name) : null;
    }

    long number(String name, long fallback) throws ContentPack.Refused {
        if (!has(name)) {
            return fallback;
        }
        JsonElement element = json.get(name);
        // Whole numbers are checked by comparing the value with its rounded form, so 3.0 is
        // accepted and 3.5 is refused.
        if (!(element instanceof JsonPrimitive primitive) || !primitive.isNumber()
                || primitive.getAsDouble() != Math.rint(primitive.getAsDouble())) {
            throw refused(name, "expected a whole number");
        }
        return element.getAsLong();
    }

    long number(String name) throws ContentPack.Refused {
        // Called only so an absent field is refused as missing; the type check is left to
        // number(name, 0), whose fallback is then never returned.
        required(name);
        return number(name, 0);
    }

    boolean bool(String name, boolean fallback) throws ContentPack.Refused {
        if (!has(name)) {
            return fallback;
        }
        if (!(json.get(name) instanceof JsonPrimitive primitive) || !primitive.isBoolean()) {
            throw refused(name, "expected true or false");
        }
        return primitive.getAsBoolean();
    }

    /** The strings of an array; empty when absent. */
    List<String> strings(String name) throws ContentPack.Refused {
        List<String> strings = new ArrayList<>();
        JsonArray array = array(name);
        for (int i = 0; i < array.size(); i++) {
            // Each element must be a JSON string; numbers or booleans are refused at their index
            // rather than converted.
            if (!(array.get(i) instanceof JsonPrimitive primitive) || !primitive.isString()) {
                throw refused(name + "[" + i + "]", "expected a string");
            }
            strings.add(array.get(i).getAsString());
        }
        return strings;
    }

    /** Reads one string of an array, given the element's field name. */
    interface Parser<T> {
        /**
         * field is the element's name with its index, such as "ids[0]", so a refusal from the
         * parser names that element.
         */
        T parse(String field, String text) throws ContentPack.Refused;
    }

    /** The strings of an array, each read by the parser; empty when absent. */
    <T> List<T> strings(String name, Parser<T> parser) throws ContentPack.Refused {
        List<T> values = new ArrayList<>();
        List<String> texts = strings(name);
        for (int i = 0; i < texts.size(); i++) {
            values.add(parser.parse(name + "[" + i + "]", texts.get(i)));
        }
        return values;
    }

    /** The string fields of an object, in file order; empty when absent. */
    Map<String, String> texts(String name) throws ContentPack.Refused {
        // Any field of the object that is not a string is refused, under name.key.
        return has(name) ? object(name).texts() : Map.of();
    }

    /** Every field of this object as a string. */
    Map<String, String> texts() throws ContentPack.Refused {
        Map<String, String> texts = new LinkedHashMap<>();
        for (String key : json.keySet()) {
            // string(key) refuses any field that is not a string, so the map holds only fields
            // that really are strings.
            texts.put(key, string(key));
        }
        return texts;
    }

    ContentId id(String name) throws ContentPack.Refused {
        return parseId(name, string(name));
    }

    @Nullable ContentId optionalId(String name) throws ContentPack.Refused {
        return has(name) ? id(name) : null;
    }

    List<ContentId> ids(String name) throws ContentPack.Refused {
        return strings(name, this::parseId);
    }

    /**
     * ContentId.parse rejects bad text with IllegalArgumentException, which becomes a refusal that
     * quotes the text; items also calls this with the key as both name and text.
     */
    ContentId parseId(String name, String text) throws ContentPack.Refused {
        try {
            return ContentId.parse(text);
        } catch (IllegalArgumentException e) {
            throw refused(name, "'" + text + "' is not a content id");
        }
    }

    MessageKey key(String name) throws ContentPack.Refused {
        return parseKey(name, string(name));
    }

    @Nullable MessageKey optionalKey(String name) throws ContentPack.Refused {
        return has(name) ? key(name) : null;
    }

    List<MessageKey> keys(String name) throws ContentPack.Refused {
        return strings(name, this::parseKey);
    }

    private MessageKey parseKey(String name, String text) throws ContentPack.Refused {
        // Validity is checked before construction, so a bad key gives a refusal naming the field.
        if (!MessageKey.isValid(text)) {
            throw refused(name, "'" + text + "' is not a message key");
        }
        return new MessageKey(text);
    }

    /** An item id to a positive count, in id order; empty when absent. */
    Map<ContentId, Integer> items(String name) throws ContentPack.Refused {
        // TreeMap orders entries by ContentId rather than by file order.
        Map<ContentId, Integer> items = new TreeMap<>();
        if (has(name)) {
            PackFile object = object(name);
            for (String key : object.json.keySet()) {
                // Each count is read as a whole number first, then limited to 1 through
                // Integer.MAX_VALUE so the int cast cannot overflow; for example {"stone": 0} is
                // refused at name.stone.
                long count = object.number(key);
                if (count <= 0 || count > Integer.MAX_VALUE) {
                    throw object.refused(key, "expected a positive count");
                }
                // The key is parsed as an id only after its count passes.
                items.put(object.parseId(key, key), (int) count);
            }
        }
        return items;
    }

    /** A position written {@code [x, y, z]}. */
    BlockPos pos(String name) throws ContentPack.Refused {
        // Required first, so an absent position is refused as missing rather than read as
        // array()'s empty array and refused for its size.
        required(name);
        JsonArray array = array(name);
        // Exactly three elements, each a JSON number.
        if (array.size() != 3 || !array.asList().stream().allMatch(e -> e instanceof JsonPrimitive p && p.isNumber())) {
            throw refused(name, "expected [x, y, z]");
        }
        return new BlockPos(array.get(0).getAsInt(), array.get(1).getAsInt(), array.get(2).getAsInt());
    }

    /** A box written {@code {"min": [x, y, z], "max": [x, y, z]}}. */
    Region region(String name) throws ContentPack.Refused {
        PackFile box = object(name);
        // Errors in the corners are reported as name.min and name.max.
        return new Region(box.pos("min"), box.pos("max"));
    }

    /** An enum constant written in lower case; {@code fallback} when absent (null: required). */
    <E extends Enum<E>> E choice(String name, Class<E> type, @Nullable E fallback) throws ContentPack.Refused {
        // A null fallback makes the field required. A field that is present is always matched,
        // even when a fallback is given.
        if (fallback != null && !has(name)) {
            return fallback;
        }
        String text = string(name);
        for (E constant : type.getEnumConstants()) {
            // The match is exact against the lower-cased constant name, so FAST accepts only
            // "fast", not "Fast".
            if (constant.name().toLowerCase(Locale.ROOT).equals(text)) {
                return constant;
            }
        }
        // The refusal lists every accepted spelling in declaration order.
        throw refused(name, "'" + text + "' is none of "
                + Arrays.stream(type.getEnumConstants()).map(c -> c.name().toLowerCase(Locale.ROOT)).toList());
    }
}
