package telretra.lang.mirror;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/// The folder names of the disk mirror, and the checks that keep it inside its root.
public final class MirrorPaths {

    private MirrorPaths() {
    }

    /// A name safe as one folder on every file system: each character outside `A-Z a-z 0-9 . _ -`
    /// becomes `_`, as does a leading or trailing `.`; an empty name is `_`. So the result never
    /// names another folder (`..`, `/x`, `C:`).
    public static String sanitize(String name) {
        StringBuilder out = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // A dot is kept only inside the name; for example `..` becomes `__` and `.` becomes
            // `_`.
            boolean safe = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || c == '_' || c == '-' || c == '.' && i != 0 && i != name.length() - 1;
            out.append(safe ? c : '_');
        }
        // Only an empty input leaves the builder empty; every input character yields one output
        // character.
        return out.isEmpty() ? "_" : out.toString();
    }

    /// The folder of a mission, such as `telretra_act1_first_steps` for
    /// `telretra:act1/first_steps`.
    public static String missionSlug(String namespace, String path) {
        // Slashes in the path become `_` before sanitizing, so the slug is always a single folder
        // name.
        return sanitize(namespace + "_" + path.replace('/', '_'));
    }

    /// The folder of a Terminal outside missions, by its dimension and position, such as
    /// `minecraft_overworld_10_64_-3`.
    public static String terminalSlug(String dimensionNamespace, String dimensionPath, int x, int y, int z) {
        // `-` is a safe character, so a negative coordinate keeps its sign, as in `_-3`.
        return missionSlug(dimensionNamespace, dimensionPath) + "_" + x + "_" + y + "_" + z;
    }

    /// `root` with each segment, sanitised, as one folder below it: always inside `root`, and the
    /// same path for the same arguments.
    public static Path resolveInside(Path root, String[] segments) {
        Path path = root;
        for (String segment : segments) {
            // A sanitized segment has no separator and is never `.`, `..` or empty, so each step
            // goes exactly one level down.
            path = path.resolve(sanitize(segment));
        }
        return path;
    }

    /// The first folder from below `root` down to `directory` itself that is a symbolic link;
    /// null when there is none.
    ///
    /// @throws IllegalArgumentException when `directory` is not inside `root`
    public static @Nullable Path linkedComponent(Path root, Path directory) {
        // Path.startsWith compares whole name elements, not text, so `/a/bc` is not inside `/a/b`.
        if (!directory.startsWith(root)) {
            throw new IllegalArgumentException(directory + " is not inside " + root);
        }
        Path path = root;
        // Only the names below root are checked; root itself is never tested for being a link.
        for (int i = root.getNameCount(); i < directory.getNameCount(); i++) {
            path = path.resolve(directory.getName(i));
            if (Files.isSymbolicLink(path)) {
                return path;
            }
        }
        return null;
    }
}
