package telretra.lang.mirror;

import java.util.regex.Pattern;

/// The names a mirror folder gives its own bookkeeping files, beside the project's files.
///
/// - A backup, the disk copy of `name` set aside before the game overwrote it, is
///   `name + BACKUP + "-" + n`, such as `main.c.backup-1`.
/// - A tombstone, the disk copy of `name` set aside after the file was deleted in game, is
///   `name + TOMBSTONE + "-" + n`, such as `main.c.deleted-2`.
///
/// `n` counts from 1 and takes the first number not yet on disk, so no bookkeeping file is ever
/// overwritten. Such files are never imported into a project.
///
/// The folder `RECORD` holds, under each file's name, the text the game last wrote or read for it,
/// so that a copy the game wrote itself is known as its own in a later run too. No project file
/// takes its name, and the folder's files are never watched.
public final class MirrorLayout {

    public static final String RECORD = ".synced";

    public static final String BACKUP = ".backup";

    public static final String TOMBSTONE = ".deleted";

    /**
     * At least one character must precede the suffix, and `n` has no leading zero. So
     * `x.backup-01`, `x.backup-0` and a bare `.backup-1` do not match.
     */
    private static final Pattern LAYOUT = Pattern.compile(
            ".+(" + Pattern.quote(BACKUP) + "|" + Pattern.quote(TOMBSTONE) + ")-[1-9][0-9]*");

    private MirrorLayout() {
    }

    /// Whether `name`, a file name in a mirror folder, is a backup or a tombstone.
    public static boolean isLayoutPath(String name) {
        // matches() needs the whole name to fit, so a suffix in mid-name does not count.
        return LAYOUT.matcher(name).matches();
    }
}
