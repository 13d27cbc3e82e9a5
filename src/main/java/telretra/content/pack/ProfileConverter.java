package telretra.content.pack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import telretra.content.ContentId;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.LanguageProfileData;
import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.api.ApiFunctions;
import telretra.lang.libc.Libc;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;
import telretra.lang.vm.SyscallDescriptor;

/**
 * Converts data profiles into runtime {@link LanguageProfile}s with a computed unlock schedule.
 *
 * <p>Profiles form an inheritance tree: each root and its descendants share one unlock schedule.
 * A feature unlocks by default at the act of its stage, and at the chapter of a profile that
 * declares it; a declared {@code unlocks} mapping places a feature, header or function explicitly.
 */
public final class ProfileConverter {

    private ProfileConverter() {}

    /** Whether the name is a Libc function or an API function. */
    public static boolean isKnownFunction(String name) {
        for (SyscallDescriptor descriptor : Libc.descriptors()) {
            if (descriptor.name().equals(name)) {
                return true;
            }
        }
        return ApiFunctions.ALL.stream().anyMatch(function -> function.name().equals(name));
    }

    /** The sorted names of the API functions available to the given automaton model. */
    public static List<String> functionsOf(ContentId automaton) {
        return ApiFunctions.ALL.stream()
                .filter(function -> function.models().isEmpty()
                        || function.models().contains(automaton.path()))
                .map(ApiFunctionInfo::name)
                .sorted()
                .toList();
    }

    /**
     * Binds a base profile to one automaton's granted function set, excluding every API function
     * the automaton does not grant.
     */
    public static LanguageProfile forModel(LanguageProfile profile, AutomatonDefinition automaton) {
        return forFunctions(profile, automaton.id().path(), Set.copyOf(automaton.functions()));
    }

    /**
     * Binds a base profile to an explicit function set; every API function outside it is excluded,
     * naming the model that would unlock it, or {@code none}.
     */
    public static LanguageProfile forFunctions(LanguageProfile profile, String name, Set<String> functions) {
        var builder = LanguageProfile.extending("%s@%s".formatted(profile.id(), name), profile);
        for (var function : ApiFunctions.ALL) {
            if (!functions.contains(function.name())) {
                // Only the first listed model is named, even when several models would unlock the
                // function.
                var owner = function.models().isEmpty() ? "none" : "model:telretra:" + function.models().getFirst();
                builder.excludeFunction(function.name(), owner);
            }
        }
        return builder.build();
    }

    /** The standard headers behind the {@code c-include} feature. */
    public static boolean isKnownHeader(String name) {
        return StandardHeaders.exists(name);
    }

    /** The runtime id a data id denotes: the bare id for platform content, namespaced otherwise. */
    public static String runtimeId(ContentId id) {
        return id.namespace().equals("telretra") ? id.path() : id.toString();
    }

    /**
     * Converts every profile. Roots are taken in id order, each followed by its descendants;
     * a profile whose parent is outside the set is treated as a root.
     */
    public static Map<ContentId, LanguageProfile> convertAll(Map<ContentId, LanguageProfileData> profiles) {
        Map<ContentId, List<LanguageProfileData>> children = new TreeMap<>();
        List<LanguageProfileData> roots = new ArrayList<>();
        // Iterating a sorted copy fixes the root order and each parent's child order by id, so
        // schedules and output do not depend on the input map's order.
        for (var profile : new TreeMap<>(profiles).values()) {
            var parent = profile.parent();
            // A parent id missing from the set makes the profile a root with its own schedule,
            // instead of leaving it unreachable.
            if (parent == null || !profiles.containsKey(parent)) {
                roots.add(profile);
            } else {
                children.computeIfAbsent(parent, x -> new ArrayList<>()).add(profile);
            }
        }

        Map<ContentId, LanguageProfile> converted = new LinkedHashMap<>();
        for (var root : roots) {
            var chain = new ArrayList<LanguageProfileData>();
            // The seen set makes each id appear once in the chain, so a profile reachable twice is
            // converted once.
            collect(root, children, chain, new TreeSet<>());
            var base = LanguageProfile.builder(runtimeId(root.id()));
            // The schedules are computed once per tree and put on the root builder, so every
            // descendant extending it inherits the same unlock references.
            schedule(chain).forEach(base::unlock);
            headerSchedule(chain).forEach(base::unlockHeader);
            functionSchedule(chain).forEach(base::unlockFunction);
            for (var profile : chain) {
                // A profile whose parent was not yet converted shares the root builder, so its
                // grants land on the root's profile and it is stored under the root's built
                // profile.
                var builder = profile.parent() == null || !converted.containsKey(profile.parent()) ? base
                        : LanguageProfile.extending(runtimeId(profile.id()), converted.get(profile.parent()));
                for (var id : profile.features()) {
                    // Unknown feature ids are skipped silently here and in the schedule, so a typo
                    // drops the feature instead of failing the load.
                    LanguageFeature.byId(id).ifPresent(builder::feature);
                }
                for (var header : profile.headers()) {
                    if (isKnownHeader(header)) {
                        builder.header(header);
                    }
                }
                for (var function : profile.functions()) {
                    if (isKnownFunction(function)) {
                        builder.function(function);
                    }
                }
                for (var suggestion : profile.alternatives().entrySet()) {
                    var missing = LanguageFeature.byId(suggestion.getKey());
                    var suggested = LanguageFeature.byId(suggestion.getValue());
                    // A suggestion is kept only when both ids name real features.
                    if (missing.isPresent() && suggested.isPresent()) {
                        builder.alternative(missing.get(), suggested.get());
                    }
                }
                // The parent is stored before its children because collect adds it to the chain
                // first, which extending relies on.
                converted.put(profile.id(), builder.build());
            }
        }
        return Map.copyOf(converted);
    }

