package telretra.common.terminal;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.automaton.MinerEntity;
import telretra.common.automaton.StoredAutomata;
import telretra.common.config.TelretraConfig;
import telretra.common.mirror.MirrorSync;
import telretra.common.persistence.Kept;
import telretra.common.persistence.ProjectData;
import telretra.common.persistence.TelretraCodecs;
import telretra.compat.base.TelretraBlockEntity;
import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;
import telretra.compat.world.Compat;
import telretra.lang.profile.Profiles;

/**
 * The terminal block. Its state is a project — {@code files} (path to text,
 * sorted) plus {@code profile} — and the automaton it is linked to.
 *
 * <p>A fresh terminal starts with {@link #MAIN_FILE} holding the template, and
 * a loaded project missing that file gets the template back.
 *
 * <p>Persistence is schema-versioned. A stored project this build cannot take
 * is kept <em>raw</em> ({@link #rawFiles}) and written back unchanged instead
 * of being decoded into {@code files}. While raw, the project is read-only.
 */
public final class TerminalBlockEntity extends TelretraBlockEntity {
    /** Template entry a fresh terminal opens with. */
    public static final String MAIN_FILE = "main.c";

    /** Template written into {@link #MAIN_FILE}. */
    public static final String TEMPLATE = """
        #include <telretra/bot.h>

        int main(void) {
          bot_say("Hello, Telretra!");
          bot_move_forward();
          return 0;
        }
        """;

    /** Schema version this build writes and reads. */
    public static final int SCHEMA_VERSION = 1;

    /** Key of the binding to the automaton this terminal controls. */
    public static final String LINK_KEY = "telretra_automaton";

    /**
     * Stored only while the project is kept raw, so the raw data goes back out under the version
     * it was recorded at.
     */
    private static final String SCHEMA_KEY = "telretra_schema_version";

    private final TreeMap<String, String> files = new TreeMap<>();
    private String profile = Profiles.SANDBOX.id();
    private @Nullable UUID linked;

    /** Stored project kept unchanged because this build does not take it. */
    private Kept.@Nullable Raw<ProjectData> rawFiles;
    /**
     * Meaningful only while rawFiles is non-null; set together with it in readProject.
     */
    private int rawVersion;

    /** Reach, in blocks, for finding miners and neighbouring terminals. */
    public static final double MINER_RANGE = 16.0;

    /** File count at which a project without {@link #MAIN_FILE} is not taken on load. */
    public static final int MAX_FILES = 8;

    public TerminalBlockEntity(BlockPos pos, BlockState state) {
        super(TelretraContent.TERMINAL_BLOCK_ENTITY, pos, state);
        files.put(MAIN_FILE, TEMPLATE);
    }

    /** The project's files, path to text, iterated in sorted order. */
    public SortedMap<String, String> files() {
        // A copy, so callers can iterate or change it without touching the stored project.
        return new TreeMap<>(files);
    }

    /** The text of {@code relativePath}, or the empty string if absent. */
    public String text(String relativePath) {
        // An absent path and an empty file both give "", so this cannot tell the two apart.
        return files.getOrDefault(relativePath, "");
    }

    /** The learning profile this terminal's editor is set to. */
    public String profile() {
        return profile;
    }

    public void setProfile(String id) {
        profile = id;
    }

    /**
     * The nearest miner within {@link #MINER_RANGE} of this terminal, or
     * absent. Distance is measured from the centre of the terminal's block.
     */
    public Optional<MinerEntity> nearestMiner(ServerLevel level) {
        return nearestMiner(level, worldPosition);
    }

    /**
     * The nearest miner within {@link #MINER_RANGE} blocks of {@code pos},
     * or absent.
     */
    public static Optional<MinerEntity> nearestMiner(ServerLevel level, BlockPos pos) {
        return nearestMiner(level, pos, miner -> true);
    }

