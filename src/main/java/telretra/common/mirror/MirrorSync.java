package telretra.common.mirror;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.mission.MissionSession;
import telretra.common.mission.MissionSessions;
import telretra.common.terminal.FileOperations;
import telretra.common.terminal.ProgramCompiler;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.lang.mirror.MirrorLayout;
import telretra.lang.mirror.MirrorPaths;

/**
 * Keeps every loaded Terminal's mirror folder in step with the world.
 *
 * <p>A daemon thread watches the folders and queues file events; the server
 * thread drains them, coalesces them and applies them to the Terminals.
 * Everything but the two queues belongs to the server thread alone.</p>
 */
public final class MirrorSync {

    /** The daemon thread's name, fixed for thread dumps. */
    public static final String THREAD_NAME = "Telretra-Mirror-Watcher";

    /**
     * Terminals reconciled per server tick, so one startup pass cannot stall
     * a tick: the queue drains over a few.
     */
    public static final int RECONCILE_PER_TICK = 4;

    /** The live shells, by server. */
    private static final Map<MinecraftServer, MirrorSync> INSTANCES = new HashMap<>();

    private final Path root;
    private final Listener listener;
    private final WatchService service;
    private final Thread thread;

    /** What the shell feeds back into the game. */
    public interface Listener {
        /** A file was written to the Terminal by the mirror. */
        void fileChanged(TerminalBlockEntity terminal, String name, String text);

        /** A line for a player; the host chooses its audiences. */
        void notify(TerminalBlockEntity terminal, Component message);
    }

    /** A mirror folder and the Terminal last seen to own it. */
    private static final class Folder {
        final MirrorFolder mirror;
        ServerLevel level;
        BlockPos pos;

        Folder(MirrorFolder mirror, ServerLevel level, BlockPos pos) {
            this.mirror = mirror;
            this.level = level;
            this.pos = pos;
        }
    }

    /** A loaded Terminal queued for its first reconcile. */
    private record Loaded(ServerLevel level, BlockPos pos) {}

    /** Watcher thread to game thread: drained at the top of the server tick. */
    private final ConcurrentLinkedQueue<MirrorCoalescer.Key> events = new ConcurrentLinkedQueue<>();
    /** Entry point to game thread: loaded Terminals awaiting their first reconcile. */
    private final ConcurrentLinkedQueue<Loaded> reconciles = new ConcurrentLinkedQueue<>();
    /** Game thread only. */
    private final MirrorCoalescer coalescer = new MirrorCoalescer();
    private final Map<Path, Folder> folders = new HashMap<>();
    private final Set<Path> retry = new LinkedHashSet<>();
    private final Set<Path> skipped = new HashSet<>();
    private final Set<Loaded> keptRawTold = new HashSet<>();
    /** Keys whose file was unreadable once already: a second strike drops them. */
    private final Set<MirrorCoalescer.Key> unreadable = new HashSet<>();
    private boolean stopped;
    /**
     * True while this shell writes a Terminal itself (apply, reconcile): the
     * synchronous {@code fileChanged} callback may aim back at
     * {@link #changed}, which must not push a file just read back to disk.
     */
    private boolean applying;

    private MirrorSync(Path root, Listener listener, WatchService service) {
        this.root = root;
        this.listener = listener;
        this.service = service;
        this.thread = new Thread(this::watch, THREAD_NAME);
        this.thread.setDaemon(true);
    }

    /** Opens the watch service and starts the watcher thread. */
    public static MirrorSync open(Path root, Listener listener) throws IOException {
        // Normalising once gives one canonical root, which resolveInside and the link check
        // compare folder paths against.
        Path absolute = root.toAbsolutePath().normalize();
        MirrorSync sync = new MirrorSync(absolute, listener, absolute.getFileSystem().newWatchService());
        sync.thread.start();
        return sync;
    }

    /** {@link #open} and registration under the server, for {@link #of}. */
    public static MirrorSync start(MinecraftServer server, Path root, Listener listener) throws IOException {
        MirrorSync sync = open(root, listener);
        // INSTANCES is a plain HashMap, so start, of and stop are expected on one thread.
        INSTANCES.put(server, sync);
        return sync;
    }

