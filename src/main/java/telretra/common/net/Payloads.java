/*
 * Defines every network message as a record whose static TYPE pairs a name, the record class, a
 * Wire.Codec, a sample value and, for server-bound records, a handler. Each hand-written codec
 * writes the components in one order and reads them back in that same order. This works because
 * Java evaluates constructor arguments left to right. ALL collects the types, BY_KIND indexes them
 * by record class, and of() resolves an outgoing value to its type. Field codecs that several
 * records use sit in Shapes.
 */
package telretra.common.net;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;

import telretra.common.debug.BlackBoxData;
import telretra.common.debug.DebugOp;
import telretra.common.mission.ReportData;
import telretra.common.progression.BoardData;
import telretra.common.progression.ProgressSyncData;
import telretra.common.quest.Quests;
import telretra.common.terminal.Marker;
import telretra.compat.locale.ClientLocale;

/**
 * Every payload between the client and the server: one record each, with its {@code TYPE} (name,
 * wire codec, a sample value and, for those sent to the server, the handler).
 *
 * <p>Server-bound handlers only hand the sender's values to {@link ServerNet}, which checks them
 * again; a terminal position goes through {@link ServerNet#onTerminal} first.
 */
public final class Payloads {

    /** The most files one project payload carries; a terminal holds 8. */
    private static final int MAX_FILES = 64;
    /** The most diagnostics, and the most ids in a sync. */
    private static final int MAX_ENTRIES = 4096;

    // ---- to the client ---------------------------------------------------

    /** Opens the editor on a project; {@code miner} is the answering miner's entity id, or -1. */
    public record OpenEditor(BlockPos terminal, String path, Map<String, String> files, String profile,
            String model, int miner) {
        /**
         * Six fields go on the wire, read back in the same order: position, path, file map,
         * profile, model and miner id. The sample carries two files, one of them empty, and miner
         * -1 for no answering miner.
         */
        public static final PayloadType<OpenEditor> TYPE = PayloadType.toClient("open_editor", OpenEditor.class,
                new Wire.Codec<>((buf, p) -> {
                    Wire.BLOCK_POS.write(buf, p.terminal);
                    Wire.STRING.write(buf, p.path);
                    // Written with Shapes.FILES, which is built with the MAX_FILES limit of 64
                    // path-to-text entries.
                    Shapes.FILES.write(buf, p.files);
                    Wire.STRING.write(buf, p.profile);
                    Wire.STRING.write(buf, p.model);
                    Wire.VAR_INT.write(buf, p.miner);
                }, buf -> new OpenEditor(Wire.BLOCK_POS.read(buf), Wire.STRING.read(buf), Shapes.FILES.read(buf),
                        Wire.STRING.read(buf), Wire.STRING.read(buf), Wire.VAR_INT.read(buf))),
                new OpenEditor(Shapes.POS, "main.c", Map.of("main.c", "int main(void) {}\n", "a.h", ""),
                        "sandbox", "miner_mk1", -1));
    }

    /** A compile's outcome, for the editor's gutter. */
    public record Diagnostics(boolean success, String path, List<Marker> markers) {
        public static final PayloadType<Diagnostics> TYPE = PayloadType.toClient("diagnostics", Diagnostics.class,
                new Wire.Codec<>((buf, p) -> {
                    Wire.BOOL.write(buf, p.success);
                    Wire.STRING.write(buf, p.path);
                    Shapes.MARKERS.write(buf, p.markers);
                }, buf -> new Diagnostics(Wire.BOOL.read(buf), Wire.STRING.read(buf), Shapes.MARKERS.read(buf))),
                new Diagnostics(false, "main.c", List.of(new Marker(2, 4, 3, true, "E3001", "unknown name 'x'"))));
    }

    /**
     * The codec comes from Shapes.wrap, which adds no bytes of its own: it unwraps on write and
     * wraps on read, so the wire form is whatever ReportData.WIRE writes.
     */
    public record MissionReport(ReportData data) {
        public static final PayloadType<MissionReport> TYPE = PayloadType.toClient("mission_report",
                MissionReport.class, Shapes.wrap(ReportData.WIRE, MissionReport::new, MissionReport::data),
                new MissionReport(ReportData.SAMPLE));
    }

