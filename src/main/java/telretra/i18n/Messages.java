package telretra.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.JsonParser;
import com.ibm.icu.text.MessagePattern;

import telretra.lang.diag.MessageResolver;

/// The messages of one language: ICU patterns looked up in catalogues, the first that holds
/// a key wins, and formatted in the language's locale.
public final class Messages implements MessageResolver {

    private final TelretraLocale locale;
    private final List<Map<String, String>> catalogues;

    /// @param catalogues maps from key to ICU pattern, the first to consult first
    public Messages(TelretraLocale locale, List<Map<String, String>> catalogues) {
        this.locale = locale;
        // Copied so that later changes to the caller's list cannot change the lookup order; a null
        // catalogue throws here.
        this.catalogues = List.copyOf(catalogues);
    }

    /// The catalogues bundled with the program (`telretra/i18n/<code>.json`): the language's
    /// own, if there is one, then the English one.
    public static Messages builtin(TelretraLocale locale) {
        List<Map<String, String>> catalogues = new ArrayList<>();
        // distinct() drops the second code when the locale is already English, so that catalogue
        // is read only once.
        for (String code : Stream.of(locale.code(), TelretraLocale.EN_US.code()).distinct().toList()) {
            try (InputStream in = Messages.class.getResourceAsStream("/telretra/i18n/" + code + ".json")) {
                // A language with no bundled file adds nothing. If neither file exists, there are
                // no catalogues and every lookup is empty.
                if (in != null) {
                    Map<String, String> catalogue = new LinkedHashMap<>();
                    // The root must be a JSON object and every value a primitive, or parsing
                    // throws.
                    JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                            .entrySet().forEach(entry -> catalogue.put(entry.getKey(), entry.getValue().getAsString()));
                    catalogues.add(catalogue);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new Messages(locale, catalogues);
    }

    public TelretraLocale locale() {
        return locale;
    }

    public Optional<String> format(MessageKey key) {
        return format(key, Map.of());
    }

    /// The message with its arguments filled in; empty when no catalogue holds the key.
    ///
    /// @throws IllegalArgumentException when an argument is not a string, number or boolean
    @Override
    public Optional<String> format(MessageKey key, Map<String, ?> arguments) {
        // The first catalogue that holds the key wins, so the language's own text shadows English
        // even if its pattern differs.
        for (Map<String, String> catalogue : catalogues) {
            String pattern = catalogue.get(key.value());
            if (pattern != null) {
                return Optional.of(IcuFormatter.format(pattern, locale, withAbsentSelects(pattern, arguments)));
            }
        }
        return Optional.empty();
    }

    /// The arguments, plus `none` for each `select` argument of the pattern they leave out, so
    /// that one pattern serves a message whose arguments vary.
    private static Map<String, ?> withAbsentSelects(String pattern, Map<String, ?> arguments) {
        // A malformed pattern throws here, before any formatting.
        var parsed = new MessagePattern(pattern);
        // Copied so the caller's map is left unchanged; putIfAbsent keeps every value the caller
        // supplied.
        Map<String, Object> filled = new HashMap<>(arguments);
        // Every part is scanned, so selects nested inside other arguments also get a default.
        for (int i = 0; i < parsed.countParts(); i++) {
            MessagePattern.Part part = parsed.getPart(i);
            if (part.getType() == MessagePattern.Part.Type.ARG_START
                    && part.getArgType() == MessagePattern.ArgType.SELECT) {
                // The part after a select's ARG_START is its name, e.g. "kind" in {kind, select,
                // ...}. The value "none" lets the pattern choose a `none` or `other` branch.
                filled.putIfAbsent(parsed.getSubstring(parsed.getPart(i + 1)), "none");
            }
        }
        return filled;
    }
}
