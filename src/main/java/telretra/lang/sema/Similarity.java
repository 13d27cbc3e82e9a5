package telretra.lang.sema;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Finds the name a misspelt one most likely meant. */
final class Similarity {

    private Similarity() {
    }

    /**
     * The candidate nearest to {@code name} by edit distance, if it is within a third of the name's
     * length (at least one edit); the first of equally near ones.
     */
    static @Nullable String closest(String name, List<String> candidates) {
        // For example, a 10-character name allows 3 edits, and names of up to 5 characters allow
        // 1.
        int limit = Math.max(1, name.length() / 3);
        String best = null;
        // Starting one past the limit rejects anything farther than the limit. The strict
        // comparison below keeps the first of equally near candidates.
        int bestDistance = limit + 1;
        for (String candidate : candidates) {
            int distance = distance(name, candidate);
            // An exact match is never suggested, even when it is the only candidate.
            if (distance < bestDistance && !candidate.equals(name)) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Edits (insert, delete, replace, swap two neighbours) that turn {@code a} into {@code b}. */
    private static int distance(String a, String b) {
        // d[i][j] is the distance between the first i characters of a and the first j of b. Row
        // and column zero hold i + j, the cost of pure inserts or deletes.
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) {
            for (int j = 0; j <= b.length(); j++) {
                if (i == 0 || j == 0) {
                    d[i][j] = i + j;
                    continue;
                }
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(d[i - 1][j - 1] + cost, Math.min(d[i - 1][j], d[i][j - 1]) + 1);
                // Swapping two neighbours costs one edit, so "teh" to "the" is 1, not 2.
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
                }
            }
        }
        return d[a.length()][b.length()];
    }
}
