/*
 * Reads a content root into per-kind maps keyed by content id. load lists the namespaces under
 * data, then for each one calls each() per kind folder; each() walks the folder's JSON files in
 * sorted order, derives an id from the file path and hands the parsed file to a reader. Missions
 * and quests are read in a second pass, so their arena, target and region references can be
 * checked against every namespace of this pack and against the arenas and targets of earlier
 * packs. Any invalid file throws Refused, naming the file and field, and stops the whole load.
 * Accessors return read-only views of the maps.
 */
package telretra.content.pack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.CodexEntry;
import telretra.content.model.ContentReference;
import telretra.content.model.Dialogue;
import telretra.content.model.LanguageProfileData;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.model.Quest;
import telretra.content.model.SkillTreeNode;
import telretra.content.model.Snippet;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.CpuTier;
import telretra.content.world.BlockPattern;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.Region;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;

/**
 * One loaded content root: the built-in pack {@code resourcepacks/telretra-core}, or a world
 * datapack laid out the same way.
 *
 * <p>Each namespace keeps its content under {@code data/<ns>/telretra/} (its
 * {@linkplain #contentRoot content root}), one folder per kind: {@code automata}, {@code arenas},
 * {@code targets}, {@code missions}, {@code quests}, {@code dialogues}, {@code codex},
 * {@code snippets}, {@code skills}, {@code profiles}, and {@code lang/<locale>.json} for the ICU
 * catalogues. A file's id is {@code <ns>:<path without .json>}. Files that programs and pages
 * name ({@code start}, {@code code_file}, ...) are paths under the content root.</p>
 *
 * <p>Block layouts (an arena's {@code layout}, a target) are a {@code palette} of one-character
 * names for block states and a list of {@code layers} from the bottom up; a layer is its rows
 * (along z) joined by {@code /}, and a row's characters run along x. {@code .} is air.</p>
 */
public final class ContentPack {

    /** A pack file that is not valid content; the message names the file and the field. */
    public static final class Refused extends IOException {

        public Refused(String file, String field, String problem) {
            // Example: file "data/x/telretra/arenas/a.json", field "bounds" and problem "missing"
            // give "data/x/telretra/arenas/a.json: field 'bounds': missing"; an empty field leaves
            // out the middle part.
            super(file + (field.isEmpty() ? "" : ": field '" + field + "'") + ": " + problem);
        }
    }

    /**
     * The corner where a layout pattern is anchored when it supplies an arena's bounds.
     */
    private static final BlockPos ORIGIN = new BlockPos(0, 0, 0);

    /** Reads one file of a kind into its value. */
    private interface Part<T> {
        /**
         * Gets the parsed file and the id already derived from its path; it throws Refused to
         * reject the file.
         */
        T read(PackFile file, ContentId id) throws Refused;
    }

    private final Path root;
    /**
     * Earlier packs are consulted only for arenas and targets.
     */
    private final List<ContentPack> earlier;
    /**
     * TreeMaps keep each kind in id order, so iteration is stable across loads.
     */
    private final Map<ContentId, AutomatonDefinition> automata = new TreeMap<>();
    private final Map<ContentId, BlockPattern> targets = new TreeMap<>();
    private final Map<ContentId, Arena> arenas = new TreeMap<>();
    private final Map<ContentId, LanguageProfileData> profiles = new TreeMap<>();
    private final Map<ContentId, Dialogue> dialogues = new TreeMap<>();
    private final Map<ContentId, CodexEntry> codexEntries = new TreeMap<>();
    private final Map<ContentId, Snippet> snippets = new TreeMap<>();
    private final Map<ContentId, SkillTreeNode> skillNodes = new TreeMap<>();
    private final Map<ContentId, Mission> missions = new TreeMap<>();
    private final Map<ContentId, Quest> quests = new TreeMap<>();
    /**
     * Namespace to locale to message key to ICU pattern; a namespace without catalogues has no
     * entry.
     */
    private final Map<String, Map<TelretraLocale, Map<String, String>>> texts = new TreeMap<>();

