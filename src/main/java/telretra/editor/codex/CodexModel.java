package telretra.editor.codex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

import telretra.content.model.CodexEntry;
import telretra.content.pack.ContentPack;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;

/**
 * One codex page, ready to show: its title, its blocks, the titles of related entries, and the
 * example the reader can run, with what it should print.
 */
public final class CodexModel {

    private static final MessageKey ABOUT_BODY = new MessageKey("codex.about.body");
    private static final MessageKey ABOUT_CONTACT = new MessageKey("codex.about.contact");
    private static final String DOC_PREFIX = "doc.";
    private static final String SHEET_PREFIX = "codex.";

    private final String title;
    private final List<CodexMarkdown.Block> body;
    private final List<String> related;
    private final @Nullable String example;
    private final @Nullable String expectedOutput;

    private CodexModel(String title, List<CodexMarkdown.Block> body, List<String> related, @Nullable String example,
            @Nullable String expectedOutput) {
        this.title = title;
        this.body = List.copyOf(body);
        this.related = List.copyOf(related);
        this.example = example;
        this.expectedOutput = expectedOutput;
    }

    /** The About page, with a line naming {@code contact} when there is one. */
    public static CodexModel about(Function<MessageKey, String> render, TelretraLocale locale,
            @Nullable String contact) {
        List<CodexMarkdown.Block> body = new ArrayList<>(CodexMarkdown.parse(render.apply(ABOUT_BODY)));
        if (contact != null) {
            body.add(new CodexMarkdown.Paragraph(List.of(
                    new CodexMarkdown.Span(render.apply(ABOUT_CONTACT) + " " + contact, null))));
        }
        return new CodexModel(render.apply(CodexIndexModel.ABOUT_TITLE), body, List.of(), null, null);
    }

    /**
     * An entry's page. Its example, read from the pack, ends the page as code; related are the
     * other entries of its category.
     */
    public static CodexModel of(CodexEntry entry, ContentPack pack, TelretraLocale locale,
            Function<MessageKey, String> render) {
        List<CodexMarkdown.Block> body = new ArrayList<>(CodexMarkdown.parse(render.apply(entry.body())));
        String example = example(entry, pack);
        if (example != null) {
            // The example's prelude is all the page's code joined in order, so it may use what
            // earlier blocks define.
            String prelude = body.stream()
                    .filter(CodexMarkdown.Code.class::isInstance)
                    .map(block -> ((CodexMarkdown.Code) block).text())
                    .collect(Collectors.joining());
            body.add(new CodexMarkdown.Code(example, prelude));
        }
        // Related entries are the others in the same category, sorted by order and then by id. The
        // entry itself is excluded.
        List<String> related = pack.codexEntries().values().stream()
                .filter(other -> other.category().equals(entry.category()) && !other.id().equals(entry.id()))
                .sorted(Comparator.comparingInt(CodexEntry::order).thenComparing(CodexEntry::id))
                .map(other -> render.apply(other.title()))
                .toList();
        return new CodexModel(render.apply(entry.title()), body, related, example,
                example == null ? null : entry.expectedOutput());
    }

    /** The example's source; null when the entry has none or its file does not read. */
    private static @Nullable String example(CodexEntry entry, ContentPack pack) {
        String file = entry.example();
        if (file == null) {
            return null;
        }
        try {
            // The file resolves against the content root of the entry's own namespace. CRLF is
            // normalised to match the parsed markdown.
            return Files.readString(pack.contentRoot(entry.id().namespace()).resolve(file), StandardCharsets.UTF_8)
                    .replace("\r\n", "\n");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The reference sheet under {@code key} in the texts, in the locale or else in English; empty
     * when neither holds it. Its first top heading is the title, else the key's last segment.
     */
    public static Optional<CodexModel> sheet(MessageKey key, Map<TelretraLocale, Map<String, String>> texts,
            TelretraLocale locale) {
        // Only a missing text falls back to English. A blank text in the locale yields empty
        // without trying English.
        String markdown = texts.getOrDefault(locale, Map.of()).get(key.value());
        if (markdown == null) {
            markdown = texts.getOrDefault(TelretraLocale.EN_US, Map.of()).get(key.value());
        }
        if (markdown == null || markdown.isBlank()) {
            return Optional.empty();
        }
        List<CodexMarkdown.Block> body = CodexMarkdown.parse(markdown);
        String title = body.stream()
                .filter(block -> block instanceof CodexMarkdown.Heading heading && heading.level() == 1)
                .map(block -> ((CodexMarkdown.Heading) block).text())
                .findFirst()
                .orElse(lastSegment(key.value()));
        return Optional.of(new CodexModel(title, body, List.of(), null, null));
    }

    /** A page with only a title; pages read the same in every language once built. */
    public static CodexModel empty(String title, TelretraLocale locale) {
        return new CodexModel(title, List.of(), List.of(), null, null);
    }

    /** The sheet of a documentation key: {@code doc.api.bot_dig} reads {@code codex.api.bot_dig}. */
    public static Optional<MessageKey> sheetKeyOf(String docKey) {
        // A key without the "doc." prefix, or "doc." alone, has no sheet.
        if (!docKey.startsWith(DOC_PREFIX) || docKey.length() == DOC_PREFIX.length()) {
            return Optional.empty();
        }
        String key = SHEET_PREFIX + docKey.substring(DOC_PREFIX.length());
        // The derived key must itself be a valid MessageKey, else there is no sheet.
        return MessageKey.isValid(key) ? Optional.of(new MessageKey(key)) : Optional.empty();
    }

    /** What follows the last dot: {@code "c"} for {@code "a.b.c"}. */
    public static String lastSegment(String dotted) {
        // With no dot, lastIndexOf gives -1, so the whole string is returned.
        return dotted.substring(dotted.lastIndexOf('.') + 1);
    }

    /** The lang key that tells why a run of the example failed. */
    public static String failedKey(CodexTry.Failure failure) {
        // For example, UNFINISHED maps to "ui.telretra.codex.try.unfinished".
        return "ui.telretra.codex.try." + failure.name().toLowerCase(Locale.ROOT);
    }

    public String title() {
        return title;
    }

    public List<CodexMarkdown.Block> body() {
        return body;
    }

    /** The titles of the page's sections. */
    public List<String> sections() {
        return body.stream()
                .filter(block -> block instanceof CodexMarkdown.Heading heading && heading.level() > 1)
                .map(block -> ((CodexMarkdown.Heading) block).text())
                .toList();
    }

    /** The titles of related entries. */
    public List<String> related() {
        return related;
    }

    public boolean hasExample() {
        return example != null;
    }

    /** What the example should print; null when the page says nothing of it. */
    public @Nullable String expectedOutput() {
        return expectedOutput;
    }

    @Nullable String example() {
        return example;
    }
}
