package telretra.lang.profile;

import java.util.Set;
import java.util.TreeSet;

import telretra.lang.compile.CompilationResult;

/// The profile construct ids of the language features a compiled program uses.
public final class ConstructIds {

    private ConstructIds() {
    }

    /// The ids of the features the player's sources use, as {@link LanguageFeature#byId} reads them.
    public static Set<String> of(CompilationResult.Success success) {
        // A feature used many times gives one id. The ids come out sorted, whatever order the
        // usages were found in.
        Set<String> ids = new TreeSet<>();
        for (FeatureUsage usage : success.usages()) {
            ids.add(usage.feature().id());
        }
        return ids;
    }
}
