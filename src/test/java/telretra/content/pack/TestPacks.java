/*
 * Loads the pack under BUILTIN_ROOT on the first builtin() call and returns that same instance on
 * every later call.
 */
package telretra.content.pack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

/** The built-in pack, loaded once for the tests. */
public final class TestPacks {

    public static final Path BUILTIN_ROOT = Path.of("src/main/resources/resourcepacks/telretra-core");

    private static ContentPack builtin;

    private TestPacks() {
    }

    /**
     * Synchronized so concurrent callers trigger a single load; an IOException is rethrown
     * unchecked and leaves the field null.
     */
    public static synchronized ContentPack builtin() {
        if (builtin == null) {
            try {
                builtin = ContentPack.load(BUILTIN_ROOT);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return builtin;
    }
}