    /** The shell running for this server, when the mirror is enabled. */
    public static Optional<MirrorSync> of(MinecraftServer server) {
        return Optional.ofNullable(INSTANCES.get(server));
    }

    public Path root() {
        return root;
    }

    public void stop() {
        stopped = true;
        INSTANCES.values().remove(this);
        try {
            service.close();
        } catch (IOException e) {
            TelretraMod.LOGGER.warn("mirror: cannot close the watch service: {}", e.getMessage());
        }
        try {
            // The join is bounded, so a watcher stuck outside take cannot hang shutdown past one
            // second; closing the service first makes take throw and the thread return.
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    // ---- entry points (server thread) -------------------------------------

    /** A game-side write to one file, or {@code "*"} for the whole project. */
    public void changed(TerminalBlockEntity terminal, String path) {
        // While applying, a write came from disk through fileChanged; pushing it back would
        // re-trigger the watcher in a loop.
        if (stopped || applying) {
            return;
        }
        if (!(terminal.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (terminal.projectKeptRaw()) {
            TelretraMod.LOGGER.debug("mirror: {} not pushed, the Terminal's project is kept raw", path);
            return;
        }
        Folder folder = folderOf(level, terminal);
        if (folder == null) {
            return;
        }
        Path directory = folder.mirror.directory();
        try {
            Map<String, String> files = terminal.files();
            // A named file missing from the project was deleted in game; its disk copy is
            // tombstoned before the push, so the push does not silently lose it.
            if (!path.equals("*") && !files.containsKey(path)) {
                folder.mirror.tombstone(path).ifPresent(grave -> logTombstone(path, grave));
            }
            MirrorFolder.Pushed pushed = folder.mirror.push(files);
            // A successful push clears the pending retry for the folder, so retryPushes stops
            // re-pushing it.
            retry.remove(directory);
            TelretraMod.LOGGER.debug("mirror: {} pushed to {}", path, directory);
            pushed.tombstoned().forEach(MirrorSync::logTombstone);
            notifyConflicts(terminal, pushed.backedUp());
        } catch (IOException e) {
            // Only the first failure per folder warns; later failures of the same pending folder
            // stay silent until a success clears it.
            if (retry.add(directory)) {
                TelretraMod.LOGGER.warn("mirror: cannot write {}: {}", directory, e.getMessage());
            }
        }
    }

    /** Logs where the disk copy of a file gone from the project was kept. */
    private static void logTombstone(String name, String grave) {
        TelretraMod.LOGGER.info("mirror: {} kept as {}", name, grave);
    }

    /**
     * Says where the disk's earlier copies went, on both sides of the link:
     * the log and the player.
     */
    private void notifyConflicts(TerminalBlockEntity terminal, Map<String, String> backedUp) {
        backedUp.forEach((name, backup) -> {
            TelretraMod.LOGGER.info("mirror: disk copy of {} kept as {}", name, backup);
            listener.notify(terminal, Texts.translatable("ui.telretra.mirror.conflict", name, backup));
        });
    }

    /**
     * Shelves the disk's copy of a file the game rewrites synchronously. A
     * no-op when stopped, for a kept-raw project, or for an invalid path.
     */
    public void backup(TerminalBlockEntity terminal, String path) {
        if (stopped || terminal.projectKeptRaw() || !ProgramCompiler.isValidPath(path)) {
            return;
        }
        if (!(terminal.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Folder folder = folderOf(level, terminal);
        if (folder == null) {
            return;
        }
        try {
            folder.mirror.backup(path).ifPresent(backup -> notifyConflicts(terminal, Map.of(path, backup)));
        } catch (IOException e) {
            TelretraMod.LOGGER.warn("mirror: cannot back up {} in {}: {}",
                path, folder.mirror.directory(), e.getMessage());
        }
    }

    /**
     * An entry point loaded: queued, reconciled over the next ticks rather
     * than now.
     */
    public void loaded(TerminalBlockEntity terminal) {
        if (stopped) {
            return;
        }
        if (terminal.getLevel() instanceof ServerLevel level) {
            reconciles.add(new Loaded(level, terminal.getBlockPos()));
        }
    }

    /** The per-tick drain: events, due applies, bounded reconciles, push retries. */
    public void tick(long now) {
        if (stopped) {
            return;
        }
        // All queued events are drained before any apply, so a burst of writes to one file
        // coalesces into one key.
        for (MirrorCoalescer.Key key = events.poll(); key != null; key = events.poll()) {
            coalescer.offer(key, now);
        }

        // The flag covers apply and the reconcile loop, since both write into Terminals and fire
        // fileChanged.
        applying = true;
        try {
            for (MirrorCoalescer.Key key : coalescer.settled(now)) {
                apply(key, now);
            }
            for (int i = 0; i < RECONCILE_PER_TICK; i++) {
                Loaded loaded = reconciles.poll();
                if (loaded == null) {
                    break;
                }
                // The queued position is rechecked: the chunk may have unloaded or the block
                // changed since loaded was called.
                if (loaded.level().isLoaded(loaded.pos())
                    && loaded.level().getBlockEntity(loaded.pos()) instanceof TerminalBlockEntity terminal) {
                    reconcile(terminal);
                }
            }
        } finally {
            applying = false;
        }
        // Every 40 ticks, about every two seconds at the normal rate, pending pushes are retried;
        // this runs after applying is reset, so changed does push.
        if (now % 40 == 0) {
            retryPushes();
        }
    }

    // ---- reconcile and connect (server thread) ----------------------------

    /**
     * Wires the folder to the Terminal, then reconciles the two: files
     * imported from disk are written into the Terminal, conflicting disk
     * copies are backed up, and extra files are named to the player.
     */
    public void reconcile(TerminalBlockEntity terminal) {
        if (stopped) {
            return;
        }
        if (!(terminal.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (terminal.projectKeptRaw()) {
            // keptRawTold remembers level and position, so each such Terminal is reported once per
            // server run.
            if (keptRawTold.add(new Loaded(level, terminal.getBlockPos()))) {
                TelretraMod.LOGGER.info("mirror: Terminal at {} holds a project this build could not decode, not mirrored",
                    terminal.getBlockPos());
                listener.notify(terminal, Texts.translatable("ui.telretra.mirror.skipped"));
            }
            return;
        }
        Folder folder = folderOf(level, terminal);
        if (folder == null) {
            return;
        }
        Map<String, String> files = terminal.files();
        // The untouched starter project.
        boolean templateOnly = files.equals(Map.of(TerminalBlockEntity.MAIN_FILE, TerminalBlockEntity.TEMPLATE));
        // The previous value is restored rather than cleared, since reconcile also runs inside
        // tick where applying is already true.
        boolean wasApplying = applying;
        applying = true;
        try {
            MirrorFolder.Reconciled reconciled = folder.mirror.reconcile(files, templateOnly);
            retry.remove(folder.mirror.directory());

            reconciled.imported().forEach((name, text) -> {
                // A write the Terminal refuses is neither logged nor announced as imported.
                if (terminal.write(name, text)) {
                    TelretraMod.LOGGER.info("mirror: {} imported from {} into the Terminal at {}",
                        name, folder.mirror.directory(), terminal.getBlockPos());
                    listener.fileChanged(terminal, name, text);
                    listener.notify(terminal, Texts.translatable("ui.telretra.mirror.imported", name));
                }
            });
            notifyConflicts(terminal, reconciled.backedUp());
            // An extra file stays on disk and enters no project: name it
            // in-world, so it is not silently ignored.
            for (String name : reconciled.extra()) {
                listener.notify(terminal, Texts.translatable("ui.telretra.mirror.extra", name));
            }
        } catch (IOException e) {
            if (retry.add(folder.mirror.directory())) {
                TelretraMod.LOGGER.warn("mirror: cannot reconcile {}: {}", folder.mirror.directory(), e.getMessage());
            }
        } finally {
            applying = wasApplying;
        }
    }

    /**
     * Re-pushes every pending folder whose Terminal is loaded, so a disk error
     * heals without a new edit. Drops pending folders whose Terminal no longer
     * maps to them.
     */
    private void retryPushes() {
        for (Path directory : new ArrayList<>(retry)) {
            Folder folder = folders.get(directory);
            TerminalBlockEntity terminal = loadedTerminal(directory);
            if (folder == null || terminal == null) {
                continue;
            }
            // The folder key is recomputed now: a Terminal that joined or left a mission maps to a
            // different folder, and the old one must stop retrying.
            if (!directory.equals(MirrorPaths.resolveInside(root, keyOf(folder.level, terminal)))) {
                // Stale: the Terminal no longer owns that folder.
                retry.remove(directory);
                continue;
            }
            changed(terminal, "*");
        }
    }

    /**
     * The folder for a Terminal - opened and watched on first sight - or null
     * when its folder is a link: one warning for the life of the server, and
     * a Terminal that stays fully functional.
     */
    private @Nullable Folder folderOf(ServerLevel level, TerminalBlockEntity terminal) {
        Path directory = MirrorPaths.resolveInside(root, keyOf(level, terminal));
        // A linked folder is never opened, written or watched; returning null keeps every caller a
        // no-op for that Terminal.
        if (linked(directory, terminal.getBlockPos())) {
            return null;
        }
        Folder folder = folders.get(directory);
        if (folder == null) {
            folder = new Folder(new MirrorFolder(directory), level, terminal.getBlockPos());
            folders.put(directory, folder);
            watch(directory);
        } else {
            // The same folder may be reached by a Terminal at a new level or position, so the
            // owner is refreshed on each lookup.
            folder.level = level;
            folder.pos = terminal.getBlockPos();
        }
        return folder;
    }

    /**
     * Whether the folder's path runs through a link. Checked once per folder
     * and remembered, so it warns once rather than per write.
     */
    private boolean linked(Path directory, BlockPos pos) {
        if (skipped.contains(directory)) {
            return true;
        }
        Path link = MirrorPaths.linkedComponent(root, directory);
        if (link == null) {
            return false;
        }
        TelretraMod.LOGGER.warn("mirror: {} is a link, the Terminal at {} is not mirrored", link, pos);
        skipped.add(directory);
        return true;
    }

    /** The folder key of a Terminal - its mission's folder or the Terminal's own. */
    private static String[] keyOf(ServerLevel level, TerminalBlockEntity terminal) {
        // A Terminal owned by a mission shares the mission's folder, so its folder changes when
        // ownership changes.
        Optional<MissionSession> session = MissionSessions.of(level.getServer()).ownerOf(terminal);
        if (session.isPresent()) {
            ContentId id = session.get().mission().id();
            return new String[] {"missions", MirrorPaths.missionSlug(id.namespace(), id.path())};
        }
        Identifier dimension = level.dimension().identifier();
        BlockPos pos = terminal.getBlockPos();
        return new String[] {"terminals", MirrorPaths.terminalSlug(
            dimension.getNamespace(), dimension.getPath(), pos.getX(), pos.getY(), pos.getZ())};
    }

    private void watch(Path directory) {
        try {
            Files.createDirectories(directory);
            // Deletions are not watched, so removing a file on disk never removes it from the
            // project.
            directory.register(service,
                StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
                StandardWatchEventKinds.OVERFLOW);
        } catch (IOException | ClosedWatchServiceException e) {
            TelretraMod.LOGGER.warn("mirror: cannot watch {}: {}", directory, e.getMessage());
        }
    }

    /** The loaded Terminal behind a folder, or null when unloaded or gone. */
    private @Nullable TerminalBlockEntity loadedTerminal(Path directory) {
        Folder folder = folders.get(directory);
        if (folder == null || !folder.level.isLoaded(folder.pos)) {
            return null;
        }
        return folder.level.getBlockEntity(folder.pos) instanceof TerminalBlockEntity terminal ? terminal : null;
    }

    // ---- the apply step (server thread) -----------------------------------

    private void apply(MirrorCoalescer.Key key, long now) {
        Folder folder = folders.get(key.directory());
        if (folder == null) {
            return;
        }
        TerminalBlockEntity terminal = loadedTerminal(key.directory());
        if (terminal == null) {
            // Terminal not loaded: hold the event until it is.
            coalescer.offer(key, now);
            return;
        }
        if (linked(key.directory(), folder.pos)) {
            return;
        }
        String name = key.name();
        if (name.equals("*")) {
            rescan(key.directory(), terminal, now);
            return;
        }
        if (MirrorLayout.isLayoutPath(name) || !ProgramCompiler.isValidPath(name)) {
            TelretraMod.LOGGER.debug("mirror: {} in {} is not a project file", name, key.directory());
            return;
        }

        MirrorFolder.Pulled pulled = folder.mirror.pull(name);
        // Any readable outcome clears the strike, so only two unreadable results in a row drop a
        // key.
        if (!(pulled instanceof MirrorFolder.Unreadable)) {
            unreadable.remove(key);
        }
        if (pulled instanceof MirrorFolder.Text text) {
            // The comparison against the Terminal is the second de-dup.
            if (terminal.files().containsKey(name) && text.text().equals(terminal.text(name))) {
                folder.mirror.markSynced(name, text.text());
            } else if (terminal.write(name, text.text())) {
                folder.mirror.markSynced(name, text.text());
                listener.fileChanged(terminal, name, text.text());
            } else {
                listener.notify(terminal, Texts.translatable("ui.telretra.mirror.refused.too_many", name));
            }
        } else if (pulled instanceof MirrorFolder.Refused refused) {
            TelretraMod.LOGGER.warn("mirror: {} in {} refused: {}", name, key.directory(), refused.key());
            listener.notify(terminal, Texts.translatable(refused.key(), name));
        } else if (pulled instanceof MirrorFolder.Unreadable unreadableFile) {
            // One grace retry heals a racy read; a key that was already
            // unreadable is dropped, not re-parked.
            if (unreadable.add(key)) {
                coalescer.offer(key, now);
            } else {
                unreadable.remove(key);
                TelretraMod.LOGGER.warn("mirror: cannot read {} in {}, dropped: {}",
                    name, key.directory(), unreadableFile.reason());
            }
        } else if (!(pulled instanceof MirrorFolder.Absent) && !(pulled instanceof MirrorFolder.Echo)) {
            // Pull results form a closed set; a new variant fails loudly here instead of being
            // dropped without a trace.
            throw new IllegalStateException(pulled.getClass().getName());
        }
    }

    /**
     * OVERFLOW resync: lists the whole folder, since the event queue is
     * exactly what overflowed. Files already in the project are always
     * pulled; new ones only while the project has room.
     */
    private void rescan(Path directory, TerminalBlockEntity terminal, long now) {
        SortedSet<String> disk;
        // The listing is filtered by valid path before capping, so layout or invalid names never
        // take a free slot.
        try (Stream<Path> children = Files.list(directory)) {
            disk = children.map(child -> String.valueOf(child.getFileName()))
                .filter(ProgramCompiler::isValidPath)
                .collect(Collectors.toCollection(TreeSet::new));
        } catch (IOException e) {
            TelretraMod.LOGGER.warn("mirror: cannot list {}: {}", directory, e.getMessage());
            return;
        }
        for (String name : rescanNames(disk, terminal.files().keySet())) {
            coalescer.offer(new MirrorCoalescer.Key(directory, name), now);
        }
    }

    /**
     * The capacity-capped pull-list - a pure function.
     * Files already open in the Terminal are always pulled; new ones only
     * while a slot remains.
     */
    static List<String> rescanNames(SortedSet<String> disk, Set<String> project) {
        List<String> names = new ArrayList<>();
        // The cap is eight files per project. Example: a project of 6 files and a disk holding
        // those 6 plus 3 new names, in sorted order, pulls all 6 and the first 2 new ones. A
        // project already over eight gets room at or below zero, so no new names.
        int room = FileOperations.MAX_FILES - project.size();
        for (String name : disk) {
            if (project.contains(name)) {
                names.add(name);
            } else if (room > 0) {
                room--;
                names.add(name);
            }
        }
        return names;
    }

    // ---- the watcher thread ------------------------------------------------

    private void watch() {
        while (true) {
            WatchKey key;
            try {
                key = service.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ClosedWatchServiceException e) {
                return;
            }
            Path directory = (Path) key.watchable();
            for (WatchEvent<?> event : key.pollEvents()) {
                Object context = event.context();
                // OVERFLOW, or an event without a context, becomes "*", which apply turns into a
                // full rescan.
                String name = StandardWatchEventKinds.OVERFLOW.equals(event.kind()) || context == null
                    ? "*" : context.toString();
                events.add(new MirrorCoalescer.Key(directory, name));
            }
            // Without reset the key stays signalled and the directory delivers no further events.
            key.reset();
        }
    }
}
