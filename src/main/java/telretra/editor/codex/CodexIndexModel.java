package telretra.editor.codex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.model.CodexEntry;
import telretra.content.model.ContentReference;
import telretra.content.model.Mission;
import telretra.i18n.MessageKey;

/** The rows of the codex index: the About page, then every entry by category and order. */
public final class CodexIndexModel {

    /** The About page, listed first and always open. */
    public static final ContentId ABOUT_ID = new ContentId(ContentId.DEFAULT_NAMESPACE, "about");

    static final MessageKey ABOUT_TITLE = new MessageKey("codex.about.title");

    /**
     * One index row.
     *
     * @param lockedBy the title of the mission that opens a locked entry; null when none does
     */
    public record Row(ContentId id, String title, boolean unlocked, @Nullable String lockedBy) {}

    private CodexIndexModel() {
    }

    /** The rows; {@link #open} decides which entries are open. */
    public static List<Row> of(Collection<CodexEntry> entries, Collection<Mission> missions, Predicate<String> seen,
            Function<MessageKey, String> render) {
        Map<ContentId, Mission> byId = new HashMap<>();
        // A later mission with the same id replaces an earlier one.
        missions.forEach(mission -> byId.put(mission.id(), mission));
        List<Row> rows = new ArrayList<>();
        // About comes before the sorted entries. It is always unlocked and has no opener.
        rows.add(new Row(ABOUT_ID, render.apply(ABOUT_TITLE), true, null));
        // The id is the last tie-break, so entries with the same category and order still get a
        // fixed row order.
        entries.stream()
                .sorted(Comparator.comparing(CodexEntry::category).thenComparingInt(CodexEntry::order)
                        .thenComparing(CodexEntry::id))
                .forEach(entry -> {
                    boolean open = open(entry, seen);
                    ContentId mission = entry.mission();
                    Mission opener = mission == null ? null : byId.get(mission);
                    rows.add(new Row(entry.id(), render.apply(entry.title()), open,
                            open || opener == null ? null : render.apply(opener.title())));
                });
        return List.copyOf(rows);
    }

    /**
     * Whether the entry is open: it names no mission, or {@code seen} counts its codex reference or
     * its mission's reference ({@code codex:<id>}, {@code mission:<id>}).
     */
    public static boolean open(CodexEntry entry, Predicate<String> seen) {
        ContentId mission = entry.mission();
        // An entry with no mission is always open. Otherwise either reference, tested in its
        // string form, opens it.
        return mission == null
                || seen.test(new ContentReference(ContentReference.Kind.CODEX, entry.id().toString()).toString())
                || seen.test(new ContentReference(ContentReference.Kind.MISSION, mission.toString()).toString());
    }
}
