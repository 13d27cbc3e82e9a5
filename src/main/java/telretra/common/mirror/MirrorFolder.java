package telretra.common.mirror;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

import telretra.common.TelretraMod;
import telretra.common.config.TelretraConfig;
import telretra.common.terminal.FileOperations;
import telretra.common.terminal.ProgramCompiler;
import telretra.lang.mirror.MirrorLayout;
import telretra.lang.mirror.MirrorPaths;

/**
 * The disk side of one mirror folder: writes a Terminal's files out, reads edits back in, and
 * never loses a disk copy. A copy the game would overwrite after it changed behind the mirror's
 * back is first backed up, and the copy of a file deleted in game is tombstoned (renamed aside,
 * as {@link MirrorLayout} names them); a deletion on disk is never imported.
 *
 * <p>It remembers the text each file had when last synced, to tell an edit from the echo of its
 * own write, and keeps that record in the folder's {@link MirrorLayout#RECORD} folder, so that it
 * outlives a restart. Server thread only.</p>
 */
public final class MirrorFolder {

    private static final String INVALID_KEY = "ui.telretra.file.invalid_name";
    private static final String TOO_LARGE_KEY = "ui.telretra.mirror.refused.too_large";
    private static final String NOT_TEXT_KEY = "ui.telretra.mirror.refused.not_text";

    /** What reading one disk file gave. */
    public sealed interface Pulled permits Text, Refused, Unreadable, Absent, Echo {}

    /** An edit to import. */
    public record Text(String text) implements Pulled {}

    /** A file no Terminal takes; {@code key} is told with the file's name. */
    public record Refused(String key) implements Pulled {}

    /** A read that failed, perhaps only for now. */
    public record Unreadable(String reason) implements Pulled {}

    public record Absent() implements Pulled {}

    /** The text this mirror last synced: its own write, seen again. */
    public record Echo() implements Pulled {}

    /** Disk copies set aside by a push, file name to the name they were kept under. */
    public record Pushed(Map<String, String> tombstoned, Map<String, String> backedUp) {}

    /**
     * A first sync: files imported from disk, disk copies backed up, and disk files that stay
     * on disk only.
     */
    public record Reconciled(Map<String, String> imported, Map<String, String> backedUp, Collection<String> extra) {}

    private final Path directory;
    /**
     * File name to the text last synced; the record folder holds one file of that text per name.
     */
    private final Map<String, String> synced = new HashMap<>();
    private final Path record;