    /**
     * Carried by BlackBoxData.WIRE alone. The sample shows an overheated run with one frame
     * holding the variable i = 7, one breakpoint and a loop span.
     */
    public record BlackBox(BlackBoxData data) {
        public static final PayloadType<BlackBox> TYPE = PayloadType.toClient("black_box", BlackBox.class,
                Shapes.wrap(BlackBoxData.WIRE, BlackBox::new, BlackBox::data),
                new BlackBox(new BlackBoxData(BlackBoxData.Cause.OVERHEATED, "E4002", List.of("main.c"),
                        List.of(new BlackBoxData.Frame("main", 0, 3, List.of(
                                new BlackBoxData.Variable("i", "int", "7")))),
                        List.of(new BlackBoxData.Breakpoint(0, 4)), new BlackBoxData.LoopSpan(0, 3, 5), 2, true)));
    }

    /**
     * Carried by ProgressSyncData.WIRE alone, like the other one-component records.
     */
    public record ProgressSync(ProgressSyncData data) {
        public static final PayloadType<ProgressSync> TYPE = PayloadType.toClient("progress_sync",
                ProgressSync.class, Shapes.wrap(ProgressSyncData.WIRE, ProgressSync::new, ProgressSync::data),
                new ProgressSync(new ProgressSyncData(ProgressSyncData.NOVICE, true, false,
                        Set.of("telretra:act1/first_steps"), 3)));
    }

    /** The player's finished quests and granted codex entries. */
    public record QuestSync(List<String> done, List<String> codex) {
        /**
         * Two id lists are sent back to back, each through Shapes.IDS with its own MAX_ENTRIES
         * limit, so done and codex may each hold up to 4096 ids.
         */
        public static final PayloadType<QuestSync> TYPE = PayloadType.toClient("quest_sync", QuestSync.class,
                new Wire.Codec<>((buf, p) -> {
                    Shapes.IDS.write(buf, p.done);
                    Shapes.IDS.write(buf, p.codex);
                }, buf -> new QuestSync(Shapes.IDS.read(buf), Shapes.IDS.read(buf))),
                new QuestSync(List.of("place_miner"), List.of("mission:telretra:act1/first_steps")));
    }

    /** The library entries the player has learned. */
    public record LibrarySync(List<String> learned) {
        /**
         * Learned entries reuse the IDS list codec, so the same 4096 limit applies.
         */
        public static final PayloadType<LibrarySync> TYPE = PayloadType.toClient("library_sync",
                LibrarySync.class, Shapes.wrap(Shapes.IDS, LibrarySync::new, LibrarySync::learned),
                new LibrarySync(List.of("loops", "turns")));
    }

    /** Program output for the Runtime panel, at most {@link Wire#MAX_STRING} characters a payload. */
    public record ConsoleText(String text, boolean stderr) {
        /**
         * The text goes first, then the flag that tells stderr from stdout. The sample is one
         * stderr line.
         */
        public static final PayloadType<ConsoleText> TYPE = PayloadType.toClient("console_text",
                ConsoleText.class, new Wire.Codec<>((buf, p) -> {
                    Wire.STRING.write(buf, p.text);
                    Wire.BOOL.write(buf, p.stderr);
                }, buf -> new ConsoleText(Wire.STRING.read(buf), Wire.BOOL.read(buf))),
                new ConsoleText("hello\n", true));
    }

    /**
     * A record with no components, carried by Wire.unit with a fixed instance.
     */
    public record OpenSkillTree() {
        public static final PayloadType<OpenSkillTree> TYPE = PayloadType.toClient("open_skill_tree",
                OpenSkillTree.class, Wire.unit(new OpenSkillTree()), new OpenSkillTree());
    }

