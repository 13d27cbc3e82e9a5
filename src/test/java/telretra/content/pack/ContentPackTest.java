/*
 * Loads the builtin content pack and checks it against the code that consumes it. The tests cover
 * ids the code names, message keys resolving in the English catalogue, and structure templates
 * matching the arenas' embedded layouts cell by cell. A broken mission file must be refused with
 * its file and field named. Templates are read as gzipped NBT by a small recursive reader over
 * DataInputStream. The last test writes a pack into a temporary directory and rewrites one mission
 * file per refusal case.
 */
package telretra.content.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.common.terminal.ProgramCompiler;
import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.Dialogue;
import telretra.content.model.Mission;
import telretra.content.model.Quest;
import telretra.content.model.SkillTreeNode;
import telretra.content.model.Snippet;
import telretra.content.progression.CodexLinks;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.editor.codex.CodexModel;
import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.edit.LibraryFunction;
import telretra.lang.edit.LibraryIndexes;
import telretra.lang.profile.Profiles;

class ContentPackTest {

    private final ContentPack pack = TestPacks.builtin();

    private static ContentId id(String text) {
        return ContentId.parse(text);
    }

    @Test
    void builtinPackHoldsEveryIdTheCodeNames() throws IOException {
        for (String type : List.of("miner", "builder", "farmer")) {
            // Each automaton's model must report the same type id it is stored under.
            assertEquals(id("telretra:" + type), pack.automata().get(id("telretra:" + type)).model().type());
        }
        Arena workshop = pack.arenas().get(id("telretra:workshop"));
        assertTrue(workshop.spawn("bay").isPresent());
        // The lowest corner of the 'chest' region must hold a chest block in the embedded layout.
        BlockPos chest = workshop.region("chest").orElseThrow().min();
        assertEquals(id("minecraft:chest"), workshop.embeddedLayout().orElseThrow().pattern().blockAt(chest).id());
        assertTrue(workshop.region("beacon").isPresent() && workshop.region("bay").isPresent());

        // A first mission for each act, on a chapter profile, in an arena the terminal can face.
        Set<Integer> acts = new TreeSet<>();
        // Each mission needs a known profile, a 'start' spawn in its arena and an intro dialogue;
        // across all missions the acts must be exactly 1 and 2.
        for (Mission mission : pack.missions().values()) {
            acts.add(mission.act());
            assertTrue(Profiles.byId(mission.profile()).isPresent(), mission.profile());
            assertTrue(pack.arenas().get(mission.arena()).spawn("start").isPresent(), mission.id().toString());
            assertTrue(pack.dialogues().containsKey(Dialogue.introOf(mission.id())), mission.id().toString());
        }
        assertEquals(Set.of(1, 2), acts);

        // Quests with no event are filtered out; every Quest.Event value must still be used by at
        // least one quest.
        assertEquals(EnumSet.allOf(Quest.Event.class), pack.quests().values().stream()
                .map(Quest::event).filter(event -> event != null)
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(Quest.Event.class))));
        assertTrue(pack.quests().values().stream().anyMatch(quest -> quest.run() != null));
        assertTrue(pack.snippets().values().stream().anyMatch(s -> s.rarity() == Snippet.Rarity.STARTER));
        // A pick with nothing known must find something, so at least one snippet is not a starter.
        assertTrue(Snippet.pick(pack.snippets().values(), Set.of(), bound -> 0).isPresent());
        // A snippet goes in at top level, so each is a whole function that compiles above a main.
        for (Snippet snippet : pack.snippets().values()) {
            // The code file is resolved against the content root of the snippet's own namespace.
            String code = Files.readString(pack.contentRoot(snippet.id().namespace()).resolve(snippet.codeFile()));
            // The snippet is placed between the bot header include and an empty main, and compiled
            // under the sandbox profile; the snippet id labels any failure.
            assertTrue(ProgramCompiler.compile(Map.of("main.c", "#include <telretra/bot.h>\n" + code
                    + "int main(void) { return 0; }\n"), "main.c", TelretraLocale.EN_US, Profiles.SANDBOX).success(),
                    snippet.id().toString());
        }
        // Every skill tree must have at least one node.
        assertEquals(EnumSet.allOf(SkillTreeNode.Tree.class), pack.skillNodes().values().stream()
                .map(SkillTreeNode::tree).collect(Collectors.toCollection(() -> EnumSet.noneOf(SkillTreeNode.Tree.class))));
        // At least one codex entry belongs to no mission.
        assertTrue(pack.codexEntries().values().stream().anyMatch(entry -> entry.mission() == null));
    }

    @Test
    void catalogueResolvesEveryRuntimeAndContentKey() throws IOException {
        Messages messages = new Messages(TelretraLocale.EN_US, List.of(pack.catalogue(TelretraLocale.EN_US)));
        List<MessageKey> keys = new ArrayList<>();
        // Runtime keys are fixed names; the rest come from each kind of content the pack holds,
        // and all are formatted together below.
        Stream.of("console", "diagnostic", "compile_error", "load_refused", "compile_warning")
                .forEach(name -> keys.add(new MessageKey("runtime." + name)));
        for (Dialogue.Speaker speaker : Dialogue.Speaker.values()) {
            keys.add(new MessageKey("dialogue.speaker." + speaker.jsonName()));
        }
        pack.automata().values().forEach(type -> keys.add(type.display()));
        pack.dialogues().values().forEach(dialogue -> keys.addAll(dialogue.lines()));
        for (Mission mission : pack.missions().values()) {
            keys.add(mission.title());
            keys.addAll(mission.hints());
            mission.stars().forEach(star -> keys.add(star.title()));
        }
        for (Quest quest : pack.quests().values()) {
            keys.add(quest.title());
            keys.add(quest.text());
            // The quest screen shows the hint of every open quest.
            assertNotNull(quest.hint(), quest.id().toString());
            keys.add(quest.hint());
        }
        pack.codexEntries().values().forEach(entry -> keys.addAll(List.of(entry.title(), entry.body())));
        pack.snippets().values().forEach(snippet -> keys.addAll(List.of(snippet.title(), snippet.text())));
        pack.skillNodes().values().forEach(node -> keys.addAll(List.of(node.title(), node.text())));
        // Supplies values named text, code and stream, so keys whose text uses those arguments can
        // still format.
        Map<String, Object> arguments = Map.of("text", "t", "code", "E4001", "stream", "stdout");
        for (MessageKey key : keys) {
            assertTrue(messages.format(key, arguments).isPresent(), key.value());
        }
        // Every codex link leads to an entry of the pack.
        for (String key : pack.catalogue(TelretraLocale.EN_US).keySet()) {
            // The rest of a link key, upper-cased, is the code to look up; entryFor reads keys
            // through the messages, falling back to the key's own value, and orElseThrow fails the
            // test when no entry is found.
            if (key.startsWith(CodexLinks.PREFIX)) {
                ContentId entry = CodexLinks.entryFor(key.substring(CodexLinks.PREFIX.length()).toUpperCase(),
                        k -> messages.format(k).orElse(k.value())).orElseThrow();
                assertTrue(pack.codexEntries().containsKey(entry), key);
            }
        }
        // A code with no link key resolves to no entry.
        assertTrue(CodexLinks.entryFor("E9999", k -> messages.format(k).orElse(k.value())).isEmpty());
        // Every library function's documentation has its codex sheet.
        for (LibraryFunction function : LibraryIndexes.standard().functions()) {
            assertTrue(pack.texts("telretra").get(TelretraLocale.EN_US)
                    .containsKey(CodexModel.sheetKeyOf(function.docKey()).orElseThrow().value()), function.name());
        }

        // The game's language file holds every ui.telretra key the code spells out.
        Set<String> lang = JsonParser.parseString(Files.readString(
                TestPacks.BUILTIN_ROOT.resolve("assets/telretra/lang/en_us.json"))).getAsJsonObject().keySet();
        // The last character before the closing quote must be a lowercase letter, digit or
        // underscore. A literal ending in a dot, such as "ui.telretra.a.", is skipped;
        // "ui.telretra.a.b" is checked.
        Pattern literal = Pattern.compile("\"(ui\\.telretra\\.[a-z0-9_.]*[a-z0-9_])\"");
        // The path is relative, so the test must run from the project root for the source tree to
        // be found.
        try (Stream<Path> sources = Files.walk(Path.of("src/main/java"))) {
            for (Path source : sources.filter(path -> path.toString().endsWith(".java")).toList()) {
                Matcher matcher = literal.matcher(Files.readString(source));
                while (matcher.find()) {
                    assertTrue(lang.contains(matcher.group(1)), matcher.group(1) + " in " + source);
                }
            }
        }
    }

    @Test
    void structureTemplatesMatchTheArenaLayouts() throws IOException {
        for (Arena arena : pack.arenas().values()) {
            // Each arena's template lives under the builtin root at
            // data/<namespace>/structure/<path>.nbt.
            Path file = TestPacks.BUILTIN_ROOT.resolve("data/" + arena.template().namespace() + "/structure/"
                    + arena.template().path() + ".nbt");
            Map<String, Object> nbt;
            try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
                // The root tag must be a compound, type 10; its name is read and dropped.
                assertEquals(10, in.readByte());
                in.readUTF();
                nbt = compound(in);
            }
            // The size list holds boxed ints, since tag returns an Integer for type 3, so it
            // compares equal to the bounds' sizes.
            assertEquals(List.of(arena.bounds().sizeX(), arena.bounds().sizeY(), arena.bounds().sizeZ()), nbt.get("size"));
            List<BlockState> palette = new ArrayList<>();
            // Entry i of this list is palette index i; Properties are copied when present and left
            // empty otherwise.
            for (Object entry : (List<?>) nbt.get("palette")) {
                Map<?, ?> state = (Map<?, ?>) entry;
                Map<String, String> properties = new HashMap<>();
                if (state.get("Properties") instanceof Map<?, ?> given) {
                    given.forEach((k, v) -> properties.put((String) k, (String) v));
                }
                palette.add(new BlockState(ContentId.parse((String) state.get("Name")), properties));
            }
            List<?> blocks = (List<?>) nbt.get("blocks");
            // The template must list every cell of the bounds; bounds of 4 by 2 by 4 need 32
            // entries.
            assertEquals(arena.bounds().sizeX() * arena.bounds().sizeY() * arena.bounds().sizeZ(), blocks.size());
            for (Object entry : blocks) {
                Map<?, ?> block = (Map<?, ?>) entry;
                List<?> pos = (List<?>) block.get("pos");
                BlockPos at = new BlockPos((int) pos.get(0), (int) pos.get(1), (int) pos.get(2));
                // Each cell's palette index must give the same block state the layout holds at
                // that position.
                assertEquals(arena.embeddedLayout().orElseThrow().pattern().blockAt(at),
                        palette.get((int) block.get("state")), arena.id() + " " + at);
            }
        }
    }

    /** Reads the NBT tags a structure template uses. */
    private static Object tag(int type, DataInputStream in) throws IOException {
        // Only tag types 3 (int), 8 (string), 9 (list) and 10 (compound) are read; any other type
        // throws, failing the test.
        return switch (type) {
            case 3 -> in.readInt();
            // readUTF reads a two-byte length followed by modified UTF-8, the string form NBT
            // uses.
            case 8 -> in.readUTF();
            case 9 -> {
                // A list stores its element type once, then an int count; a count of zero or less
                // gives an empty list.
                int elements = in.readByte();
                List<Object> list = new ArrayList<>();
                for (int i = in.readInt(); i > 0; i--) {
                    list.add(tag(elements, in));
                }
                yield list;
            }
            case 10 -> compound(in);
            default -> throw new IOException("unexpected tag " + type);
        };
    }

    /**
     * Reads named tags until an end tag of type 0. Each one is a type byte, a string name, then
     * its payload. A repeated name overwrites the earlier value.
     */
    private static Map<String, Object> compound(DataInputStream in) throws IOException {
        Map<String, Object> fields = new HashMap<>();
        for (int type = in.readByte(); type != 0; type = in.readByte()) {
            fields.put(in.readUTF(), tag(type, in));
        }
        return fields;
    }

    @Test
    void refusesABadFileNamingTheFileAndTheField(@TempDir Path root) throws IOException {
        // Lays out a minimal pack under the demo namespace: one arena 'pit' and one mission file.
        Path content = root.resolve("data/demo/telretra");
        Files.createDirectories(content.resolve("arenas"));
        Files.createDirectories(content.resolve("missions"));
        Files.writeString(content.resolve("arenas/pit.json"), """
                {"bounds": {"min": [0, 0, 0], "max": [3, 1, 3]},
                 "spawns": {"start": {"pos": [0, 1, 0], "facing": "east"}},
                 "regions": {"exit": {"min": [3, 1, 3], "max": [3, 1, 3]}}}
                """);
        // The first %s is the bot's spawn name and the second the objective list, so each refusal
        // changes one part of an otherwise valid mission.
        String mission = """
                {"title": "mission.pit", "profile": "act1.ch1", "arena": "demo:pit",
                 "bots": [{"type": "telretra:miner", "spawn": "%s"}],
                 "objectives": [%s],
                 "constraints": {"max_ticks": 10}}
                """;
        String exit = "{\"type\": \"entity_present\", \"region\": \"exit\"}";
        Path file = content.resolve("missions/one.json");
        Files.writeString(file, mission.formatted("start", exit));
        // The valid file loads under an id made from its namespace and file name.
        assertEquals(Set.of(id("demo:one")), ContentPack.load(root).missions().keySet());

        // Each broken file maps to text its refusal message must contain; only the first also
        // expects the file path relative to the root. The '0x' case fails because it is no integer
        // constant.
        Map<String, String> refusals = Map.of(
                mission.formatted("start", exit).replace("\"arena\": \"demo:pit\",", ""),
                "data/demo/telretra/missions/one.json: field 'arena': missing",
                mission.formatted("door", exit), "field 'bots[0].spawn': arena demo:pit has no spawn 'door'",
                mission.formatted("start", exit.replace("exit", "roof")), "field 'objectives[0].region'",
                mission.formatted("start", "{\"type\": \"function_tests\", \"function\": \"f\","
                        + " \"visible\": [{\"arguments\": [\"0x\"], \"expected\": \"1\"}]}"),
                "field 'objectives[0].visible[0].arguments[0]': '0x' is no integer constant",
                mission.formatted("start", "{\"type\": \"teleport\"}"), "field 'objectives[0].type'",
                mission.formatted("start", exit).replace("10", "\"ten\""), "field 'constraints.max_ticks'");
        for (Map.Entry<String, String> refusal : refusals.entrySet()) {
            // Each case overwrites the same file, so the result does not depend on the order
            // Map.of yields the cases.
            Files.writeString(file, refusal.getKey());
            ContentPack.Refused refused = assertThrows(ContentPack.Refused.class, () -> ContentPack.load(root));
            assertTrue(refused.getMessage().contains(refusal.getValue()), refused.getMessage());
        }
    }
}
