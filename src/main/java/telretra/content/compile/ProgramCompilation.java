package telretra.content.compile;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The compile report a terminal, the editor's gutter and the disk mirror share, and the rule for
 * a project file's name.
 */
public final class ProgramCompilation {

    /** A flat C source or header name; the mirror lists only a folder's direct children. */
    private static final Pattern PATH = Pattern.compile("[A-Za-z0-9_-]{1,64}\\.[ch]");

    /**
     * Holds only static rules and record types and is never instantiated.
     */
    private ProgramCompilation() {}

    /**
     * One diagnostic.
     *
     * @param path     the file it is about; empty when it has no place in the sources
     * @param line     its first line, from 1
     * @param column   its first column, from 1
     * @param length   the characters it covers on that line
     * @param code     the diagnostic id, such as {@code E3001}; a {@code W} id is a warning
     * @param message  the message alone
     * @param rendered the full text told to the player: place, message and caret
     */
    public record Entry(String path, int line, int column, int length, boolean error, String code,
            String message, String rendered) {}

    /** A compile's result: whether it succeeded, and its diagnostics in order. */
    public record Report(boolean success, List<Entry> entries) {

        public Report {
            // Copied so the report cannot change after it is built. List.copyOf also rejects null
            // entries.
            entries = List.copyOf(entries);
        }

        /** The lines told to chat, one per diagnostic. */
        public List<String> rendered() {
            return entries.stream().map(Entry::rendered).toList();
        }
    }

    /** Whether a name may be a project file: letters, digits, {@code _} or {@code -}, then .c or .h. */
    public static boolean isValidPath(String path) {
        // For example, "main.c" and "a-b_1.h" match, but "dir/main.c", "main.cpp" and a base name
        // over 64 characters do not.
        return PATH.matcher(path).matches();
    }
}