    /**
     * Private: a pack is filled only by load, and its maps are never changed afterwards.
     */
    private ContentPack(Path root, List<ContentPack> earlier) {
        this.root = root;
        this.earlier = List.copyOf(earlier);
    }

    /** Loads a pack root. */
    public static ContentPack load(Path root) throws IOException {
        return load(root, List.of());
    }

    /**
     * Loads a pack root whose missions and quests may also name the arenas and targets of the
     * packs loaded before it.
     *
     * @throws Refused for a file that is not valid content
     */
    public static ContentPack load(Path root, List<ContentPack> earlier) throws IOException {
        ContentPack pack = new ContentPack(root, earlier);
        List<String> namespaces = new ArrayList<>();
        Path data = root.resolve("data");
        // A root without a data folder gives an empty pack.
        if (Files.isDirectory(data)) {
            try (Stream<Path> list = Files.list(data)) {
                // A zip file system (the mod jar) names a folder with a trailing slash.
                list.map(path -> path.getFileName().toString().replace("/", ""))
                        .filter(ns -> Files.isDirectory(pack.contentRoot(ns)))
                        .sorted()
                        .forEach(namespaces::add);
            }
        }
        for (String ns : namespaces) {
            // First pass: everything that missions and quests may refer to, namespace by namespace
            // in sorted order.
            pack.each(ns, "automata", pack.automata, ContentPack::automaton);
            pack.each(ns, "targets", pack.targets, (file, id) -> pattern(file));
            pack.each(ns, "arenas", pack.arenas, ContentPack::arena);
            pack.each(ns, "profiles", pack.profiles, ContentPack::profile);
            // A dialogue with no lines, or with the field missing, is refused.
            pack.each(ns, "dialogues", pack.dialogues, (file, id) ->
                    new Dialogue(id, file.choice("speaker", Dialogue.Speaker.class, null), nonEmpty(file, "lines",
                            file.keys("lines"))));
            pack.each(ns, "codex", pack.codexEntries, pack::codexEntry);
            pack.each(ns, "snippets", pack.snippets, pack::snippet);
            pack.each(ns, "skills", pack.skillNodes, (file, id) -> new SkillTreeNode(id,
                    file.choice("tree", SkillTreeNode.Tree.class, null), (int) file.number("order", 0),
                    file.key("title"), file.key("text"), file.ids("requires"), file.optionalId("mission"),
                    (int) file.number("stars", 0)));
            // Catalogues are read alongside the first-pass kinds.
            pack.readTexts(ns);
        }
        // Missions and quests come last: they name the arenas and targets of every namespace.
        for (String ns : namespaces) {
            pack.each(ns, "missions", pack.missions, pack::mission);
            pack.each(ns, "quests", pack.quests, pack::quest);
        }
        return pack;
    }

    /** Where the namespace keeps its content: {@code data/<ns>/telretra}. */
    public Path contentRoot(String namespace) {
        return root.resolve("data").resolve(namespace).resolve("telretra");
    }

    public Map<ContentId, AutomatonDefinition> automata() {
        // Collections.unmodifiableMap gives a view backed by the pack's map, not a copy.
        return Collections.unmodifiableMap(automata);
    }

    /** The block patterns that {@code region_matches} objectives name. */
    public Map<ContentId, BlockPattern> targets() {
        return Collections.unmodifiableMap(targets);
    }

    public Map<ContentId, Arena> arenas() {
        return Collections.unmodifiableMap(arenas);
    }

    public Map<ContentId, LanguageProfileData> profiles() {
        return Collections.unmodifiableMap(profiles);
    }

    public Map<ContentId, Dialogue> dialogues() {
        return Collections.unmodifiableMap(dialogues);
    }

    public Map<ContentId, CodexEntry> codexEntries() {
        return Collections.unmodifiableMap(codexEntries);
    }

