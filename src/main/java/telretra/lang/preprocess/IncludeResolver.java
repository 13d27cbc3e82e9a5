package telretra.lang.preprocess;

import java.util.Optional;

import telretra.lang.source.SourceFile;

/// Finds the file that an `#include` (or `#embed`, or `__has_include`) names.
@FunctionalInterface
public interface IncludeResolver {

    /// The file named, looked for from the including file; empty when there is none.
    ///
    /// @param angled whether the name was written `<...>` rather than `"..."`
    Optional<SourceFile> resolve(String name, boolean angled, SourceFile includer);

    /// A resolver that finds nothing.
    static IncludeResolver empty() {
        // Every name resolves to empty, whatever the includer or bracket form.
        return (name, angled, includer) -> Optional.empty();
    }
}
