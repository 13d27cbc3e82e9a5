package telretra.content.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntUnaryOperator;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.i18n.MessageKey;

/**
 * A code snippet the library holds, taught by Code Scrolls.
 *
 * @param codeFile its code, a file under the pack's content root
 * @param model    the bot type whose functions it needs; null (or the miner) for none
 */
public record Snippet(
        ContentId id,
        MessageKey title,
        MessageKey text,
        String codeFile,
        @Nullable ContentId model,
        Rarity rarity) {

    /** How often a scroll teaches it; starters are known from the start. */
    public enum Rarity {
        /**
         * Weight 0 keeps starters out of every pick. A common snippet is three times as likely as
         * a rare one.
         */
        STARTER(0),
        COMMON(3),
        RARE(1);

        private final int weight;

        Rarity(int weight) {
            this.weight = weight;
        }

        public int weight() {
            return weight;
        }
    }

    /**
     * A snippet a scroll teaches: one not known yet and not a starter, picked with the weight of
     * its rarity; empty when none is left.
     *
     * @param known  the ids already known
     * @param random a number from 0 up to the bound it is given
     */
    public static Optional<Snippet> pick(Collection<Snippet> snippets, Set<String> known, IntUnaryOperator random) {
        List<Snippet> open = new ArrayList<>();
        int total = 0;
        // Sorting by id makes the same random number pick the same snippet, whatever order the
        // collection has.
        for (Snippet snippet : snippets.stream().sorted(Comparator.comparing(Snippet::id)).toList()) {
            if (snippet.rarity().weight() > 0 && !known.contains(snippet.id().toString())) {
                open.add(snippet);
                total += snippet.rarity().weight();
            }
        }
        if (open.isEmpty()) {
            return Optional.empty();
        }
        // Example: open common A, rare B and common C give a total of 7. Tickets 0 to 2 pick A, 3
        // picks B, and 4 to 6 pick C.
        int ticket = random.applyAsInt(total);
        for (Snippet snippet : open) {
            ticket -= snippet.rarity().weight();
            if (ticket < 0) {
                return Optional.of(snippet);
            }
        }
        // Reached only when the number is total or more; it then lands on the last open snippet.
        return Optional.of(open.getLast());
    }
}
