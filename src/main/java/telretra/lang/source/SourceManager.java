package telretra.lang.source;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/// Owns the source files of one compile or analysis, and gives each an id, counted from zero in
/// the order they are added.
public final class SourceManager {

    private final List<SourceFile> files = new ArrayList<>();

    public SourceFile add(String path, String text) {
        // The id is the file's index in the list. Files are never removed, so an id stays valid
        // for as long as this manager exists.
        var file = new SourceFile(files.size(), path, text);
        files.add(file);
        return file;
    }

    public SourceFile get(int id) {
        // Throws IndexOutOfBoundsException for an unknown id, including -1 from Span.NONE.
        return files.get(id);
    }

    /// The first file added under exactly this path.
    public Optional<SourceFile> find(String path) {
        // A linear scan, since add accepts the same path more than once.
        return files.stream().filter(file -> file.path().equals(path)).findFirst();
    }

    /// The file a span lies in.
    public SourceFile fileOf(Span span) {
        return get(span.sourceId());
    }

    /// Whether a span lies in one of these files: not {@link Span#NONE}, and within its text.
    public boolean contains(Span span) {
        // Only end needs checking against the text, because the Span constructor already ensures 0
        // <= start <= end.
        return span.sourceId() >= 0 && span.sourceId() < files.size()
                && span.end() <= get(span.sourceId()).length();
    }
}