    public Map<ContentId, Snippet> snippets() {
        return Collections.unmodifiableMap(snippets);
    }

    public Map<ContentId, SkillTreeNode> skillNodes() {
        return Collections.unmodifiableMap(skillNodes);
    }

    public Map<ContentId, Mission> missions() {
        return Collections.unmodifiableMap(missions);
    }

    public Map<ContentId, Quest> quests() {
        return Collections.unmodifiableMap(quests);
    }

    /** The namespace's ICU catalogues (key to pattern), by locale; codex sheets are {@code codex.<path>}. */
    public Map<TelretraLocale, Map<String, String>> texts(String namespace) {
        // A namespace with no catalogues gives an empty map, not null.
        return texts.getOrDefault(namespace, Map.of());
    }

    /** The locale's catalogue over every namespace; empty when the pack has none for it. */
    public Map<String, String> catalogue(TelretraLocale locale) {
        Map<String, String> catalogue = new TreeMap<>();
        // Namespaces are merged in sorted order, so when two namespaces define the same key, the
        // later one's pattern wins.
        texts.values().forEach(byLocale -> catalogue.putAll(byLocale.getOrDefault(locale, Map.of())));
        return catalogue;
    }

    // Reading -----------------------------------------------------------------------------------

    private <T> void each(String ns, String kind, Map<ContentId, T> into, Part<T> part) throws IOException {
        Path folder = contentRoot(ns).resolve(kind);
        // A namespace without this kind's folder simply contributes nothing.
        if (!Files.isDirectory(folder)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            // Files.walk descends into subfolders, so nested files get ids with slashes; sorting
            // fixes the reading order.
            files = walk.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .sorted()
                    .toList();
        }
        for (Path path : files) {
            // Example: missions/act1/intro.json under the folder gives the name "act1/intro.json"
            // and the id "ns:act1/intro". Parts are joined with "/" whatever separator the file
            // system uses.
            String name = joined(folder.relativize(path));
            // The label, relative to the pack root, is what Refused messages show.
            String label = joined(root.relativize(path));
            ContentId id;
            try {
                // ContentId rejects a malformed path, and that rejection becomes a Refused naming
                // the file.
                id = new ContentId(ns, name.substring(0, name.length() - ".json".length()));
            } catch (IllegalArgumentException e) {
                throw new Refused(label, "", "the file name is no content id");
            }
            into.put(id, part.read(PackFile.read(path, label), id));
        }
    }

    private static String joined(Path path) {
        // Joins a path's name elements with "/", for example a/b/c.json becomes "a/b/c.json".
        return IntStream.range(0, path.getNameCount())
                .mapToObj(i -> path.getName(i).toString())
                .collect(Collectors.joining("/"));
    }

    private void readTexts(String ns) throws IOException {
        Map<ContentId, Map<String, String>> files = new TreeMap<>();
        // Each lang file is a flat key-to-pattern object, and every key must be a valid message
        // key.
        each(ns, "lang", files, (file, id) -> {
            Map<String, String> catalogue = file.texts();
            for (String key : catalogue.keySet()) {
                if (!MessageKey.isValid(key)) {
                    throw file.refused(key, "not a message key");
                }
            }
            return catalogue;
        });
        Map<TelretraLocale, Map<String, String>> byLocale = new HashMap<>();
        for (Map.Entry<ContentId, Map<String, String>> file : files.entrySet()) {
            try {
                // The file's path inside lang is taken as the locale code; a path TelretraLocale
                // rejects refuses the file.
                byLocale.put(new TelretraLocale(file.getKey().path()), Map.copyOf(file.getValue()));
            } catch (IllegalArgumentException e) {
                // The label is rebuilt here because each() does not expose it.
                throw new Refused("data/" + ns + "/telretra/lang/" + file.getKey().path() + ".json", "",
                        "the file name is no language code");
            }
        }
        // An empty namespace is left out of texts, so texts(ns) falls back to an empty map.
        if (!byLocale.isEmpty()) {
            texts.put(ns, Map.copyOf(byLocale));
        }
    }