    /**
     * Board data goes through BoardData.WIRE. The sample has one chapter holding a completed row
     * and an available row.
     */
    public record OpenBoard(BoardData data) {
        public static final PayloadType<OpenBoard> TYPE = PayloadType.toClient("open_board", OpenBoard.class,
                Shapes.wrap(BoardData.WIRE, OpenBoard::new, OpenBoard::data),
                new OpenBoard(new BoardData(List.of(new BoardData.Chapter(1, List.of(
                        new BoardData.Row("telretra:act1/first_steps", "First steps", BoardData.State.COMPLETED, 2, 3),
                        new BoardData.Row("telretra:act1/dig", "Dig", BoardData.State.AVAILABLE, 0, 3)))))));
    }

    /** A terminal file's new text, for the editor's open buffer. */
    public record FileChanged(BlockPos terminal, String path, String text) {
        /**
         * The new text travels whole, not as a diff, after the position and path that name the
         * file.
         */
        public static final PayloadType<FileChanged> TYPE = PayloadType.toClient("file_changed",
                FileChanged.class, new Wire.Codec<>((buf, p) -> {
                    Wire.BLOCK_POS.write(buf, p.terminal);
                    Wire.STRING.write(buf, p.path);
                    Wire.STRING.write(buf, p.text);
                }, buf -> new FileChanged(Wire.BLOCK_POS.read(buf), Wire.STRING.read(buf), Wire.STRING.read(buf))),
                new FileChanged(Shapes.POS, "util.c", "int twice(int x) { return 2 * x; }\n"));
    }

    /**
     * Names the removed file by terminal position and path only.
     */
    public record FileRemoved(BlockPos terminal, String path) {
        public static final PayloadType<FileRemoved> TYPE = PayloadType.toClient("file_removed",
                FileRemoved.class, new Wire.Codec<>((buf, p) -> {
                    Wire.BLOCK_POS.write(buf, p.terminal);
                    Wire.STRING.write(buf, p.path);
                }, buf -> new FileRemoved(Wire.BLOCK_POS.read(buf), Wire.STRING.read(buf))),
                new FileRemoved(Shapes.POS, "util.c"));
    }

    // ---- to the server ---------------------------------------------------

    public record SaveFile(BlockPos terminal, String path, String content) {
        /**
         * The handler passes the claimed position to ServerNet.onTerminal. ServerNet.save then
         * works on the terminal object that onTerminal hands to the lambda, not on the raw
         * position.
         */
        public static final PayloadType<SaveFile> TYPE = PayloadType.toServer("save_file", SaveFile.class,
                new Wire.Codec<>((buf, p) -> {
                    Wire.BLOCK_POS.write(buf, p.terminal);
                    Wire.STRING.write(buf, p.path);
                    Wire.STRING.write(buf, p.content);
                }, buf -> new SaveFile(Wire.BLOCK_POS.read(buf), Wire.STRING.read(buf), Wire.STRING.read(buf))),
                new SaveFile(Shapes.POS, "main.c", "int main(void) { return 1; }\n"),
                (player, p) -> ServerNet.onTerminal(player, p.terminal,
                        terminal -> ServerNet.save(player, terminal, p.path, p.content)));
    }

    /** Save, compile from main.c and, with {@code run}, start on success. */
    public record CompileRequest(BlockPos terminal, String path, String content, boolean run) {
        /**
         * Same shape as SaveFile plus the run flag, which is written last. The handler forwards
         * the flag to ServerNet.saveAndCompile.
         */
        public static final PayloadType<CompileRequest> TYPE = PayloadType.toServer("compile_request",
                CompileRequest.class, new Wire.Codec<>((buf, p) -> {
                    Wire.BLOCK_POS.write(buf, p.terminal);
                    Wire.STRING.write(buf, p.path);
                    Wire.STRING.write(buf, p.content);
                    Wire.BOOL.write(buf, p.run);
                }, buf -> new CompileRequest(Wire.BLOCK_POS.read(buf), Wire.STRING.read(buf), Wire.STRING.read(buf),
                        Wire.BOOL.read(buf))),
                new CompileRequest(Shapes.POS, "main.c", "int main(void) { return 0; }\n", true),
                (player, p) -> ServerNet.onTerminal(player, p.terminal,
                        terminal -> ServerNet.saveAndCompile(player, terminal, p.path, p.content, p.run)));
    }

    public record RunControl(BlockPos terminal, Command command) {
        /**
         * Commands travel through Shapes.COMMAND, which Wire.enumeration builds over this enum.
         */
        public enum Command { RUN, STOP, PAUSE, STEP, RESET }

