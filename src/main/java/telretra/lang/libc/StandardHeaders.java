package telretra.lang.libc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;

/// The bundled headers: the C library's and the bot API's. A header named `stdio.h` joins the
/// source manager as `<telretra>/stdio.h` when it is first included, and later includes find the
/// same file. A function they declare but nobody defines is a syscall that the host provides.
public final class StandardHeaders implements IncludeResolver {

    /// The prefix of every bundled header's path: sources under it are not player code.
    private static final String PREFIX = "<telretra>/";

    private static final List<String> NAMES = List.of(
            "assert.h", "errno.h", "limits.h", "stdarg.h", "stdbool.h", "stddef.h", "stdint.h",
            "stdio.h", "string.h", "time.h", "telretra/blocks.h", "telretra/bot.h", "telretra/world.h");

    /**
     * Read once, when the class initializes.
     */
    private static final Map<String, String> TEXTS = load();

    private final SourceManager sources;
    private final Map<String, SourceFile> added = new HashMap<>();

    public StandardHeaders(SourceManager sources) {
        this.sources = sources;
    }

    /// The bundled headers first, then `workspace`: a workspace file never hides a bundled one.
    public static IncludeResolver withWorkspace(SourceManager sources, IncludeResolver workspace) {
        StandardHeaders standard = new StandardHeaders(sources);
        // The workspace is only asked when the name is not bundled.
        return (name, angled, includer) -> standard.resolve(name, angled, includer)
                .or(() -> workspace.resolve(name, angled, includer));
    }

    /// Every bundled header's name, as an include writes it.
    public static List<String> names() {
        return NAMES;
    }

    /// Whether `name` (as written in an include, such as `telretra/bot.h`) is a bundled header.
    public static boolean exists(String name) {
        // TEXTS holds exactly NAMES, since load fails on any missing header.
        return TEXTS.containsKey(name);
    }

    /// Both `<name>` and `"name"` find a bundled header.
    @Override
    public Optional<SourceFile> resolve(String name, boolean angled, SourceFile includer) {
        String text = TEXTS.get(name);
        if (text == null) {
            return Optional.empty();
        }
        // Each header joins the source manager at most once per instance, so repeated includes
        // return the same SourceFile. `angled` and `includer` do not affect the result.
        return Optional.of(added.computeIfAbsent(name, n -> sources.add(PREFIX + n, text)));
    }

    private static Map<String, String> load() {
        Map<String, String> texts = new HashMap<>();
        for (String name : NAMES) {
            // `telretra/bot.h` is read from `/telretra/libc/telretra/bot.h` on the class path.
            try (InputStream in = StandardHeaders.class.getResourceAsStream("/telretra/libc/" + name)) {
                if (in == null) {
                    // A missing resource fails class initialization, not a single include.
                    throw new IllegalStateException("Bundled header missing: " + name);
                }
                texts.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return Map.copyOf(texts);
    }
}