    private static AutomatonDefinition automaton(PackFile file, ContentId id) throws Refused {
        // Hardware errors are reported against the hardware object, using the constructor's own
        // message.
        PackFile hardware = file.object("hardware");
        AutomatonModel.Hardware fit;
        try {
            // cpuTier has already checked the tier, so a bad tier is reported on cpu_tier rather
            // than as a hardware error; RAM is passed in bytes, so 16 KiB becomes 16384.
            fit = new AutomatonModel.Hardware(CpuTier.of(cpuTier(hardware)), ramKib(hardware) * 1024,
                    (int) hardware.number("sensor_radius", AutomatonModel.Hardware.DEFAULT_SENSOR_RADIUS),
                    (int) hardware.number("antenna_range", 0), (int) hardware.number("speed_tier", 1));
        } catch (IllegalArgumentException e) {
            throw hardware.refused(e.getMessage());
        }
        return new AutomatonDefinition(id, file.key("display"), nonEmpty(file, "functions", file.strings("functions")),
                (int) file.number("inventory_slots", AutomatonDefinition.DEFAULT_SLOTS), fit);
    }

    private static int cpuTier(PackFile file) throws Refused {
        // Defaults to tier 1. CpuTier.of is called only to validate, and the plain number is
        // returned.
        int tier = (int) file.number("cpu_tier", 1);
        try {
            CpuTier.of(tier);
        } catch (IllegalArgumentException e) {
            throw file.refused("cpu_tier", e.getMessage());
        }
        return tier;
    }

    /** RAM in KiB: at least 16, the least a program loads into. */
    private static long ramKib(PackFile file) throws Refused {
        // A missing field means 16.
        long kib = file.number("ram_kib", 16);
        if (kib < 16) {
            throw file.refused("ram_kib", "at least 16 KiB, got " + kib);
        }
        return kib;
    }

    private static <T> List<T> nonEmpty(PackFile file, String name, List<T> values) throws Refused {
        if (values.isEmpty()) {
            // Distinguishes a field that is absent from one that is present but empty.
            throw file.refused(name, file.has(name) ? "must not be empty" : "missing");
        }
        return values;
    }

    private static BlockPattern pattern(PackFile file) throws Refused {
        // '.' is preset to air; a palette entry named "." replaces it.
        Map<Character, BlockState> palette = new HashMap<>(Map.of('.', BlockState.AIR));
        PackFile names = file.object("palette");
        for (Map.Entry<String, String> entry : names.texts().entrySet()) {
            if (entry.getKey().length() != 1) {
                throw names.refused(entry.getKey(), "a palette name is one character");
            }
            try {
                palette.put(entry.getKey().charAt(0), BlockState.of(entry.getValue()));
            } catch (IllegalArgumentException e) {
                throw names.refused(entry.getKey(), "'" + entry.getValue() + "' is not a block state");
            }
        }
        List<String> layers = nonEmpty(file, "layers", file.strings("layers"));
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        // A limit of -1 keeps trailing empty rows, so "ab/" is two rows with the second empty,
        // which then fails the width check.
        String[] first = layers.getFirst().split("/", -1);
        // The first row of the first layer fixes the width, and that layer's row count fixes the
        // depth for every layer.
        int width = first[0].length();
        for (int y = 0; y < layers.size(); y++) {
            String[] rows = layers.get(y).split("/", -1);
            for (int z = 0; z < rows.length; z++) {
                if (rows.length != first.length || rows[z].length() != width) {
                    throw file.refused("layers[" + y + "]", "every layer must be " + first.length
                            + " rows of " + width + " blocks");
                }
                for (int x = 0; x < width; x++) {
                    BlockState state = palette.get(rows[z].charAt(x));
                    if (state == null) {
                        throw file.refused("layers[" + y + "]", "'" + rows[z].charAt(x) + "' is not in the palette");
                    }
                    // x is the character index, y the layer index from the bottom, z the row
                    // index. Example: layers ["ab/cd"] put 'c' at (0,0,1).
                    blocks.put(new BlockPos(x, y, z), state);
                }
            }
        }
        // Size is (width, layer count, row count); every cell in it has a block, air included.
        return new BlockPattern(new BlockPos(width, layers.size(), first.length), blocks);
    }

