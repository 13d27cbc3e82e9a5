package telretra.lang.preprocess;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;

/// Resolves includes against files given as texts by path, such as a workspace's files. A file
/// joins the source manager when it is first included, and later includes find the same
/// {@link SourceFile}.
public final class InMemoryIncludeResolver implements IncludeResolver {

    private final SourceManager sources;
    private final Map<String, String> files;
    private final List<String> directories;
    private final Map<String, SourceFile> added = new HashMap<>();

    private InMemoryIncludeResolver(SourceManager sources, Map<String, String> files, List<String> directories) {
        this.sources = sources;
        // Copies, so later changes to the caller's maps and lists do not change lookups.
        this.files = Map.copyOf(files);
        this.directories = List.copyOf(directories);
    }

    /// A resolver over `headers` (path to text). A quoted name is looked for beside the including
    /// file, then as a path from the root, then in each of `directories`; an angled name only in
    /// `directories`.
    public static InMemoryIncludeResolver ofHeaders(SourceManager sources, Map<String, String> headers,
                                                    List<String> directories) {
        return new InMemoryIncludeResolver(sources, headers, directories);
    }

    @Override
    public Optional<SourceFile> resolve(String name, boolean angled, SourceFile includer) {
        List<String> candidates = new ArrayList<>();
        if (!angled) {
            // With no `/` in the path, `lastIndexOf` gives -1 and the prefix is empty. `src/a.c`
            // including `b.h` tries `src/b.h` first.
            int slash = includer.path().lastIndexOf('/');
            candidates.add(includer.path().substring(0, slash + 1) + name);
            candidates.add(name);
        }
        for (String directory : directories) {
            candidates.add(directory + "/" + name);
        }
        // The first candidate that exists wins, so the including file's directory takes precedence
        // over the root and then the directories in the order given.
        for (String candidate : candidates) {
            String path = normalize(candidate);
            if (path != null && files.containsKey(path)) {
                // `computeIfAbsent` adds each path to the source manager once; later includes get
                // the same `SourceFile`.
                return Optional.of(added.computeIfAbsent(path, p -> sources.add(p, files.get(p))));
            }
        }
        return Optional.empty();
    }

    /// The path with `.` and `..` segments and empty segments resolved; null when it climbs
    /// above the root.
    private static String normalize(String path) {
        Deque<String> segments = new ArrayDeque<>();
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                // A candidate that climbs above the root, such as `../x.h` from a top-level file,
                // is skipped rather than reported.
                if (segments.pollLast() == null) {
                    return null;
                }
            } else if (!segment.isEmpty() && !segment.equals(".")) {
                segments.addLast(segment);
            }
        }
        // Leading and repeated slashes and `.` vanish: `/a//b/./c.h` becomes `a/b/c.h`.
        return String.join("/", segments);
    }
}