    public MirrorFolder(Path directory) {
        this.directory = directory;
        this.record = directory.resolve(MirrorLayout.RECORD);
        try (Stream<Path> copies = Files.list(record)) {
            for (Path copy : (Iterable<Path>) copies::iterator) {
                // A read that fails partway leaves the copies read before it in place.
                synced.put(String.valueOf(copy.getFileName()), Files.readString(copy, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // No record yet, or one that cannot be read: every disk copy counts as never synced.
        }
    }

    public Path directory() {
        return directory;
    }

    /** Writes every file out, tombstoning synced files the project no longer holds. */
    public Pushed push(Map<String, String> files) throws IOException {
        Files.createDirectories(directory);
        Map<String, String> tombstoned = new TreeMap<>();
        // Copied because tombstone removes names from synced during the loop.
        for (String name : List.copyOf(synced.keySet())) {
            if (!files.containsKey(name)) {
                tombstone(name).ifPresent(grave -> tombstoned.put(name, grave));
            }
        }
        Map<String, String> backedUp = new TreeMap<>();
        for (Map.Entry<String, String> entry : files.entrySet()) {
            String name = entry.getKey();
            Path file = file(name);
            if (Files.isRegularFile(file)) {
                byte[] disk = Files.readAllBytes(file);
                // Already equal on disk: nothing is written, only the sync is recorded.
                if (Arrays.equals(disk, entry.getValue().getBytes(StandardCharsets.UTF_8))) {
                    remember(name, entry.getValue());
                    continue;
                }
                // Changed since the last sync, or never synced: the disk's copy is kept aside.
                String last = synced.get(name);
                // A disk copy equal to the last sync was not edited, so it is overwritten without
                // a backup.
                if (last == null || !Arrays.equals(disk, last.getBytes(StandardCharsets.UTF_8))) {
                    backup(name).ifPresent(copy -> backedUp.put(name, copy));
                }
            }
            Files.writeString(file, entry.getValue(), StandardCharsets.UTF_8);
            remember(name, entry.getValue());
        }
        return new Pushed(tombstoned, backedUp);
    }

    /**
     * The first sync of a Terminal: an untouched template project takes the disk's files (as
     * many as it has room for), any other keeps its own; then the project is pushed. A disk file
     * equal to the project's copy is an echo, synced by that push rather than imported.
     */
    public Reconciled reconcile(Map<String, String> files, boolean templateOnly) throws IOException {
        Files.createDirectories(directory);
        Map<String, String> imported = new TreeMap<>();
        List<String> extra = new ArrayList<>();
        // Zero or negative when the project is full; then only files the project already holds can
        // be imported.
        int room = FileOperations.MAX_FILES - files.size();
        for (String name : projectNames()) {
            boolean known = files.containsKey(name);
            // Only a Text that differs from the project's copy is imported; an echo, refusal,
            // absence or unreadable file keeps the project's copy, or counts as extra when the
            // project lacks the name.
            if (templateOnly && (known || room > 0) && pull(name) instanceof Text text
                    && !text.text().equals(files.get(name))) {
                // Replacing a file the project holds takes no room.
                room -= known ? 0 : 1;
                imported.put(name, text.text());
            } else if (!known) {
                extra.add(name);
            }
        }
        Map<String, String> project = new TreeMap<>(files);
        project.putAll(imported);
        // The imported texts now match the disk, so the push only records them; disk copies that
        // differ from the project are backed up first.
        return new Reconciled(imported, push(project).backedUp(), extra);
    }

    /** Reads one disk file for import. Never throws. */
    public Pulled pull(String name) {
        // The mirror's own bookkeeping files are never imported.
        if (MirrorLayout.isLayoutPath(name) || !ProgramCompiler.isValidPath(name)) {
            return new Refused(INVALID_KEY);
        }
        Path file = file(name);
        int max = TelretraConfig.current().maxFileChars();
        try {
            if (!Files.isRegularFile(file)) {
                return new Absent();
            }
            // A character takes at most three bytes, so a larger file is refused unread.
            if (Files.size(file) > 3L * max) {
                return new Refused(TOO_LARGE_KEY);
            }
            // A fresh decoder reports malformed input instead of replacing it, so a file that is
            // not UTF-8 is refused as not text.
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Files.readAllBytes(file)))
                    .toString();
            // The length counts UTF-16 units, the same measure the maximum is checked in.
            if (text.length() > max) {
                return new Refused(TOO_LARGE_KEY);
            }
            return text.equals(synced.get(name)) ? new Echo() : new Text(text);
        } catch (CharacterCodingException e) {
            return new Refused(NOT_TEXT_KEY);
        } catch (NoSuchFileException e) {
            // The file went away between the check and the read.
            return new Absent();
        } catch (IOException | RuntimeException e) {
            // Wrapped because the exception's message may be null.
            return new Unreadable(String.valueOf(e.getMessage()));
        }
    }

    /** Records {@code text} as what the disk and the Terminal now share for {@code name}. */
    public void markSynced(String name, String text) {
        try {
            remember(name, text);
        } catch (IOException e) {
            TelretraMod.LOGGER.warn("mirror: cannot record {} in {}: {}", name, record, e.getMessage());
        }
    }

    /** Keeps {@code text} as what was last synced for {@code name}, here and in the record. */
    private void remember(String name, String text) throws IOException {
        // Map.put returns the previous text, so the record file is written only when the text
        // changes, including the first time.
        if (!text.equals(synced.put(name, text))) {
            Files.createDirectories(record);
            Files.writeString(record.resolve(name), text, StandardCharsets.UTF_8);
        }
    }

    /** Renames the disk copy of a file deleted in game aside; empty when there is none. */
    public Optional<String> tombstone(String name) throws IOException {
        Path file = file(name);
        Optional<String> grave = Optional.empty();
        if (Files.isRegularFile(file)) {
            grave = Optional.of(free(name, MirrorLayout.TOMBSTONE));
            // The target name is free, so the move does not meet an existing file.
            Files.move(file, file(grave.get()));
        }
        // The sync is forgotten even when there was no disk copy to rename.
        synced.remove(name);
        Files.deleteIfExists(record.resolve(name));
        return grave;
    }

    /** Copies the disk copy of a file aside before the game overwrites it; empty when there is none. */
    public Optional<String> backup(String name) throws IOException {
        Path file = file(name);
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        String copy = free(name, MirrorLayout.BACKUP);
        // Copied, not moved, so the file stays in place for the write that follows.
        Files.copy(file, file(copy));
        return Optional.of(copy);
    }

    /** The folder's files that could be project files, sorted. */
    private List<String> projectNames() throws IOException {
        try (Stream<Path> children = Files.list(directory)) {
            // Sorted, so reconcile spends its room on the earliest names first.
            return children.filter(Files::isRegularFile).map(child -> String.valueOf(child.getFileName()))
                    .filter(ProgramCompiler::isValidPath).sorted().toList();
        }
    }

    /** The first bookkeeping name for {@code name} not yet on disk. */
    private String free(String name, String suffix) {
        int n = 1;
        // Tries name + suffix + "-1", then "-2" and so on, until that name is unused.
        while (Files.exists(file(name + suffix + "-" + n))) {
            n++;
        }
        return name + suffix + "-" + n;
    }

    private Path file(String name) {
        return MirrorPaths.resolveInside(directory, new String[] {name});
    }
}