    private static Arena arena(PackFile file, ContentId id) throws Refused {
        PackFile layout = file.optionalObject("layout");
        BlockPattern pattern = layout == null ? null : pattern(layout);
        // Without a layout, bounds must be given. With one, an explicit bounds field wins;
        // otherwise the pattern's extent at the origin is used.
        Region bounds = pattern == null || file.has("bounds") ? file.region("bounds") : pattern.regionAt(ORIGIN);
        Map<String, Arena.SpawnPoint> spawns = new TreeMap<>();
        for (Map.Entry<String, PackFile> spawn : file.entries("spawns").entrySet()) {
            spawns.put(spawn.getKey(), new Arena.SpawnPoint(spawn.getValue().pos("pos"),
                    spawn.getValue().choice("facing", Direction.class, null)));
        }
        Map<String, Region> regions = new TreeMap<>();
        for (Map.Entry<String, PackFile> region : file.entries("regions").entrySet()) {
            regions.put(region.getKey(), new Region(region.getValue().pos("min"), region.getValue().pos("max")));
        }
        // An arena without a template field is its own template.
        return new Arena(id, bounds, file.has("template") ? file.id("template") : id, spawns, regions,
                pattern == null ? null : new Arena.Layout(pattern));
    }

    private static LanguageProfileData profile(PackFile file, ContentId id) throws Refused {
        Map<String, ContentId> unlocks = new TreeMap<>();
        for (Map.Entry<String, String> unlock : file.texts("unlocks").entrySet()) {
            // Each unlock value must be a content id; errors name the field as "unlocks.<key>".
            unlocks.put(unlock.getKey(), file.parseId("unlocks." + unlock.getKey(), unlock.getValue()));
        }
        return new LanguageProfileData(id, file.optionalId("parent"), file.strings("features"),
                file.strings("headers"), file.strings("functions"), file.texts("alternatives"), unlocks);
    }

    private CodexEntry codexEntry(PackFile file, ContentId id) throws Refused {
        return new CodexEntry(id, file.key("title"), file.key("body"), file.string("category"),
                (int) file.number("order", 0), file.optionalId("mission"), existing(file, "example", id),
                file.optionalString("expected_output"));
    }

    private Snippet snippet(PackFile file, ContentId id) throws Refused {
        // The code file is required, and must exist.
        file.string("code_file");
        // existing() checks that the file is present under this namespace's content root.
        return new Snippet(id, file.key("title"), file.key("text"), existing(file, "code_file", id),
                file.optionalId("model"), file.choice("rarity", Snippet.Rarity.class, null));
    }

    /** A file path under the content root that must exist; null when the field is absent. */
    private @Nullable String existing(PackFile file, String name, ContentId id) throws Refused {
        String path = file.optionalString(name);
        // The path is resolved under the content root of the id's own namespace, so content can
        // refer only to files in its own namespace.
        if (path != null && !Files.isRegularFile(contentRoot(id.namespace()).resolve(path))) {
            throw file.refused(name, "no file " + path + " under data/" + id.namespace() + "/telretra");
        }
        return path;
    }