    /**
     * {@link #nearestMiner(ServerLevel, BlockPos)} over the miners {@code filter}
     * accepts. Ties in distance go to the lower entity id.
     */
    public static Optional<MinerEntity> nearestMiner(
        ServerLevel level,
        BlockPos pos,
        Predicate<MinerEntity> filter
    ) {
        // Distances run to the block centre, while the search box is the block inflated by
        // MINER_RANGE, so miners near a box corner can lie farther than MINER_RANGE from the
        // centre.
        var centre = Vec3.atCenterOf(pos);
        return Compat.entities(level, MinerEntity.class, new AABB(pos).inflate(MINER_RANGE), filter).stream()
            .min(Comparator.comparingDouble((MinerEntity miner) -> miner.distanceToSqr(centre))
                .thenComparingInt(Entity::getId));
    }

    /** The automaton this terminal controls, once bound. */
    public Optional<UUID> linkedAutomaton() {
        return Optional.ofNullable(linked);
    }

    /** Bind this terminal to {@code automaton}. */
    public void link(UUID automaton) {
        linked = automaton;
        setChanged();
    }

    /**
     * The automaton this terminal controls: the bound one when it is alive in
     * {@code level}; nothing while the bound one is stored; otherwise the
     * nearest one in range, which is then bound.
     */
    public Optional<MinerEntity> boundMiner(ServerLevel level) {
        // A dead or missing bound miner does not end the binding here; the code falls through and
        // may bind another miner.
        if (linked != null && level.getEntity(linked) instanceof MinerEntity miner && miner.isAlive()) {
            return Optional.of(miner);
        }
        // This check must come after the alive check: a body that is both stored and loaded is
        // still returned above.
        if (linked != null && StoredAutomata.of(Objects.requireNonNull(level.getServer())).get(linked).isPresent()) {
            // The bound body is stored: the binding holds and no nearer miner
            // takes its place.
            return Optional.empty();
        }
        var nearest = nearestMiner(level);

        // Binding as a side effect means a later call keeps this miner even when another one comes
        // closer.
        nearest.ifPresent(miner -> link(miner.uuid()));

        return nearest;
    }

    /**
     * The automaton this terminal controls for {@code player}. The bound miner
     * counts only while the player can control it; otherwise the nearest miner
     * the player can control is bound, and failing that the lookup falls back
     * to {@link #boundMiner(ServerLevel)}.
     */
    public Optional<MinerEntity> boundMiner(ServerLevel level, UUID player) {
        if (
            linked != null
                && level.getEntity(linked) instanceof MinerEntity miner
                && miner.isAlive()
                && miner.canControl(player)
        ) {
            return Optional.of(miner);
        }
        // A stored body owned by someone else does not keep the binding, so the caller may be
        // rebound to one of their own miners below.
        if (
            linked != null
                && StoredAutomata.of(Objects.requireNonNull(level.getServer())).get(linked)
                .map(kept -> kept.value().flatMap(stored -> stored.data().owner())
                    .map(player::equals)
                    .orElse(true)) // a stored body without an owner counts as the caller's
                .orElse(false)
        ) {
            return Optional.empty(); // the caller's stored body: keep the binding
        }
        // Nearest miner the caller can control, not the nearest miner overall.
        Optional<MinerEntity> own = nearestMiner(level, worldPosition, miner -> miner.canControl(player));
        if (own.isPresent()) {
            link(own.get().uuid());
            return own;
        }

        // When the caller controls no nearby miner, this may still bind and return a miner the
        // caller cannot control.
        return boundMiner(level);
    }

    /** The nearest terminal linked to {@code miner}, if any. */
    public static Optional<TerminalBlockEntity> linkedTo(ServerLevel level, MinerEntity miner) {
        var at = miner.blockPos();
        var id = miner.uuid();

        // Only terminals in loaded chunks near the miner are found, so a linked terminal farther
        // away than MINER_RANGE is missed.
        return around(level, at, TerminalBlockEntity.class).stream()
            .filter(terminal -> id.equals(terminal.linked))
            .min(closestTo(at));
    }

    /**
     * The terminal that controls {@code miner}: the one linked to it, or else
     * the closest unlinked terminal whose nearest miner controllable by
     * {@code player} is this one, which is then linked to it.
     */
    public static Optional<TerminalBlockEntity> forMiner(ServerLevel level, MinerEntity miner, UUID player) {
        var linked = linkedTo(level, miner);
        if (linked.isPresent()) {
            return linked;
        }
        var at = miner.blockPos();
        // Only unlinked terminals qualify, so this never takes a terminal away from another
        // automaton.
        var fresh = around(level, at, TerminalBlockEntity.class).stream()
            .filter(terminal -> terminal.linked == null)
            .filter(terminal -> nearestMiner(
                level,
                terminal.worldPosition,
                owned -> owned.canControl(player)
            ).filter(miner::equals).isPresent())
            .min(closestTo(at));

        fresh.ifPresent(terminal -> terminal.link(miner.uuid()));

        return fresh;
    }

