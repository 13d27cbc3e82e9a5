package telretra.lang.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;
import telretra.lang.types.DataLayout;

/**
 * The editing services of one workspace: completion, hover, definition, references, folding, outline and signature
 * help on its files. Each file is analysed as its own unit, with the other files as includable headers; an analysis
 * is kept until a text it read changes or a file comes or goes, and the last one without errors is kept beside it,
 * so completion still knows a function's locals while its body is half typed.
 *
 * <p>The requests take the editor's current text of the file, which replaces the stored one.
 */
public final class EditingService {

    /** The path prefix of the bundled headers: sources under it are not player code. */
    private static final String BUNDLED = "<telretra>/";

    private final LanguageProfile profile;
    private final PreprocessorOptions options = PreprocessorOptions.defaults();
    /**
     * A TreeMap, so paths are visited in sorted order by otherAnalyses and Workspace.paths.
     */
    private final Map<String, String> files = new TreeMap<>();
    private final Map<String, FileAnalysis> analyses = new HashMap<>();
    /**
     * Only ever replaced by a newer analysis without errors, so it may describe an older text than
     * analyses holds.
     */
    private final Map<String, FileAnalysis> lastClean = new HashMap<>();
    private final Workspace workspace = new Workspace();

    /**
     * @param files   the workspace's texts by path
     * @param profile what the player may use, deciding what completion offers and what it counts as locked
     */
    public EditingService(Map<String, String> files, LanguageProfile profile) {
        this.files.putAll(files);
        this.profile = profile;
    }

    /** Stores a file's new text; analyses are redone when next asked for. */
    public void fileChanged(String path, String text) {
        // The cached analyses are kept; isCurrent decides on the next request whether they still
        // hold.
        files.put(path, text);
    }

    public void fileRemoved(String path) {
        files.remove(path);
        analyses.remove(path);
        lastClean.remove(path);
    }

    public CompletionList complete(String path, String text, Position at) {
        FileAnalysis analysis = analysis(path, text);
        // The offset is measured in the text passed in, which is also the text just stored and
        // analysed.
        return new CompletionEngine(this, analysis, lastClean.get(path)).complete(Positions.toOffset(text, at));
    }

    public Optional<Hover> hover(String path, String text, Position at) {
        return queries(path, text).hover(Positions.toOffset(text, at));
    }

    /** Where the name at {@code at} is defined, in any workspace file or a bundled header. */
    public Optional<Location> definition(String path, String text, Position at) {
        return queries(path, text).definition(Positions.toOffset(text, at));
    }

    /** The uses of the name at {@code at} in this file, in order. */
    public List<Location> references(String path, String text, Position at) {
        return queries(path, text).references(Positions.toOffset(text, at));
    }

    /** The help for the call around {@code at}; empty outside a call. */
    public Optional<SignatureHelp> signatureHelp(String path, String text, Position at) {
        FileAnalysis analysis = analysis(path, text);
        return Signatures.at(this, analysis, lastClean.get(path), Positions.toOffset(text, at));
    }

    /** The function bodies, which can fold. */
    public List<Range> foldingRanges(String path, String text) {
        return queries(path, text).foldingRanges();
    }

    /** The file-scope declarations, tags with their members. */
    public List<DocumentSymbol> outline(String path, String text) {
        return queries(path, text).documentSymbols();
    }

    private SymbolQueries queries(String path, String text) {
        return new SymbolQueries(this, analysis(path, text));
    }

    private FileAnalysis analysis(String path, String text) {
        // Every request first replaces the stored text, so the analysis always reflects the
        // editor's text.
        fileChanged(path, text);
        return analysis(path);
    }

    /** The file's analysis for the current texts, made when they changed since the last one. */
    private FileAnalysis analysis(String path) {
        FileAnalysis analysis = analyses.get(path);
        // Redone when there is none yet, when a text it read changed, or when the set of paths
        // changed.
        if (analysis == null || !analysis.isCurrent(files)) {
            analysis = FileAnalysis.of(path, files, options);
            analyses.put(path, analysis);
            // An analysis with errors leaves the previous clean one in place.
            if (analysis.clean) {
                lastClean.put(path, analysis);
            }
        }
        return analysis;
    }

    // --- for the engines ------------------------------------------------------------------------

    LanguageProfile profile() {
        return profile;
    }

    LibraryIndex library() {
        // The same shared index for every service, built on first use.
        return LibraryIndexes.standard();
    }

    /** A fresh layout: layouts are remembered by declaration id, which each analysis numbers anew. */
    DataLayout layout() {
        return new DataLayout();
    }

    Workspace workspace() {
        return workspace;
    }

    PreprocessorOptions preprocessorOptions() {
        return options;
    }

    /** Whether a source of {@code analysis} is the player's: a workspace file, not a bundled header. */
    boolean isPlayerSource(FileAnalysis analysis, int sourceId) {
        // A negative source id stands for no source and never counts as the player's.
        return sourceId >= 0 && !analysis.sources.get(sourceId).path().startsWith(BUNDLED);
    }

    /** Every other workspace file, each analysed as its own unit. */
    Iterable<FileAnalysis> otherAnalyses(String path) {
        List<FileAnalysis> others = new ArrayList<>();
        // Each path may be re-analysed here if its texts changed, so one call can analyse the
        // whole workspace.
        for (String other : List.copyOf(files.keySet())) {
            if (!other.equals(path)) {
                others.add(analysis(other));
            }
        }
        return others;
    }

    /** Where {@code span} of {@code analysis} is, or {@code null} for no span. */
    @Nullable Location locationOf(FileAnalysis analysis, Span span) {
        if (span.isNone()) {
            return null;
        }
        SourceFile file = analysis.sources.get(span.sourceId());
        return new Location(file.path(), Positions.toRange(file, span));
    }

    /** The workspace's file paths. */
    final class Workspace {

        Iterable<String> paths() {
            // A live view of the paths: files added or removed later show through it.
            return files.keySet();
        }

        boolean contains(String path) {
            return files.containsKey(path);
        }
    }
}