    private Mission mission(PackFile file, ContentId id) throws Refused {
        // Played arenas are the main one plus every variant arena; each bot spawn and each
        // constrained region must exist in all of them.
        List<Arena> played = new ArrayList<>(List.of(arenaNamed(file, "arena")));
        List<Mission.Variant> variants = new ArrayList<>();
        for (PackFile variant : file.objects("variants")) {
            if (variant.has("arena")) {
                played.add(arenaNamed(variant, "arena"));
            }
            // A variant's arena is optional; a mission with no variants gets only the default one.
            variants.add(new Mission.Variant(variant.string("id"), variant.optionalId("arena")));
        }
        if (variants.isEmpty()) {
            variants.add(Mission.Variant.DEFAULT);
        }
        List<Mission.Bot> bots = new ArrayList<>();
        // At least one bot is required.
        for (PackFile bot : nonEmpty(file, "bots", file.objects("bots"))) {
            String spawn = bot.string("spawn");
            for (Arena arena : played) {
                if (arena.spawn(spawn).isEmpty()) {
                    throw bot.refused("spawn", "arena " + arena.id() + " has no spawn '" + spawn + "'");
                }
            }
            // Bot CPU tier and RAM take the same defaults and checks as automata; a start file,
            // when given, must exist.
            bots.add(new Mission.Bot(bot.id("type"), spawn, bot.items("inventory"), cpuTier(bot), ramKib(bot),
                    existing(bot, "start", id)));
        }
        List<Objective> objectives = objectives(file, played);
        PackFile limits = file.object("constraints");
        // max_ticks has no default, so it is required.
        Mission.Constraints constraints = new Mission.Constraints((int) limits.number("max_ticks"),
                regions(limits, "forbidden_regions", played), regions(limits, "protected_regions", played));
        List<Mission.Star> stars = new ArrayList<>();
        for (PackFile star : file.objects("stars")) {
            // Star limits default to 0, which the objective engine reads as no limit.
            stars.add(new Mission.Star(star.string("id"), star.key("title"), star.number("max_ticks", 0),
                    star.number("max_cycles", 0), (int) star.number("max_lines", 0)));
        }
        return new Mission(id, file.key("title"), (int) file.number("act", 1), (int) file.number("order", 0),
                file.ids("requires"), file.string("profile"), file.id("arena"), file.optionalId("codex"), bots,
                objectives, constraints, stars, variants, file.keys("hints"), existing(file, "solution", id));
    }

    /** The arena a field names, from this pack or an earlier one. */
    private Arena arenaNamed(PackFile file, String name) throws Refused {
        ContentId id = file.id(name);
        // Looks in this pack first, then the earlier packs in list order; the first match wins.
        Optional<Arena> arena = Optional.ofNullable(arenas.get(id)).or(() -> earlier.stream()
                .map(pack -> pack.arenas().get(id))
                .filter(found -> found != null)
                .findFirst());
        return arena.orElseThrow(() -> file.refused(name, "no arena " + id));
    }

    private static List<String> regions(PackFile file, String name, List<Arena> arenas) throws Refused {
        // Each listed region name is passed through checkRegion together with its field name.
        return file.strings(name, (field, region) -> checkRegion(file, field, region, arenas));
    }

    private static String checkRegion(PackFile file, String name, String region, List<Arena> arenas)
            throws Refused {
        for (Arena arena : arenas) {
            if (arena.region(region).isEmpty()) {
                throw file.refused(name, "arena " + arena.id() + " has no region '" + region + "'");
            }
        }
        return region;
    }

    private List<Objective> objectives(PackFile file, List<Arena> arenas) throws Refused {
        List<Objective> objectives = new ArrayList<>();
        for (PackFile objective : nonEmpty(file, "objectives", file.objects("objectives"))) {
            objectives.add(objective(objective, arenas));
        }
        return objectives;
    }

