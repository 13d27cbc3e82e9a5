package telretra.common.content;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

import telretra.common.TelretraMod;
import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.Dialogue;
import telretra.content.model.Mission;
import telretra.content.objective.TargetResolver;
import telretra.content.pack.ContentPack;
import telretra.content.progression.PlayerProgress;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;

/**
 * One server's content: the built-in pack and the world's datapacks, merged. A later pack's entry
 * replaces an earlier one's under the same id.
 */
public final class LoadedContent {

    /**
     * One entry per running server, kept until forget is called for it.
     */
    private static final Map<MinecraftServer, LoadedContent> BY_SERVER = new ConcurrentHashMap<>();
    /**
     * Has no packs, so every lookup on it is empty and it has no missions.
     */
    private static final LoadedContent EMPTY = new LoadedContent(List.of());

    private final List<ContentPack> packs;
    private final MissionOrder missionOrder;

    private LoadedContent(List<ContentPack> packs) {
        this.packs = List.copyOf(packs);
        // Missions are merged before they are ordered, so a replaced mission appears once, as the
        // later pack's version.
        this.missionOrder = new MissionOrder(merged(ContentPack::missions).values().stream()
                .sorted(MissionOrder.ORDER).toList());
    }

    /**
     * The story's missions in play order (act, then place in the act), and which of them a
     * player may start.
     */
    public record MissionOrder(List<Mission> missions) {

        /**
         * The id breaks ties of act and order, so two missions never compare equal and play order
         * never depends on pack order.
         */
        static final Comparator<Mission> ORDER = Comparator.comparingInt(Mission::act)
                .thenComparingInt(Mission::order).thenComparing(Mission::id);

        public MissionOrder {
            missions = List.copyOf(missions);
        }

        /** Open once every mission it requires is completed. */
        public boolean available(PlayerProgress progress, Mission mission) {
            // A mission that requires nothing is always open; whether it is already completed is
            // not checked here.
            return mission.requires().stream().allMatch(progress::completed);
        }
    }

    /** The server's content; empty before its first {@link #reload}. */
    public static LoadedContent of(MinecraftServer server) {
        return BY_SERVER.getOrDefault(server, EMPTY);
    }

    /**
     * Loads the packs at {@code roots}, the built-in pack first; a pack that does not load is
     * left out with an error.
     */
    public static LoadedContent reload(MinecraftServer server, List<Path> roots) {
        List<ContentPack> packs = new ArrayList<>();
        for (Path root : roots) {
            try {
                // Each pack is given the packs loaded so far; a pack left out is not among them
                // for the packs after it.
                packs.add(ContentPack.load(root, packs));
            } catch (IOException e) {
                TelretraMod.LOGGER.error("Content pack {} left out: {}", root, e.getMessage());
            }
        }
        LoadedContent content = new LoadedContent(packs);
        // Replaces the server's previous content whole; a caller still holding the old instance
        // keeps seeing the old packs.
        BY_SERVER.put(server, content);
        return content;
    }

    /** The world's datapack folders, by name. */
    public static List<Path> worldPackRoots(Path datapackDir) {
        if (!Files.isDirectory(datapackDir)) {
            return List.of();
        }
        try (Stream<Path> list = Files.list(datapackDir)) {
            // Sorted by path, so datapacks load in name order and a later name overrides an
            // earlier one.
            return list.filter(Files::isDirectory).sorted().toList();
        } catch (IOException e) {
            TelretraMod.LOGGER.error("Cannot list the datapacks in {}: {}", datapackDir, e.getMessage());
            // A folder that cannot be listed adds no world packs rather than failing the reload.
            return List.of();
        }
    }

    /**
     * After this, of() gives the empty content for the server until it is reloaded.
     */
    public static void forget(MinecraftServer server) {
        BY_SERVER.remove(server);
    }

    public List<ContentPack> packs() {
        return packs;
    }

    public Optional<Mission> mission(ContentId id) {
        return find(ContentPack::missions, id);
    }

    public Optional<Arena> arena(ContentId id) {
        return find(ContentPack::arenas, id);
    }

    /** The packs' mission targets, a later pack's replacing an earlier one's. */
    public TargetResolver targets() {
        // Builds a new merged map on every call.
        return TargetResolver.fromPack(merged(ContentPack::targets));
    }

    /** The packs' bot type definitions, a later pack's replacing an earlier one's. */
    public Map<ContentId, AutomatonDefinition> automata() {
        return merged(ContentPack::automata);
    }

    public Optional<Dialogue> dialogue(ContentId id) {
        return find(ContentPack::dialogues, id);
    }

    /** Every mission id, in play order. */
    public Iterable<ContentId> missionIds() {
        return missionOrder.missions().stream().map(Mission::id).toList();
    }

    public MissionOrder missionOrder() {
        return missionOrder;
    }

    /** The packs' catalogues in the language, then in English; later packs first. */
    public Messages messages(TelretraLocale locale) {
        return BuiltinContent.messages(packs, locale);
    }

    private <T> Optional<T> find(Function<ContentPack, Map<ContentId, T>> kind, ContentId id) {
        // Newest pack first, so the answer agrees with merged(): the last pack holding the id
        // wins.
        for (ContentPack pack : packs.reversed()) {
            T found = kind.apply(pack).get(id);
            if (found != null) {
                return Optional.of(found);
            }
        }
        return Optional.empty();
    }

    private <T> Map<ContentId, T> merged(Function<ContentPack, Map<ContentId, T>> kind) {
        // A TreeMap keeps ids sorted, so ContentId must be comparable.
        Map<ContentId, T> all = new TreeMap<>();
        packs.forEach(pack -> all.putAll(kind.apply(pack)));
        return all;
    }
}