        /**
         * ServerNet.units() is called inside the lambda, so it is evaluated only when onTerminal
         * invokes the lambda, once per handled command.
         */
        public static final PayloadType<RunControl> TYPE = PayloadType.toServer("run_control", RunControl.class,
                new Wire.Codec<>((buf, p) -> {
                    Wire.BLOCK_POS.write(buf, p.terminal);
                    Shapes.COMMAND.write(buf, p.command);
                }, buf -> new RunControl(Wire.BLOCK_POS.read(buf), Shapes.COMMAND.read(buf))),
                new RunControl(Shapes.POS, Command.RESET),
                (player, p) -> ServerNet.onTerminal(player, p.terminal,
                        terminal -> ServerNet.control(player, terminal, p.command, ServerNet.units())));
    }

    /** A line typed into the console's input row. */
    public record TerminalInput(String line) {
        /**
         * Carries no terminal position: the handler gives the line to ServerNet.offerLine with
         * only the sender and does not go through onTerminal.
         */
        public static final PayloadType<TerminalInput> TYPE = PayloadType.toServer("terminal_input",
                TerminalInput.class, Shapes.wrap(Wire.STRING, TerminalInput::new, TerminalInput::line),
                new TerminalInput("42"), (player, p) -> ServerNet.offerLine(player, p.line));
    }

    /**
     * The position goes straight to ServerNet.revealHint, not through onTerminal.
     */
    public record RevealHint(BlockPos terminal) {
        public static final PayloadType<RevealHint> TYPE = PayloadType.toServer("reveal_hint", RevealHint.class,
                Shapes.wrap(Wire.BLOCK_POS, RevealHint::new, RevealHint::terminal), new RevealHint(Shapes.POS),
                (player, p) -> ServerNet.revealHint(player, p.terminal));
    }

    /** A debugger request; {@code line} is 1-based, or the count of lines to rewind or forward. */
    public record DebugControl(BlockPos terminal, DebugOp op, String path, int line) {
        public static final PayloadType<DebugControl> TYPE = PayloadType.toServer("debug_control",
                DebugControl.class, new Wire.Codec<>((buf, p) -> {
                    Wire.BLOCK_POS.write(buf, p.terminal);
                    Shapes.DEBUG_OP.write(buf, p.op);
                    Wire.STRING.write(buf, p.path);
                    Wire.VAR_INT.write(buf, p.line);
                }, buf -> new DebugControl(Wire.BLOCK_POS.read(buf), Shapes.DEBUG_OP.read(buf), Wire.STRING.read(buf),
                        Wire.VAR_INT.read(buf))),
                new DebugControl(Shapes.POS, DebugOp.BREAKPOINT_TOGGLE, "main.c", 12),
                (player, p) -> ServerNet.onTerminal(player, p.terminal,
                        terminal -> ServerNet.debugControl(player, terminal, p.op, p.path, p.line)));
    }

    /** Creates, renames (to {@code target}) or deletes a terminal file. */
    public record FileOperation(BlockPos terminal, Op op, String path, String target) {
        /**
         * Sent through Shapes.OP, which Wire.enumeration builds over this enum.
         */
        public enum Op { CREATE, RENAME, DELETE }

        /**
         * target is written and read for every op, not only RENAME, so a CREATE or DELETE still
         * carries a string in that slot. The sample renames util.c to tools.c.
         */
        public static final PayloadType<FileOperation> TYPE = PayloadType.toServer("file_operation",
                FileOperation.class, new Wire.Codec<>((buf, p) -> {
                    Wire.BLOCK_POS.write(buf, p.terminal);
                    Shapes.OP.write(buf, p.op);
                    Wire.STRING.write(buf, p.path);
                    Wire.STRING.write(buf, p.target);
                }, buf -> new FileOperation(Wire.BLOCK_POS.read(buf), Shapes.OP.read(buf), Wire.STRING.read(buf),
                        Wire.STRING.read(buf))),
                new FileOperation(Shapes.POS, Op.RENAME, "util.c", "tools.c"),
                (player, p) -> ServerNet.onTerminal(player, p.terminal,
                        terminal -> ServerNet.fileOperation(player, terminal, p.op, p.path, p.target)));
    }

