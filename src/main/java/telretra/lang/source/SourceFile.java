package telretra.lang.source;

/// One source text, with the id and path its {@link SourceManager} gave it. Bundled library
/// headers have paths that start with `<telretra>/`.
public final class SourceFile {

    private final int id;
    private final String path;
    private final String text;
    private final LineMap lineMap;

    SourceFile(int id, String path, String text) {
        this.id = id;
        this.path = path;
        this.text = text;
        // Built once, at creation, so every file's text is scanned for line breaks when the file
        // is added.
        this.lineMap = LineMap.of(text);
    }

    public int id() {
        return id;
    }

    public String path() {
        return path;
    }

    public String text() {
        return text;
    }

    /// The length of the text in characters.
    public int length() {
        return text.length();
    }

    /// The characters a span of this file covers.
    public String textOf(Span span) {
        // Throws if the span falls outside this text. The span's source id is not checked against
        // this file's id.
        return text.substring(span.start(), span.end());
    }

    public LineMap lineMap() {
        return lineMap;
    }
}
