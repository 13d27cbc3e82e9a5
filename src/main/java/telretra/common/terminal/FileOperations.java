package telretra.common.terminal;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import telretra.common.config.TelretraConfig;
import telretra.content.compile.ProgramCompilation;

/**
 * The rules a project's files keep: valid flat names, at most {@link #MAX_FILES} files, a size
 * limit per file, and an entry file that stays.
 */
public final class FileOperations {

    /** The most files one project holds. */
    public static final int MAX_FILES = 8;

    /** The entry file, which is never renamed or deleted. */
    private static final String MAIN_FILE = "main.c";

    private static final String INVALID_KEY = "ui.telretra.file.invalid_name";
    private static final String TOO_MANY_KEY = "ui.telretra.file.too_many";
    private static final String TOO_LARGE_KEY = "ui.telretra.file.too_large";
    private static final String EXISTS_KEY = "ui.telretra.file.exists";
    private static final String MISSING_KEY = "ui.telretra.file.missing";
    private static final String MAIN_KEY = "ui.telretra.file.main";

    /** Why an operation is refused: a translatable key and its arguments. */
    public record Refusal(String key, List<Object> arguments) {

        public Refusal {
            arguments = List.copyOf(arguments);
        }

        static Optional<Refusal> of(String key, Object... arguments) {
            // The arguments are fixed at refusal time; a null argument throws.
            return Optional.of(new Refusal(key, List.of(arguments)));
        }
    }

    private FileOperations() {
    }

    /** A write of {@code length} characters to {@code path}, new or an overwrite. */
    public static Optional<Refusal> refuseWrite(Set<String> existing, String path, int length, TelretraConfig config) {
        // The name is checked before count and size, so a bad name always reports as invalid.
        if (!ProgramCompilation.isValidPath(path)) {
            return Refusal.of(INVALID_KEY, path);
        }
        // Overwriting an existing file never counts against the limit. A new file is refused once
        // eight exist.
        if (!existing.contains(path) && existing.size() >= MAX_FILES) {
            return Refusal.of(TOO_MANY_KEY, MAX_FILES);
        }
        // The length is in characters, compared with the configured limit.
        if (length > config.maxFileChars()) {
            return Refusal.of(TOO_LARGE_KEY, path, config.maxFileChars());
        }
        return Optional.empty();
    }

    public static Optional<Refusal> refuseCreate(Set<String> existing, String path) {
        // Existence is checked first, so an existing name reports EXISTS before any other rule.
        if (existing.contains(path)) {
            return Refusal.of(EXISTS_KEY, path);
        }
        // Creating is a write of empty content, so the name and count rules apply to it too.
        return refuseWrite(existing, path, 0, TelretraConfig.current());
    }

    public static Optional<Refusal> refuseRename(Set<String> existing, String from, String to) {
        if (!existing.contains(from)) {
            return Refusal.of(MISSING_KEY, from);
        }
        // Checked after existence, so a missing file reports MISSING first, even one named main.c.
        if (from.equals(MAIN_FILE)) {
            return Refusal.of(MAIN_KEY, from);
        }
        if (!ProgramCompilation.isValidPath(to)) {
            return Refusal.of(INVALID_KEY, to);
        }
        // A rename leaves the count unchanged, so MAX_FILES is not checked. Renaming a file to its
        // own name is refused as existing.
        return existing.contains(to) ? Refusal.of(EXISTS_KEY, to) : Optional.empty();
    }

    public static Optional<Refusal> refuseDelete(Set<String> existing, String path) {
        if (!existing.contains(path)) {
            return Refusal.of(MISSING_KEY, path);
        }
        // The entry file cannot be deleted.
        return path.equals(MAIN_FILE) ? Refusal.of(MAIN_KEY, path) : Optional.empty();
    }
}