    /** Asks the disk mirror to back up its copy of a file the editor is about to overwrite. */
    public record MirrorBackup(BlockPos terminal, String path) {
        /**
         * Position and path only; ServerNet.mirrorBackup gets the terminal that onTerminal passes
         * to the lambda.
         */
        public static final PayloadType<MirrorBackup> TYPE = PayloadType.toServer("mirror_backup",
                MirrorBackup.class, new Wire.Codec<>((buf, p) -> {
                    Wire.BLOCK_POS.write(buf, p.terminal);
                    Wire.STRING.write(buf, p.path);
                }, buf -> new MirrorBackup(Wire.BLOCK_POS.read(buf), Wire.STRING.read(buf))),
                new MirrorBackup(Shapes.POS, "main.c"),
                (player, p) -> ServerNet.onTerminal(player, p.terminal,
                        terminal -> ServerNet.mirrorBackup(player, terminal, p.path)));
    }

    /**
     * A single flag for whether the editor is open, sent without a terminal position.
     */
    public record EditorState(boolean open) {
        public static final PayloadType<EditorState> TYPE = PayloadType.toServer("editor_state",
                EditorState.class, Shapes.wrap(Wire.BOOL, EditorState::new, EditorState::open), new EditorState(true),
                (player, p) -> ServerNet.editorState(player, p.open));
    }

    /** The client's language code. */
    public record LanguageReport(String code) {
        /**
         * Handled by ClientLocale.reported rather than by ServerNet.
         */
        public static final PayloadType<LanguageReport> TYPE = PayloadType.toServer("language_report",
                LanguageReport.class, Shapes.wrap(Wire.STRING, LanguageReport::new, LanguageReport::code),
                new LanguageReport("de_de"), (player, p) -> ClientLocale.reported(player, p.code));
    }

    /**
     * Empty payload: receiving it makes the handler call ServerNet.hubOpened for the sender.
     */
    public record HubOpened() {
        public static final PayloadType<HubOpened> TYPE = PayloadType.toServer("hub_opened", HubOpened.class,
                Wire.unit(new HubOpened()), new HubOpened(), (player, p) -> ServerNet.hubOpened(player));
    }

    /**
     * Empty request: the handler calls ServerNet.openBoard for the sender.
     */
    public record OpenBoardRequest() {
        public static final PayloadType<OpenBoardRequest> TYPE = PayloadType.toServer("open_board_request",
                OpenBoardRequest.class, Wire.unit(new OpenBoardRequest()), new OpenBoardRequest(),
                (player, p) -> ServerNet.openBoard(player));
    }

    /** A codex entry the player read. */
    public record CodexRead(String entry) {
        /**
         * Handled by Quests.codexRead with the entry id as sent.
         */
        public static final PayloadType<CodexRead> TYPE = PayloadType.toServer("codex_read", CodexRead.class,
                Shapes.wrap(Wire.STRING, CodexRead::new, CodexRead::entry), new CodexRead("telretra:loops"),
                (player, p) -> Quests.codexRead(player, p.entry));
    }

    /**
     * The mission id goes to ServerNet.startMission as raw text; the sample is a namespaced id.
     */
    public record StartMission(String mission) {
        public static final PayloadType<StartMission> TYPE = PayloadType.toServer("start_mission",
                StartMission.class, Shapes.wrap(Wire.STRING, StartMission::new, StartMission::mission),
                new StartMission("telretra:act1/first_steps"), (player, p) -> ServerNet.startMission(player, p.mission));
    }

    /** Every payload type, both directions. */
    public static final List<PayloadType<?>> ALL = List.of(OpenEditor.TYPE, Diagnostics.TYPE, MissionReport.TYPE,
            BlackBox.TYPE, ProgressSync.TYPE, QuestSync.TYPE, LibrarySync.TYPE, ConsoleText.TYPE, OpenSkillTree.TYPE,
            OpenBoard.TYPE, FileChanged.TYPE, FileRemoved.TYPE, SaveFile.TYPE, CompileRequest.TYPE, RunControl.TYPE,
            TerminalInput.TYPE, RevealHint.TYPE, DebugControl.TYPE, FileOperation.TYPE, MirrorBackup.TYPE,
            EditorState.TYPE, LanguageReport.TYPE, HubOpened.TYPE, OpenBoardRequest.TYPE, CodexRead.TYPE,
            StartMission.TYPE);

