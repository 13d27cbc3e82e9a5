package telretra.content.model;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;

/**
 * A language profile as a pack writes it, before {@code ProfileConverter} turns it into a
 * runtime profile.
 *
 * @param features     the language feature ids it grants
 * @param alternatives a missing feature id to the feature id to suggest instead
 * @param unlocks      a feature, header or function name to the profile whose chapter unlocks it
 */
public record LanguageProfileData(
        ContentId id,
        @Nullable ContentId parent,
        List<String> features,
        List<String> headers,
        List<String> functions,
        Map<String, String> alternatives,
        Map<String, ContentId> unlocks) {

    /**
     * Copied so the profile cannot change after it is built. A null element, key or value is
     * rejected.
     */
    public LanguageProfileData {
        features = List.copyOf(features);
        headers = List.copyOf(headers);
        functions = List.copyOf(functions);
        alternatives = Map.copyOf(alternatives);
        unlocks = Map.copyOf(unlocks);
    }
}
