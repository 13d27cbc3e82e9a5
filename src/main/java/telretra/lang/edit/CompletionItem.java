package telretra.lang.edit;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * One completion entry.
 *
 * @param label       what the popup shows and, but for a snippet, what is inserted
 * @param kind        what the entry is
 * @param detail      the type or declaration shown beside the label, {@code ""} when none
 * @param docKey      the documentation key of a library function, or {@code null}
 * @param body        a snippet's text (see {@link Snippets}), or {@code null}
 * @param lockedCount the number of locked entries the summary row stands for; {@code 0} on every other entry
 */
public record CompletionItem(String label, CompletionKind kind, String detail, @Nullable String docKey,
                             @Nullable String body, int lockedCount) {

    public static CompletionItem plain(String label, CompletionKind kind, String detail) {
        return new CompletionItem(label, kind, detail, null, null, 0);
    }

    public static CompletionItem documented(String label, CompletionKind kind, String detail, String docKey) {
        return new CompletionItem(label, kind, detail, docKey, null, 0);
    }

    public static CompletionItem snippet(String label, String detail, String body) {
        return new CompletionItem(label, CompletionKind.SNIPPET, detail, null, body, 0);
    }

    /** The last row of a list when the profile locks some matching entries; accepting it opens the skill tree. */
    public static CompletionItem lockedSummary(int count) {
        // The only entry with a nonzero count; its label and detail are empty.
        return new CompletionItem("", CompletionKind.LOCKED_SUMMARY, "", null, null, count);
    }

    public boolean isLockedSummary() {
        return kind == CompletionKind.LOCKED_SUMMARY;
    }

    /** The documentation key, when the entry has one. */
    public Optional<String> documentation() {
        // Empty when docKey is null, as it is for plain entries, snippets and the summary row.
        return Optional.ofNullable(docKey);
    }
}