    /**
     * Built from ALL, so it must stay below it: static fields initialise in text order, and ALL
     * would still be null here otherwise. Collectors.toUnmodifiableMap throws
     * IllegalStateException on a duplicate key, so two types with the same kind would fail class
     * initialisation.
     */
    private static final Map<Class<?>, PayloadType<?>> BY_KIND =
            ALL.stream().collect(Collectors.toUnmodifiableMap(PayloadType::kind, Function.identity()));

    /**
     * No instances; every member is static.
     */
    private Payloads() {
    }

    /**
     * The type of a payload, by its record class.
     *
     * @throws IllegalArgumentException for a value that is no payload
     */
    public static PayloadType<?> of(Object payload) {
        // Looks up the exact runtime class, and records are final, so no subclass can miss the
        // map. For example, a SaveFile value yields SaveFile.TYPE, while a null payload throws
        // NullPointerException from getClass.
        PayloadType<?> type = BY_KIND.get(payload.getClass());
        // Any other object, such as a plain String, is refused rather than sent without a type.
        if (type == null) {
            throw new IllegalArgumentException(payload.getClass().getName() + " is not a Telretra payload");
        }
        return type;
    }

    /**
     * The shapes the records share. They live apart from {@link Payloads}, so a record's type can
     * be built before {@link #ALL} without starting the outer class's own initialisation.
     */
    private static final class Shapes {
        /**
         * Fixed position that this class uses only in sample values.
         */
        static final BlockPos POS = new BlockPos(12, 64, -7);
        /**
         * MAX_FILES and MAX_ENTRIES are compile-time constants, so reading them here does not
         * start Payloads' own initialisation.
         */
        static final Wire.Codec<Map<String, String>> FILES = Wire.map(Wire.STRING, Wire.STRING, MAX_FILES);
        static final Wire.Codec<List<String>> IDS = Wire.list(Wire.STRING, MAX_ENTRIES);
        static final Wire.Codec<RunControl.Command> COMMAND = Wire.enumeration(RunControl.Command.class);
        static final Wire.Codec<FileOperation.Op> OP = Wire.enumeration(FileOperation.Op.class);
        static final Wire.Codec<DebugOp> DEBUG_OP = Wire.enumeration(DebugOp.class);
        /**
         * Each marker goes out as six fields in component order: line, column, length, error flag,
         * code, message. The reader builds the Marker from them in that same order, and the list
         * holds at most MAX_ENTRIES markers.
         */
        static final Wire.Codec<List<Marker>> MARKERS = Wire.list(new Wire.Codec<>((buf, marker) -> {
            Wire.VAR_INT.write(buf, marker.line());
            Wire.VAR_INT.write(buf, marker.column());
            Wire.VAR_INT.write(buf, marker.length());
            Wire.BOOL.write(buf, marker.error());
            Wire.STRING.write(buf, marker.code());
            Wire.STRING.write(buf, marker.message());
        }, buf -> new Marker(Wire.VAR_INT.read(buf), Wire.VAR_INT.read(buf), Wire.VAR_INT.read(buf),
                Wire.BOOL.read(buf), Wire.STRING.read(buf), Wire.STRING.read(buf))), MAX_ENTRIES);

        /** A one-component record carried by its component's codec. */
        static <T, V> Wire.Codec<T> wrap(Wire.Codec<V> value, Function<V, T> wrap, Function<T, V> unwrap) {
            // Write unwraps the record and writes the component; read reads the component and
            // wraps it, so the record's bytes equal the component's. For example,
            // TerminalInput("42") is written exactly as Wire.STRING writes "42".
            return new Wire.Codec<>((buf, payload) -> value.write(buf, unwrap.apply(payload)),
                    buf -> wrap.apply(value.read(buf)));
        }
    }
}
