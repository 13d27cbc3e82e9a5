package telretra.lang.profile;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/// What a player may use: language features, headers and library or bot API functions, and for
/// each locked item where it unlocks.
///
/// Profiles are cumulative: a profile built by {@link #extending} starts from everything its
/// parent grants, withholds and records. Unlock references are provenance strings such as
/// `chapter:act1.ch3`, `act:2`, `model:telretra:miner` or `none`.
public final class LanguageProfile {

    /**
     * This is an unrestricted builder, so it starts with every feature and lists no header,
     * function or exclusion. allowsHeader and allowsFunction answer true from the flag alone.
     */
    private static final LanguageProfile EVERYTHING = new Builder("sandbox", true).build();

    /// A private copy of the builder this was built from; never changed.
    private final Builder grants;

    private LanguageProfile(Builder builder) {
        // The builder is copied, so later calls on the builder never reach a built profile. The
        // copy is never handed out, so the profile cannot change.
        grants = new Builder(builder.id, builder);
    }

    /// A builder for a profile that grants nothing yet.
    public static Builder builder(String id) {
        return new Builder(id, false);
    }

    /// A builder for a profile that starts from everything `parent` grants and records.
    public static Builder extending(String id, LanguageProfile parent) {
        // The parent's private builder is only read here, since the two-argument constructor
        // copies every collection. The child inherits `unrestricted` as well, so extending
        // everything() stays unrestricted.
        return new Builder(id, parent.grants);
    }

    /// The sandbox profile: every feature, header and function.
    public static LanguageProfile everything() {
        return EVERYTHING;
    }

    public String id() {
        return grants.id;
    }

    /// Whether the feature may be used.
    public boolean allows(LanguageFeature feature) {
        return grants.features.contains(feature);
    }

    /// Whether the library or API function may be called; an excluded function never may.
    public boolean allowsFunction(String name) {
        // The exclusion is tested first, so it overrides both the unrestricted flag and an
        // explicit grant.
        return !grants.excluded.contains(name) && (grants.unrestricted || grants.functions.contains(name));
    }

    /// Whether the header may be included.
    public boolean allowsHeader(String name) {
        // Headers have no exclusion list; an unrestricted profile allows every header.
        return grants.unrestricted || grants.headers.contains(name);
    }

    /// Whether every header and library function is allowed, not only the listed ones.
    public boolean hasUnrestrictedLibrary() {
        return grants.unrestricted;
    }

    /// The granted headers, in the order they were granted.
    public Collection<String> headers() {
        return Collections.unmodifiableSet(grants.headers);
    }

    /// Where each known header unlocks, granted or not.
    public Map<String, String> headerUnlocks() {
        // Header unlock references are kept apart from the granted headers, so they cover locked
        // headers too.
        return Collections.unmodifiableMap(grants.headerUnlocks);
    }

    /// Where the feature unlocks, if recorded.
    public Optional<String> unlockOf(LanguageFeature feature) {
        return Optional.ofNullable(grants.unlocks.get(feature));
    }

    /// Where the function unlocks (for an excluded function, what grants it), if recorded.
    public Optional<String> functionUnlockOf(String name) {
        return Optional.ofNullable(grants.functionUnlocks.get(name));
    }

    /// The feature to suggest in place of a locked one, if any.
    public Optional<LanguageFeature> alternative(LanguageFeature missing) {
        return Optional.ofNullable(grants.alternatives.get(missing));
    }

    @Override
    public String toString() {
        return "LanguageProfile[" + grants.id + "]";
    }

    /// Collects grants and unlock references; {@link #build} takes a copy, so a builder may go on.
    public static final class Builder {

        private final String id;
        private final boolean unrestricted;
        private final Set<LanguageFeature> features;
        private final Set<String> headers;
        private final Set<String> functions;
        private final Set<String> excluded;
        private final Map<LanguageFeature, String> unlocks;
        private final Map<String, String> headerUnlocks;
        private final Map<String, String> functionUnlocks;
        private final Map<LanguageFeature, LanguageFeature> alternatives;

        private Builder(String id, boolean unrestricted) {
            this.id = id;
            this.unrestricted = unrestricted;
            // Features can be added but never removed, so an unrestricted profile allows every
            // feature for good.
            features = unrestricted ? EnumSet.allOf(LanguageFeature.class) : EnumSet.noneOf(LanguageFeature.class);
            headers = new LinkedHashSet<>();
            functions = new LinkedHashSet<>();
            excluded = new LinkedHashSet<>();
            unlocks = new EnumMap<>(LanguageFeature.class);
            headerUnlocks = new LinkedHashMap<>();
            functionUnlocks = new LinkedHashMap<>();
            alternatives = new EnumMap<>(LanguageFeature.class);
        }

        private Builder(String id, Builder from) {
            this.id = id;
            unrestricted = from.unrestricted;
            // the copies keep the enum types: `from` always holds an EnumSet and EnumMaps
            features = EnumSet.copyOf(from.features);
            headers = new LinkedHashSet<>(from.headers);
            functions = new LinkedHashSet<>(from.functions);
            excluded = new LinkedHashSet<>(from.excluded);
            // The EnumMap copy constructor would throw on an empty map of another kind. Given an
            // EnumMap it works even when empty.
            unlocks = new EnumMap<>(from.unlocks);
            headerUnlocks = new LinkedHashMap<>(from.headerUnlocks);
            functionUnlocks = new LinkedHashMap<>(from.functionUnlocks);
            alternatives = new EnumMap<>(from.alternatives);
        }

        /// Records where the feature unlocks, replacing an earlier reference.
        public Builder unlock(LanguageFeature feature, String reference) {
            // This only records where the feature unlocks; it does not grant the feature. A
            // feature may be both granted and carry a reference.
            unlocks.put(feature, reference);
            return this;
        }

        /// Records where the header unlocks, replacing an earlier reference.
        public Builder unlockHeader(String header, String reference) {
            headerUnlocks.put(header, reference);
            return this;
        }

        /// Records where the function unlocks, replacing an earlier reference.
        public Builder unlockFunction(String function, String reference) {
            functionUnlocks.put(function, reference);
            return this;
        }

        public Builder feature(LanguageFeature feature) {
            features.add(feature);
            return this;
        }

        public Builder header(String header) {
            headers.add(header);
            return this;
        }

        public Builder function(String function) {
            functions.add(function);
            return this;
        }

        /**
         * EnumSet.addAll throws NullPointerException on a null element.
         */
        public Builder features(Set<LanguageFeature> added) {
            features.addAll(added);
            return this;
        }

        public Builder headers(List<String> added) {
            headers.addAll(added);
            return this;
        }

        public Builder functions(List<String> added) {
            functions.addAll(added);
            return this;
        }

        /// Withdraws the function even where granted; `owner` is what would grant it (a model
        /// reference, or `none`).
        public Builder excludeFunction(String function, String owner) {
            // The excluded set only grows, and extending copies it, so no descendant profile can
            // allow the function again.
            excluded.add(function);
            // This overwrites any unlock reference given earlier. A later unlockFunction for the
            // same name replaces the owner again.
            functionUnlocks.put(function, owner);
            return this;
        }

        /// Suggests `suggested` where `missing` is locked.
        public Builder alternative(LanguageFeature missing, LanguageFeature suggested) {
            alternatives.put(missing, suggested);
            return this;
        }

        public LanguageProfile build() {
            return new LanguageProfile(this);
        }
    }
}