    private static Comparator<TerminalBlockEntity> closestTo(BlockPos at) {
        // Ties in distance are broken by position, so the same terminal wins every time.
        return Comparator.comparingDouble((TerminalBlockEntity t) -> at.distSqr(t.worldPosition))
            .thenComparing(t -> t.worldPosition);
    }

    /**
     * Every block entity of {@code type} in the chunks within
     * {@link #MINER_RANGE} blocks of {@code at}, reading only chunks that are
     * already loaded and never loading one.
     */
    public static <T extends BlockEntity> List<T> around(ServerLevel level, BlockPos at, Class<T> type) {
        // The cast truncates, so a fractional range would be rounded down to a whole block.
        int range = (int) MINER_RANGE;
        List<T> found = new ArrayList<>();

        // The shift by 4 is a floor division by 16, which also holds for negative coordinates; for
        // example x = 5 with range 16 gives chunks -1 to 1.
        for (int cx = (at.getX() - range) >> 4; cx <= (at.getX() + range) >> 4; cx++) {
            for (int cz = (at.getZ() - range) >> 4; cz <= (at.getZ() + range) >> 4; cz++) {
                // getChunkNow returns null for a chunk that is not loaded, and such chunks are
                // skipped rather than loaded.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    if (type.isInstance(entity)) {
                        found.add(type.cast(entity));
                    }
                }
            }
        }

        return found;
    }

    /**
     * Write a file in the open project. A write refused by
     * {@link FileOperations#refuseWrite} is refused here, as is any write
     * while the project is kept raw. Only an accepted write marks the block
     * changed and notifies the mirror.
     *
     * @return whether the write was accepted
     */
    public boolean write(String relativePath, String text) {
        if (rawFiles != null) {
            return false;
        }
        // The check runs against the current paths, so it can tell a new file from an overwrite of
        // an existing one.
        if (FileOperations.refuseWrite(files.keySet(), relativePath, text.length(), TelretraConfig.current()).isPresent()) {
            return false;
        }
        files.put(relativePath, text);
        setChanged();
        notifyMirror(relativePath);
        return true;
    }

    /** Rename a file, keeping its text. Refused as {@link #write} is. */
    public boolean rename(String from, String to) {
        if (rawFiles != null) {
            return false;
        }
        if (FileOperations.refuseRename(files.keySet(), from, to).isPresent()) {
            return false;
        }
        // requireNonNull relies on refuseRename having refused a missing source; without that, a
        // null would be stored under the new name.
        files.put(to, Objects.requireNonNull(files.remove(from)));
        setChanged();
        // Only the old path is announced; the new path is not passed to the mirror.
        notifyMirror(from);
        return true;
    }

    /** Delete a file. Refused as {@link #write} is. */
    public boolean delete(String relativePath) {
        if (rawFiles != null) {
            return false;
        }
        if (FileOperations.refuseDelete(files.keySet(), relativePath).isPresent()) {
            return false;
        }
        files.remove(relativePath);
        setChanged();
        notifyMirror(relativePath);
        return true;
    }

    /**
     * Replace every file at once. A project without {@link #MAIN_FILE} is
     * refused whole, as is any replacement while the project is kept raw.
     *
     * @return whether the project was replaced
     */
    public boolean replaceFiles(ProjectData project) {
        if (rawFiles != null || !project.files().containsKey(MAIN_FILE)) {
            return false;
        }
        // The set is the union of the old and new paths, so paths that were removed are announced
        // along with the new ones.
        SortedSet<String> touched = new TreeSet<>(files.keySet());
        touched.addAll(project.files().keySet());
        files.clear();
        files.putAll(project.files());
        setChanged();
        touched.forEach(this::notifyMirror);
        return true;
    }

    /**
     * Tell the mirror service, if the level's server has one, that a path
     * changed. Does nothing outside a server level.
     */
    private void notifyMirror(String relativePath) {
        if (getLevel() instanceof ServerLevel level) {
            MirrorSync.of(level.getServer()).ifPresent(sync -> sync.changed(this, relativePath));
        }
    }

    /** Whether this block's project is kept raw and therefore read-only. */
    public boolean projectKeptRaw() {
        return rawFiles != null;
    }

    /** Announces this terminal to the mirror service when it is back in a server level. */
    @Override
    public void clearRemoved() {
        super.clearRemoved();
        if (getLevel() instanceof ServerLevel level) {
            MirrorSync.of(level.getServer()).ifPresent(sync -> sync.loaded(this));
        }
    }

    public boolean carriesProject() {
        // A raw project always carries, even though the file map here is the template.
        return rawFiles != null || !files.equals(Map.of(MAIN_FILE, TEMPLATE));
    }

    @Override
    public boolean carries() {
        return carriesProject();
    }

    @Override
    public void saveCarried(DataOut out) {
        writeProject(out);
    }

    @Override
    public void loadCarried(DataIn in) {
        readProject(in);
    }

    @Override
    public void loadData(DataIn in) {
        readProject(in);
        // A missing link key clears any earlier binding rather than keeping it.
        linked = in.get(LINK_KEY, TelretraCodecs.UUID_INTS).orElse(null);
    }

    private void readProject(DataIn in) {
        Optional<ProjectData> decoded = in.getRoot(ProjectData.MAP_CODEC);

        // A project this build does not take is kept as stored and written
        // back unchanged by writeProject.
        Optional<Integer> version = in.getInt(SCHEMA_KEY);
        // The raw state is cleared first, so loading again after a raw load can leave the raw
        // state.
        rawFiles = null;

        // A project without MAIN_FILE is taken only while it has fewer than MAX_FILES files,
        // because taking it adds the template and raises the count by one.
        Optional<ProjectData> taken = decoded.filter(
            project -> project.files().containsKey(MAIN_FILE) || project.files().size() < MAX_FILES
        );

        // An untaken project with no version key is dropped without a warning, and the current
        // files stay.
        if (taken.isEmpty() && version.isPresent()) {
            // The stored files are captured as they are, alongside the
            // version they were recorded at.
            rawVersion = version.get();
            // The reason texts are written for MAX_FILES = 8 and MAIN_FILE; they must be changed
            // if either constant changes.
            String reason = decoded.isPresent() ? "8 files and no main.c"
                : rawVersion > SCHEMA_VERSION ? "newer build"
                : "undecodable project";
            rawFiles = in.get("telretra_files", Codec.PASSTHROUGH)
                .map(data -> new Kept.Raw<ProjectData>(data, reason))
                .orElse(null);
            if (rawFiles == null) {
                // Nothing to keep: the template stays in place.
                TelretraMod.LOGGER.warn(
                    "Terminal at {}: schema {} without telretra_files, nothing to keep; template applied",
                    worldPosition,
                    rawVersion
                );
            } else {
                TelretraMod.LOGGER.warn(
                    "Terminal at {}: project kept raw (stored schema {}, this build reads {}; {}), read-only until a build that reads it or the block is replaced",
                    worldPosition,
                    rawVersion,
                    SCHEMA_VERSION,
                    reason
                );
            }
        }

        taken.ifPresent(project -> {
            files.clear();
            files.putAll(project.files());
            // Make sure the entry-point file exists.
            files.putIfAbsent(MAIN_FILE, TEMPLATE);
        });
    }

    @Override
    public void saveData(DataOut out) {
        writeProject(out);
        out.putNullable(LINK_KEY, TelretraCodecs.UUID_INTS, linked);
    }

    /**
     * Writes the project section: a kept project is written back unchanged
     * with its stored version, everything else through the current codec.
     */
    private void writeProject(DataOut out) {
        if (rawFiles != null) {
            // The stored version is written back rather than SCHEMA_VERSION, so a build that reads
            // the project later sees its true origin.
            out.putInt(SCHEMA_KEY, rawVersion);
            out.put("telretra_files", Codec.PASSTHROUGH, rawFiles.data());
        } else {
            out.putRoot(ProjectData.MAP_CODEC, ProjectData.of(files));
        }
    }
}