    private Objective objective(PackFile file, List<Arena> arenas) throws Refused {
        String type = file.string("type");
        return switch (type) {
            case "region_matches" -> {
                String region = checkRegion(file, "region", file.string("region"), arenas);
                ContentId target = file.id("target");
                // All first-pass targets of every namespace are loaded by now, so a target from
                // any namespace here, or from an earlier pack, is accepted.
                if (!targets.containsKey(target) && earlier.stream().noneMatch(p -> p.targets().containsKey(target))) {
                    throw file.refused("target", "no target " + target);
                }
                yield new Objective.RegionMatches(region, target, display(file));
            }
            case "entity_present" ->
                    new Objective.EntityPresent(checkRegion(file, "region", file.string("region"), arenas), display(file));
            case "chest_contains" -> new Objective.ChestContains(
                    checkRegion(file, "region", file.string("region"), arenas), items(file), display(file));
            // This objective has no region: any bot's inventory can satisfy it.
            case "inventory_contains" -> new Objective.InventoryContains(items(file));
            case "function_tests" -> new Objective.FunctionTests(file.string("function"),
                    cases(file, "visible"), cases(file, "hidden"));
            // cycles has no default, so it is required.
            case "max_cycles" -> new Objective.MaxCycles(file.number("cycles"));
            default -> throw file.refused("type", "'" + type + "' is no objective type");
        };
    }

    private static Map<ContentId, Integer> items(PackFile file) throws Refused {
        Map<ContentId, Integer> items = file.items("items");
        if (items.isEmpty()) {
            throw file.refused("items", file.has("items") ? "must not be empty" : "missing");
        }
        return items;
    }

    private static Objective.Display display(PackFile file) throws Refused {
        PackFile display = file.optionalObject("display");
        // Without a display object the objective gets Display.NONE; within one, hologram defaults
        // to false and marker to NONE.
        return display == null ? Objective.Display.NONE : new Objective.Display(display.bool("hologram", false),
                display.choice("marker", Objective.Display.Marker.class, Objective.Display.Marker.NONE));
    }

    private static List<Objective.FunctionTestCase> cases(PackFile file, String name) throws Refused {
        List<Objective.FunctionTestCase> cases = new ArrayList<>();
        for (PackFile test : file.objects(name)) {
            // Arguments and the expected value must parse as integer constants, but they are
            // stored as the original text.
            List<String> arguments = test.strings("arguments", (field, text) -> integer(test, field, text));
            cases.add(new Objective.FunctionTestCase(arguments, integer(test, "expected", test.string("expected"))));
        }
        return cases;
    }

    private static String integer(PackFile file, String name, String text) throws Refused {
        if (Objective.FunctionTestCase.value(text).isEmpty()) {
            throw file.refused(name, "'" + text + "' is no integer constant");
        }
        return text;
    }

    private Quest quest(PackFile file, ContentId id) throws Refused {
        Quest.Event event = file.has("event") ? file.choice("event", Quest.Event.class, null) : null;
        PackFile goal = file.optionalObject("run");
        // Exactly one of event and run is allowed; having both or neither is reported on the event
        // field.
        if ((event == null) == (goal == null)) {
            throw file.refused("event", "a quest waits for either an event or a run");
        }
        Quest.Run run = null;
        if (goal != null) {
            Arena arena = arenaNamed(goal, "arena");
            // A run needs a spawn named "bot", since Run.asMission places its single bot at that
            // spawn.
            if (arena.spawn("bot").isEmpty()) {
                throw goal.refused("arena", "arena " + arena.id() + " has no 'bot' spawn");
            }
            // Run objectives are checked against that one arena only.
            run = new Quest.Run(goal.id("model"), arena, objectives(goal, List.of(arena)));
        }
        // Each codex entry must parse as a ContentReference; errors name the entry's field.
        List<ContentReference> codex = file.strings("codex", (field, text) -> {
            try {
                return ContentReference.parse(text);
            } catch (IllegalArgumentException e) {
                throw file.refused(field, "'" + text + "' is not a content reference");
            }
        });
        // Order defaults to 0 and tutorial to false; load and reward may be empty.
        return new Quest(id, (int) file.number("order", 0), file.key("title"), file.key("text"),
                file.optionalKey("hint"), file.optionalId("icon"), file.ids("parents"), file.bool("tutorial", false),
                event, file.optionalId("subject"), run, file.items("load"), file.items("reward"), codex);
    }
}