    private static void collect(LanguageProfileData profile, Map<ContentId, List<LanguageProfileData>> children,
                                List<LanguageProfileData> chain, Set<ContentId> seen) {
        // Returning on a repeated id stops the walk on a cycle or a shared child.
        if (!seen.add(profile.id())) {
            return;
        }
        chain.add(profile);
        for (var child : children.getOrDefault(profile.id(), List.of())) {
            collect(child, children, chain, seen);
        }
    }

    /**
     * Every feature's unlock reference. A feature starts at the act of its stage, moves to the
     * chapter of the last profile in the chain declaring it, and an explicit {@code unlocks}
     * mapping overrides both.
     */
    private static Map<LanguageFeature, String> schedule(List<LanguageProfileData> chain) {
        Map<LanguageFeature, String> unlocks = new LinkedHashMap<>();
        for (var feature : LanguageFeature.values()) {
            // Defaults cover every feature, so the map is complete even for features no profile
            // declares.
            unlocks.put(feature, Profiles.actReference(feature.stage().number()));
        }
        for (var profile : chain) {
            var chapter = Profiles.chapterReference(runtimeId(profile.id()));
            for (var id : profile.features()) {
                // Later profiles overwrite earlier ones, so a feature declared by both root and
                // child unlocks at the child's chapter.
                LanguageFeature.byId(id).ifPresent(feature -> unlocks.put(feature, chapter));
            }
        }
        // Explicit mappings run in a separate pass after all declarations, so they win wherever
        // the mapping sits in the chain.
        for (var profile : chain) {
            for (var unlock : profile.unlocks().entrySet()) {
                var feature = LanguageFeature.byId(unlock.getKey());
                // The mapping value is a profile id, turned into that profile's chapter reference.
                feature.ifPresent(found -> unlocks.put(found, Profiles.chapterReference(runtimeId(unlock.getValue()))));
            }
        }
        return unlocks;
    }

    /**
     * Each known header unlocks at the chapter of the first profile in the chain granting it,
     * unless an explicit unlock overrides it.
     */
    private static Map<String, String> headerSchedule(List<LanguageProfileData> chain) {
        Map<String, String> unlocks = new LinkedHashMap<>();
        for (var profile : chain) {
            var chapter = Profiles.chapterReference(runtimeId(profile.id()));
            for (var header : profile.headers()) {
                if (isKnownHeader(header)) {
                    // putIfAbsent keeps the first, nearest-root grant, the opposite of features,
                    // which keep the last.
                    unlocks.putIfAbsent(header, chapter);
                }
            }
        }
        overrides(chain, ProfileConverter::isKnownHeader, unlocks);
        return unlocks;
    }

    /**
     * Each known function unlocks at the chapter of the first profile in the chain granting it;
     * other API functions fall back to their own unlock, and an explicit unlock overrides both.
     */
    private static Map<String, String> functionSchedule(List<LanguageProfileData> chain) {
        Map<String, String> unlocks = new LinkedHashMap<>();
        for (var profile : chain) {
            var chapter = Profiles.chapterReference(runtimeId(profile.id()));
            for (var function : profile.functions()) {
                if (isKnownFunction(function)) {
                    unlocks.putIfAbsent(function, chapter);
                }
            }
        }
        // Functions granted in the chain are already placed, so only ungranted API functions take
        // their own unlock.
        for (var function : ApiFunctions.ALL) {
            unlocks.putIfAbsent(function.name(), function.unlock());
        }
        overrides(chain, ProfileConverter::isKnownFunction, unlocks);
        return unlocks;
    }

    private static void overrides(List<LanguageProfileData> chain, Predicate<String> known,
                                  Map<String, String> unlocks) {
        for (var profile : chain) {
            for (var unlock : profile.unlocks().entrySet()) {
                // The predicate filters one shared unlocks map, so a key counts as a header
                // override, a function override, or both, depending on which check it passes.
                if (known.test(unlock.getKey())) {
                    unlocks.put(unlock.getKey(), Profiles.chapterReference(runtimeId(unlock.getValue())));
                }
            }
        }
    }
}
