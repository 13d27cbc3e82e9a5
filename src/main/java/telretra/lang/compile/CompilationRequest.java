package telretra.lang.compile;

import java.util.function.IntPredicate;

import telretra.lang.libc.StandardHeaders;
import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;

/**
 * What to compile: the main file of the unit, the sources that own it, the options, the profile
 * that gates the player's sources and the resolver of includes.
 *
 * @param playerSources which source ids are the player's own, the ones the profile gates
 */
public record CompilationRequest(SourceFile main, SourceManager sources, CompilerOptions options,
        LanguageProfile profile, IntPredicate playerSources, IncludeResolver includes) {

    /** The prefix of the bundled headers' paths. */
    private static final String BUNDLED = "<telretra>/";

    /**
     * A request under the sandbox profile, every source outside the bundled headers the player's,
     * with the bundled headers alone to include.
     */
    public static CompilationRequest of(SourceFile main, SourceManager sources, CompilerOptions options) {
        // Any source whose path does not start with the bundled prefix counts as the player's. A
        // negative id is never the player's, so a span with no place is never gated.
        return new CompilationRequest(main, sources, options, LanguageProfile.everything(),
                id -> id >= 0 && !sources.get(id).path().startsWith(BUNDLED),
                StandardHeaders.withWorkspace(sources, IncludeResolver.empty()));
    }

    /**
     * Records are immutable, so a change yields a copy that keeps every other component.
     */
    public CompilationRequest withProfile(LanguageProfile profile, IntPredicate playerSources) {
        return new CompilationRequest(main, sources, options, profile, playerSources, includes);
    }

    public CompilationRequest withIncludes(IncludeResolver includes) {
        return new CompilationRequest(main, sources, options, profile, playerSources, includes);
    }
}
