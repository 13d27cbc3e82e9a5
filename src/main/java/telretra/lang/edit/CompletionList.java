package telretra.lang.edit;

import java.util.List;

/**
 * The result of a completion request.
 *
 * @param replaceRange the identifier prefix the client replaces when it applies an item
 * @param items        the matching entries
 */
public record CompletionList(Range replaceRange, List<CompletionItem> items) {

    public CompletionList {
        // Copied so the record stays immutable whatever list the engine keeps mutating.
        items = List.copyOf(items);
    }

    /** A list offering nothing, replacing an empty range at the cursor. */
    public static CompletionList empty(Position position) {
        return new CompletionList(Range.at(position), List.of());
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** The number of profile-excluded entries the summary item reports, or {@code 0} when absent. */
    public int lockedCount() {
        // Relies on the summary being appended last by the engine; otherwise this reads the last
        // ordinary item's count.
        return items.isEmpty() ? 0 : items.getLast().lockedCount();
    }

    /** Just the labels, in list order, without the locked summary. */
    public List<String> labels() {
        return items.stream().filter(item -> !item.isLockedSummary()).map(CompletionItem::label).toList();
    }
}
