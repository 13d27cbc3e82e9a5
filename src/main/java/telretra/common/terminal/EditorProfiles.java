package telretra.common.terminal;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import telretra.common.content.BuiltinContent;
import telretra.content.ContentId;
import telretra.content.model.AutomatonDefinition;
import telretra.content.pack.ProfileConverter;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;

/**
 * The language profile an editor compiles under, on either side: a terminal's profile, narrowed to
 * the API functions a bot model or a bot's kits grant.
 */
public final class EditorProfiles {

    private EditorProfiles() {
    }

    /** The standard profile with that id; the sandbox for an unknown one. */
    public static LanguageProfile byId(String id) {
        // An unknown id falls back to the sandbox rather than failing.
        return Profiles.byId(id).orElse(Profiles.SANDBOX);
    }

    /** {@code base} narrowed to one model's functions; {@code base} itself for no model. */
    public static LanguageProfile forModel(LanguageProfile base, String modelId) {
        // An empty id means no model, so the base is left unnarrowed.
        if (modelId.isEmpty()) {
            return base;
        }
        ContentId model;
        try {
            model = ContentId.parse(modelId);
        } catch (IllegalArgumentException e) {
            // An id that does not parse also leaves the base unnarrowed.
            return base;
        }
        return forKits(base, Set.of(model));
    }

    /** {@code base} narrowed to the functions any of the kits grants. */
    public static LanguageProfile forKits(LanguageProfile base, Set<ContentId> kits) {
        // The TreeSet merges functions granted by several kits and keeps them in a fixed order.
        Set<String> functions = new TreeSet<>();
        for (ContentId kit : kits) {
            functions.addAll(functionsOf(kit));
        }
        // Sorted paths give the same set of kits the same name whatever the set's order: "miner"
        // and "builder" become "builder+miner". No kits gives an empty name and no functions.
        String name = kits.stream().map(ContentId::path).sorted().collect(Collectors.joining("+"));
        return ProfileConverter.forFunctions(base, name, functions);
    }

    /** The kit's functions: its definition's, or the bot API's own list without one. */
    private static Collection<String> functionsOf(ContentId kit) {
        // The definition's list, when there is one, wins over the bot API's list.
        return BuiltinContent.automaton(kit).map(AutomatonDefinition::functions)
                .orElseGet(() -> ProfileConverter.functionsOf(kit));
    }
}
