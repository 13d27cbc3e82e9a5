package telretra.lang.edit;

import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.source.SourceManager;

/** Makes the include resolver of one analysis, adding the files it finds to that analysis's sources. */
@FunctionalInterface
public interface IncludeResolverFactory {

    /**
     * Each file found is added to sources, so spans of the analysis refer into that manager.
     */
    IncludeResolver create(SourceManager sources);
}
