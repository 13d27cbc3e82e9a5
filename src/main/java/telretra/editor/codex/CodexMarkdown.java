package telretra.editor.codex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;

/**
 * The small markdown of codex pages: {@code #} headings, paragraphs, {@code -} bullets, fenced
 * code, inline {@code `code`} (shown without its backticks) and links {@code [text](ns:path)} to
 * other codex pages.
 */
public final class CodexMarkdown {

    private static final Pattern HEADING = Pattern.compile("(#{1,6})\\s+(.*)");
    private static final Pattern BULLET = Pattern.compile("\\s*[-*]\\s+(.*)");
    /**
     * Matches "[text](target)". The text holds no ']', and the target holds no ')' or whitespace,
     * e.g. "[loops](codex:ns:loops)".
     */
    private static final Pattern LINK = Pattern.compile("\\[([^\\]]*)]\\(([^)\\s]*)\\)");
    private static final String FENCE = "```";
    private static final String CODEX_PREFIX = "codex:";

    /** One block of a page. */
    public sealed interface Block permits Heading, Paragraph, Code, Bullet {}

    public record Heading(int level, String text) implements Block {}

    public record Paragraph(List<Span> spans) implements Block {
        public Paragraph {
            spans = List.copyOf(spans);
        }
    }

    /**
     * Code shown as written.
     *
     * @param prelude the page's earlier code, which the fragment may build on; hidden
     */
    public record Code(String text, String prelude) implements Block {}

    /** One bullet item. */
    public record Bullet(List<Span> spans) implements Block {
        public Bullet {
            spans = List.copyOf(spans);
        }
    }

    /** A run of text; a linked run opens the page it names. */
    public record Span(String text, @Nullable ContentId link) {}

    private CodexMarkdown() {
    }

    /** The blocks of a page; each code block's prelude is the code of the blocks before it. */
    public static List<Block> parse(String markdown) {
        List<Block> blocks = new ArrayList<>();
        List<String> paragraph = new ArrayList<>();
        StringBuilder prelude = new StringBuilder();
        List<String> lines = markdown.replace("\r\n", "\n").lines().toList();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String stripped = line.strip();
            Matcher heading = HEADING.matcher(stripped);
            // Bullets are matched on the raw line, so indented bullets count too. Headings are
            // matched on the stripped line.
            Matcher bullet = BULLET.matcher(line);
            // A blank line, fence, heading or bullet ends the open paragraph first, so the blocks
            // keep the page's order.
            if (stripped.isEmpty() || stripped.startsWith(FENCE) || heading.matches() || bullet.matches()) {
                flush(paragraph, blocks);
            }
            if (stripped.startsWith(FENCE)) {
                StringBuilder code = new StringBuilder();
                // This reads up to the closing fence, and the outer i++ then steps past it. An
                // unclosed fence takes the rest of the page.
                for (i++; i < lines.size() && !lines.get(i).strip().startsWith(FENCE); i++) {
                    code.append(lines.get(i)).append('\n');
                }
                // The prelude holds only the code before this block. This block is appended
                // afterwards, so the next code block builds on it.
                blocks.add(new Code(code.toString(), prelude.toString()));
                prelude.append(code);
            } else if (heading.matches()) {
                // The level is the count of '#', from 1 to 6.
                blocks.add(new Heading(heading.group(1).length(), plain(heading.group(2).strip())));
            } else if (bullet.matches()) {
                blocks.add(new Bullet(spans(bullet.group(1).strip())));
            } else if (!stripped.isEmpty()) {
                // The lines of a paragraph are joined with single spaces in flush.
                paragraph.add(stripped);
            }
        }
        flush(paragraph, blocks);
        return List.copyOf(blocks);
    }

    private static void flush(List<String> paragraph, List<Block> blocks) {
        if (!paragraph.isEmpty()) {
            blocks.add(new Paragraph(spans(String.join(" ", paragraph))));
            paragraph.clear();
        }
    }

    /** The runs of one line of text, split at its links. */
    static List<Span> spans(String text) {
        List<Span> spans = new ArrayList<>();
        Matcher link = LINK.matcher(text);
        int at = 0;
        while (link.find()) {
            // The text before a link is skipped when it is empty.
            if (link.start() > at) {
                spans.add(new Span(plain(text.substring(at, link.start())), null));
            }
            spans.add(new Span(plain(link.group(1)), target(link.group(2))));
            at = link.end();
        }
        if (at < text.length()) {
            spans.add(new Span(plain(text.substring(at)), null));
        }
        return spans;
    }

    /** A link's page, or null for a target that names none (a web address, say). */
    private static @Nullable ContentId target(String target) {
        // The "codex:" prefix is optional. "codex:ns:path" and "ns:path" name the same page.
        String id = target.startsWith(CODEX_PREFIX) ? target.substring(CODEX_PREFIX.length()) : target;
        if (id.contains("//")) {
            return null;
        }
        try {
            return ContentId.parse(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String plain(String text) {
        return text.replace("`", "");
    }
}
