package telretra.content;

import java.util.Comparator;
import java.util.regex.Pattern;

/**
 * The namespaced id of every piece of content, item, block and entity type: {@code namespace:path}.
 * Ordered by namespace, then path.
 */
public record ContentId(String namespace, String path) implements Comparable<ContentId> {

    /** The namespace of an id written without one. */
    public static final String DEFAULT_NAMESPACE = "telretra";

    /**
     * The namespace may not hold '/' while the path may, so "a:b/c" is accepted and "a/b:c" is
     * rejected. Neither part may be empty.
     */
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");
    private static final Comparator<ContentId> ORDER =
            Comparator.comparing(ContentId::namespace).thenComparing(ContentId::path);

    /**
     * @throws IllegalArgumentException when either part is empty or holds a character that no
     *     identifier may hold
     */
    public ContentId {
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches()) {
            throw new IllegalArgumentException("Not a content id: " + namespace + ":" + path);
        }
    }

    /**
     * Reads {@code namespace:path}, or a bare path in the {@link #DEFAULT_NAMESPACE}.
     *
     * @throws IllegalArgumentException on malformed text
     */
    public static ContentId parse(String text) {
        // Splits at the first colon only. In "x:a:b" the path is "a:b", which the path pattern
        // rejects. ":stone" fails on its empty namespace, and "" fails on its empty path.
        int colon = text.indexOf(':');
        return colon < 0
                ? new ContentId(DEFAULT_NAMESPACE, text)
                : new ContentId(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public int compareTo(ContentId other) {
        // Orders by namespace first, so every id of one namespace sorts before any id of the next.
        return ORDER.compare(this, other);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
