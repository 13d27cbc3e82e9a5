package telretra.editor.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import telretra.common.TelretraMod;
import telretra.common.automaton.MinerEntity;
import telretra.common.automaton.VisualState;
import telretra.common.content.BuiltinContent;
import telretra.common.debug.BlackBoxData;
import telretra.common.mission.ReportData;
import telretra.common.net.Payloads;
import telretra.common.progression.BoardData;
import telretra.common.progression.CodexBlock;
import telretra.common.progression.ProgressSyncData;
import telretra.common.server.CodeScrolls;
import telretra.common.terminal.EditorProfiles;
import telretra.common.terminal.Marker;
import telretra.common.terminal.ProgramCompiler;
import telretra.compat.canvas.AdvancementTab;
import telretra.compat.canvas.ClientHooks;
import telretra.compat.canvas.TelretraKeys;
import telretra.compat.canvas.ToastWindow;
import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.content.model.CodexEntry;
import telretra.content.model.Quest;
import telretra.content.model.SkillTreeNode;
import telretra.content.pack.ContentPack;
import telretra.editor.codex.CodexIndexModel;
import telretra.editor.codex.CodexIndexScreen;
import telretra.editor.codex.CodexModel;
import telretra.editor.codex.CodexScreen;
import telretra.editor.codex.LibraryScreen;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubScreen;
import telretra.editor.hub.HubTab;
import telretra.editor.hub.QuestsScreen;
import telretra.editor.hub.StatsModel;
import telretra.editor.hub.StatsScreen;
import telretra.editor.model.ConsolePanel;
import telretra.editor.model.MinerLink;
import telretra.editor.model.PaletteRow;
import telretra.editor.net.ClientNet;
import telretra.editor.net.LanguageReporter;
import telretra.editor.progress.MissionBoardModel;
import telretra.editor.progress.MissionBoardScreen;
import telretra.editor.progress.SkillTreeModel;
import telretra.editor.progress.SkillTreeScreen;
import telretra.editor.quest.QuestListModel;
import telretra.editor.report.ReportActions;
import telretra.editor.report.ReportModel;
import telretra.editor.report.ReportScreen;
import telretra.editor.screen.EditorActions;
import telretra.editor.screen.EditorScreen;
import telretra.editor.screen.WorkspaceCompletions;
import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.profile.LanguageProfile;

/**
 * Client-side wiring: registers the client halves of the packet exchange, owns the hub key
 * bindings, and builds the hub panels (skill tree, codex, stats, quests, mission board, report)
 * from the synced progress and the bundled content pack.
 */
public final class TelretraClient {
    /**
     * Opens the hub; defaults to K until the player rebinds it.
     */
    private static final KeyMapping OPEN = TelretraKeys.mapping("ui.telretra.hub.key.open", GLFW.GLFW_KEY_K);

    /** One key per hub tab; they default to unbound until a player assigns one. */
    private static final Map<HubTab, KeyMapping> TAB_KEYS = tabKeys();

    /** The lang key shown on the action bar when the server has no Telretra channel. */
    private static final String NO_SERVER_KEY = "ui.telretra.hub.no_server";

    /** The contact line the codex about page shows, bound at install. */
    private static Supplier<@Nullable String> contact = () -> null;

    /** A Black Box that arrived with no editor open, and the game tick it arrived on. */
    private static @Nullable BlackBoxData pendingBox;
    /**
     * Compared against clientTick, so it carries -1 when the Black Box arrived with no level
     * loaded.
     */
    private static long pendingBoxTick;
    /** A mission report held back until the editor it belongs to opens. */
    private static @Nullable ReportData pendingReport;
    /** The client's copy of the learned snippet ids, plus whether a sync has arrived yet. */
    private static Set<String> library = Set.of();
    /**
     * False until the first library sync, so that sync is not treated as a batch of newly learned
     * snippets.
     */
    private static boolean librarySynced;
    /** Optional probe named by the {@code telretra.client.probe} system property; null when unset. */
    private static final @Nullable Consumer<Minecraft> PROBE = probe(System.getProperty("telretra.client.probe"));

    private TelretraClient() {}

    /**
     * A missing class or a class without a static tick(Minecraft) fails class loading here, at
     * first use of TelretraClient, not on a later tick.
     */
    private static @Nullable Consumer<Minecraft> probe(@Nullable String className) {
        if (className == null) {
            return null;
        }
        try {
            Method tick = Class.forName(className).getMethod("tick", Minecraft.class);
            // The probe class is only known by name at runtime, so it is called reflectively.
            return client -> {
                try {
                    tick.invoke(null, client);
                } catch (ReflectiveOperationException e) {
                    // A probe that throws turns into an unchecked failure on the client tick.
                    throw new IllegalStateException(e);
                }
            };
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("telretra.client.probe " + className, e);
        }
    }

    /**
     * Stores the contact line for the about page, then wires the client halves of the packet
     * exchange and the client action behind {@link CodexBlock}'s open.
     */
    public static void install(final Supplier<@Nullable String> modContact) {
        contact = modContact;
        // The codex block opens the hub on the codex tab rather than a codex page directly.
        CodexBlock.setClientOpener(() -> openHub(Minecraft.getInstance(), HubTab.CODEX));
        // A miner id of -1 means the editor is not linked to a miner.
        ClientNet.handle(Payloads.OpenEditor.TYPE, (p, context) -> openEditor(
                p.terminal(), p.path(), p.files(), p.profile(), p.model(), p.miner(), p.miner() != -1));
        ClientNet.handle(Payloads.Diagnostics.TYPE, (p, context) -> diagnostics(p.path(), p.markers()));
        ClientNet.handle(Payloads.MissionReport.TYPE, (p, context) -> missionReport(p.data()));
        ClientNet.handle(Payloads.BlackBox.TYPE, (p, context) -> blackBox(p.data()));
        ClientNet.handle(Payloads.ProgressSync.TYPE, (p, context) -> progressSync(p.data()));
        ClientNet.handle(Payloads.QuestSync.TYPE, (p, context) -> questSync(p.done(), p.codex()));
        ClientNet.handle(Payloads.LibrarySync.TYPE, (p, context) -> librarySync(p.learned()));
        ClientNet.handle(Payloads.ConsoleText.TYPE, (p, context) -> consoleText(p.text(), p.stderr()));
        ClientNet.handle(Payloads.OpenSkillTree.TYPE, (p, context) -> openSkillTree());
        ClientNet.handle(Payloads.OpenBoard.TYPE, (p, context) -> openBoard(p.data()));
        ClientNet.handle(Payloads.FileChanged.TYPE, (p, context) -> fileChanged(p.terminal(), p.path(), p.text()));
        ClientNet.handle(Payloads.FileRemoved.TYPE, (p, context) -> fileRemoved(p.terminal(), p.path()));
    }

    /** The bindings to register: the open key, then the tab keys. */
    public static Collection<KeyMapping> keys() {
        // The open key comes first, then one key per tab in HubTab declaration order, since the
        // map is an EnumMap.
        List<KeyMapping> keys = new ArrayList<>();
        keys.add(OPEN);
        keys.addAll(TAB_KEYS.values());
        return keys;
    }

    /** Whether the connected server accepts Telretra payloads. */
    static boolean telretraServer() {
        // HubOpened stands in for the whole channel: if it can be sent, the server is taken to
        // speak Telretra.
        return ClientNet.canSend(Payloads.HubOpened.TYPE);
    }

    /** Asks the server for the mission board. */
    private static void openBoardRequest() {
        ClientNet.send(new Payloads.OpenBoardRequest());
    }

    /** Tells the server that {@code entry} was read, if the server accepts that payload. */
    private static void codexRead(String entry) {
        // The server may lack this payload even with the channel present, so the read is dropped
        // rather than sent.
        if (ClientNet.canSend(Payloads.CodexRead.TYPE)) {
            ClientNet.send(new Payloads.CodexRead(entry));
        }
    }

    /** Warms the library screen from the bundled pack on the background executor when a world is joined. */
    public static void joined() {
        // Warming off the render thread keeps the first library open from stalling; with no pack
        // loaded nothing runs.
        Util.backgroundExecutor().execute(() -> BuiltinContent.pack().ifPresent(LibraryScreen::warm));
    }

    /** Drops every client-side cache, so a new session never inherits the previous one's state. */
    public static void disconnected() {
        // Any pending Black Box or report is cleared too, so one from the old world can never
        // surface in a new editor.
        HubScreen.forget();
        ClientProgress.clear();
        ClientQuests.clear();
        library = Set.of();
        librarySynced = false;
        pendingBox = null;
        pendingReport = null;
        ConsolePanel.shared().clear();
    }

    /**
     * linked is derived from miner != -1 by the only caller.
     */
    private static void openEditor(
            final BlockPos terminal, final String path, final Map<String, String> files,
            final String profileId, final String model, final int miner, boolean linked) {
        Minecraft client = Minecraft.getInstance();
        // An empty model with a loaded miner entity takes the profile from that miner's kits;
        // otherwise it comes from the model.
        LanguageProfile profile = profileOf(client, profileId, model, miner);
        EditorScreen editor = new EditorScreen(
                path, files, profile, ProgramCompiler.localeOf(Mc.language(client)),
                new WorkspaceCompletions(path, files, profile),
                new PacketActions(terminal),
                new MinerLink(
                        linked, !model.isEmpty(),
                        () -> visualOf(client, miner), () -> gaugeOf(client, miner),
                        () -> awaitingOf(client, miner),
                        () -> hardwareOf(client, miner)),
                client.gameDirectory.toPath().resolve("config").resolve("telretra-editor.properties"),
                ClientProgress.current().startingLevel(), ClientProgress.current().blocksEnabled());
        // The palette comes from the library as synced so far; a sync after opening does not
        // update this editor.
        editor.setLibrary(libraryRows(client));
        // The screen is set before the held state is applied, so the Black Box and report attach
        // to this editor.
        Mc.setScreen(client, editor);
        // Take whatever Black Box and report were waiting for this editor and clear both.
        ReportData held = pendingReport;
        BlackBoxData box = pendingBox;
        // Both are cleared even when unused, so a stale pair never reaches a later editor.
        pendingReport = null;
        pendingBox = null;
        // A Black Box held alone, with no report, is still shown in this editor whatever its
        // terminal.
        if (held != null && !terminal.equals(BlockPos.of(held.terminal()))) {
            // The held report belongs to another terminal: drop both pieces.
            box = null;
            held = null;
        }
        if (box != null) {
            editor.showBlackBox(box);
        }
        if (held != null) {
            ReportData report = held;
            // The report waits until the editor releases it, after the Black Box is dismissed.
            editor.holdReport(() -> openReport(client, report));
        }
    }

    private static void diagnostics(final String path, final List<Marker> markers) {
        if (Mc.screen(Minecraft.getInstance()) instanceof EditorScreen editor) {
            editor.setDiagnostics(path, markers);
        }
    }

    private static void missionReport(final ReportData data) {
        Minecraft client = Minecraft.getInstance();
        // An open editor shows the report, after its Black Box if one is up. With no editor, a Black Box
        // that arrived within the last game tick means an editor is about to open, so the report waits for it.
        Runnable open = () -> openReport(client, data);
        if (Mc.screen(client) instanceof EditorScreen editor) {
            if (editor.blackBoxOpen()) {
                editor.holdReport(open);
            } else {
                open.run();
            }
        } else if (pendingBox != null && clientTick(client) - pendingBoxTick <= 1) {
            // The editor opening next picks this up in openEditor.
            pendingReport = data;
        } else {
            // The held box is stale by now, so it is dropped, not shown later.
            pendingBox = null;
            open.run();
        }
    }

    /**
     * Shows the Black Box in the open editor, or holds it with its arrival tick until an editor
     * opens, dropping any held report.
     */
    private static void blackBox(final BlackBoxData data) {
        Minecraft client = Minecraft.getInstance();
        if (Mc.screen(client) instanceof EditorScreen editor) {
            editor.showBlackBox(data);
        } else {
            pendingBox = data;
            pendingBoxTick = clientTick(client);
            // A new Black Box starts a new pair, so an older held report is discarded.
            pendingReport = null;
        }
    }

    /** Stores the synced progress and rebuilds an open skill tree on it, keeping its branch and focus. */
    private static void progressSync(final ProgressSyncData data) {
        Minecraft client = Minecraft.getInstance();
        ClientProgress.set(data);
        if (Mc.screen(client) instanceof SkillTreeScreen s) {
            // Reopening rebuilds the model from the new progress; the branch and focused node
            // carry over so the view does not jump.
            Mc.setScreen(client, skillTree(client, s.branch(), s.focusedNodeId().orElse(null)));
        }
    }

    /** Stores the quest snapshot, toasts each newly completed quest, and rebuilds an open quests screen. */
    private static void questSync(final List<String> done, final List<String> codex) {
        Minecraft client = Minecraft.getInstance();
        // Returns only ids not in the previous snapshot; an empty set means nothing to toast.
        Set<String> fresh = ClientQuests.set(done, codex);
        if (!fresh.isEmpty()) {
            // Walking the tree, not the fresh set, supplies each quest's rendered title and icon;
            // a fresh id with no node is not toasted.
            for (QuestListModel.Node node : QuestListModel.tree(quests(), ClientQuests.done(), render(client))) {
                if (fresh.contains(node.id().toString())) {
                    toast(client, TelretraToast.QUEST_KEY, node.title(), QuestsScreen.icon(node));
                }
            }
        }
        if (Mc.screen(client) instanceof QuestsScreen) {
            Mc.setScreen(client, quests(client));
        }
    }

    /** Stores the learned snippet ids and toasts each newly learned snippet. */
    private static void librarySync(final List<String> learnedIds) {
        Minecraft client = Minecraft.getInstance();
        Set<String> learned = Set.copyOf(learnedIds);
        // While librarySynced is false, the first snapshot yields no fresh ids, so joining a world
        // does not toast every known snippet.
        Set<String> fresh = ClientQuests.newlyDone(library, learned, librarySynced);
        library = learned;
        librarySynced = true;
        Function<MessageKey, String> render = render(client);
        // Every snippet toast uses the code scroll item as its icon.
        ItemStack scroll = CodeScrolls.ITEM.getDefaultInstance();
        BuiltinContent.pack().stream()
                .flatMap(pack -> pack.snippets().values().stream())
                .filter(snippet -> fresh.contains(snippet.id().toString()))
                .forEach(snippet -> toast(client, TelretraToast.SNIPPET_KEY, render.apply(snippet.title()), scroll));
    }

    /** Appends a console line from the server to the shared console buffer. */
    private static void consoleText(final String text, final boolean stderr) {
        ConsolePanel.shared().append(text, stderr);
    }

    private static void openSkillTree() {
        Minecraft client = Minecraft.getInstance();
        Mc.setScreen(client, skillTree(client));
    }

    private static void openBoard(final BoardData data) {
        Minecraft client = Minecraft.getInstance();
        Mc.setScreen(client, new MissionBoardScreen(
                MissionBoardModel.of(data), TelretraClient::startMission, hub(client)));
    }

    /** Asks the server to start {@code mission}. */
    private static void startMission(String mission) {
        ClientNet.send(new Payloads.StartMission(mission));
    }

    /** Applies a file change to the open editor if it shows that terminal. */
    private static void fileChanged(final BlockPos terminal, final String path, final String text) {
        // Changes for other terminals are dropped; the editor shows only its own terminal's files.
        if (Mc.screen(Minecraft.getInstance()) instanceof EditorScreen editor && editor.showsTerminal(terminal)) {
            editor.fileChanged(path, text);
        }
    }

    private static void fileRemoved(final BlockPos terminal, final String path) {
        if (Mc.screen(Minecraft.getInstance()) instanceof EditorScreen editor && editor.showsTerminal(terminal)) {
            editor.fileRemoved(path);
        }
    }

    /** One unbound key per tab. */
    private static Map<HubTab, KeyMapping> tabKeys() {
        Map<HubTab, KeyMapping> keys = new EnumMap<>(HubTab.class);
        for (HubTab tab : HubTab.values()) {
            // UNKNOWN leaves the key unbound by default.
            keys.put(tab, TelretraKeys.mapping(tab.keyName(), InputConstants.UNKNOWN.getValue()));
        }
        return Collections.unmodifiableMap(keys);
    }

    /**
     * Per-tick client work: the language reporter, the optional probe, and the hub keys. A key press
     * opens the hub only when no screen is open and a player exists; the last tab key pressed wins.
     */
    public static void tick(final Minecraft client) {
        LanguageReporter.tick(client);
        if (PROBE != null) {
            PROBE.accept(client);
        }
        boolean pressed = false;
        // Draining every queued click stops presses carrying over into the next tick.
        while (OPEN.consumeClick()) {
            pressed = true;
        }
        @Nullable HubTab requested = null;
        for (Map.Entry<HubTab, KeyMapping> key : TAB_KEYS.entrySet()) {
            // The map iterates in enum order, so a later tab wins among tabs pressed in the same
            // tick.
            while (key.getValue().consumeClick()) {
                requested = key.getKey();
            }
        }
        // Presses made while a screen is open are still consumed above, so they do not fire once
        // it closes.
        if ((pressed || requested != null) && Mc.screen(client) == null && Mc.player(client) != null) {
            openHub(client, requested);
        }
    }

    /**
     * Opens the hub on the tab {@link HubTab#pick} chooses from the requested tab, the last one shown,
     * the visible tabs and the tutorial state. A null {@code requested} means no specific tab.
     */
    public static void openHub(final Minecraft client, @Nullable HubTab requested) {
        // Every hub entry point (key, codex block, tab switch) passes through this check.
        if (!telretraServer()) {
            // Without the Telretra channel there is no hub; say so on the action bar.
            LocalPlayer player = Mc.player(client);
            if (player != null) {
                ClientHooks.actionBar(player, Texts.translatable(NO_SERVER_KEY));
            }
            return;
        }
        // The server hears of every hub open, before any tab is chosen.
        ClientNet.send(new Payloads.HubOpened());
        HubTab target = HubTab.pick(
                requested, HubScreen.last(), HubTab.shown(ClientProgress.current().storyEnabled()),
                QuestListModel.tutorialFinished(quests(), ClientQuests.done()));
        Screen next = switch (target) {
            case STORY -> {
                // The board screen opens when the server answers the request.
                openBoardRequest();
                // Null leaves the current screen in place until the board packet arrives.
                yield null;
            }
            case SKILLS -> skillTree(client);
            case CODEX -> codexIndex(client);
            case STATS -> stats(client);
            case QUESTS -> quests(client);
        };
        if (next != null) {
            Mc.setScreen(client, next);
        }
    }

    /** The chrome the hub panels share: the visible tabs, the tab opener, and this client's keys. */
    private static Hub hub(final Minecraft client) {
        return new Hub(
                HubTab.shown(ClientProgress.current().storyEnabled()),
                tab -> openHub(client, tab),
                input -> TelretraKeys.matches(OPEN, input),
                input -> TAB_KEYS.entrySet().stream()
                        .filter(key -> TelretraKeys.matches(key.getValue(), input))
                        .map(Map.Entry::getKey)
                        .findFirst());
    }

    /** The level's game time, or -1 when there is no level. */
    private static long clientTick(final Minecraft client) {
        var level = Mc.level(client);
        // -1 cannot collide with a real game time, which starts at 0.
        return level == null ? -1L : level.getGameTime();
    }

    static SkillTreeScreen skillTree(final Minecraft client) {
        return new SkillTreeScreen(skillTreeModel(client), hub(client));
    }

    /** A skill tree opened on {@code branch} with {@code focus} selected. */
    private static SkillTreeScreen skillTree(final Minecraft client, final SkillTreeNode.Tree branch, final @Nullable ContentId focus) {
        return new SkillTreeScreen(skillTreeModel(client), branch, focus, hub(client));
    }

    private static SkillTreeModel skillTreeModel(final Minecraft client) {
        List<SkillTreeNode> nodes = BuiltinContent.pack()
                .map(pack -> List.copyOf(pack.skillNodes().values()))
                .orElse(List.of());
        Messages messages = BuiltinContent.messages(ProgramCompiler.localeOf(Mc.language(client)));
        return SkillTreeModel.of(nodes, ClientProgress.current(),
                key -> messages.format(key).orElse(key.toString()));
    }

    /** Closes an open editor and shows the report. */
    private static void openReport(final Minecraft client, final ReportData data) {
        if (Mc.screen(client) instanceof EditorScreen editor) {
            // The editor is closed through its own close path before the report replaces it.
            editor.onClose();
        }
        Mc.setScreen(client, report(client, data));
    }

    /**
     * The report panel over one result: reset and hint go to the report's terminal, the board button
     * asks for the mission board, and the codex button is absent when the report's codex id is missing
     * or malformed.
     */
    public static ReportScreen report(final Minecraft client, final ReportData data) {
        EditorActions actions = new PacketActions(BlockPos.of(data.terminal()));
        // Parsed once, so a malformed id hides the codex button instead of failing on press.
        ContentId codex = codexId(data.codex());
        return new ReportScreen(ReportModel.of(data), new ReportActions(
                actions::reset,
                actions::revealHint,
                TelretraClient::openBoardRequest,
                codex == null ? null : () -> Mc.setScreen(client,
                        // Back from the codex page returns to this report.
                        codex(client, codex, () -> Mc.setScreen(client, report(client, data))))));
    }

    /** Parses a codex id from the wire; null when absent or malformed. */
    private static @Nullable ContentId codexId(final @Nullable String codex) {
        if (codex == null) {
            return null;
        }
        try {
            // A malformed id parses to null, the same as a missing one.
            return ContentId.parse(codex);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The client's language, mapped onto a Telretra locale. */
    static TelretraLocale locale(final Minecraft client) {
        return ProgramCompiler.localeOf(Mc.language(client));
    }

    /** The message renderer the client panels share: a key without a message renders as itself. */
    static Function<MessageKey, String> render(final Minecraft client) {
        Messages messages = BuiltinContent.messages(locale(client));
        return key -> messages.format(key).orElse(key.toString());
    }

    /**
     * The page for one codex id: the about page, a codex entry (reported as read), a reference sheet
     * from the pack's texts, or an empty page.
     */
    private static CodexModel codexPage(final Minecraft client, final ContentId id) {
        TelretraLocale locale = locale(client);
        // The about page is checked before the pack, so it works with no pack loaded.
        if (id.equals(CodexIndexModel.ABOUT_ID)) {
            return CodexModel.about(render(client), locale, contact.get());
        }
        Optional<ContentPack> loaded = BuiltinContent.pack();
        if (loaded.isPresent()) {
            ContentPack pack = loaded.get();
            CodexEntry entry = pack.codexEntries().get(id);
            if (entry != null) {
                // Deferred to the client thread because codex pages may be built on the background
                // executor.
                client.execute(() -> codexRead(id.toString()));
                return CodexModel.of(entry, pack, locale, render(client));
            }
            // Not an entry: look for a reference sheet under "codex.<path>" in the id's namespace.
            // The key is checked first, since an id's path need not be a valid message key.
            String key = "codex." + id.path();
            // The check comes first because the MessageKey constructor may reject a key that is
            // not valid.
            if (MessageKey.isValid(key)) {
                Optional<CodexModel> sheet =
                        CodexModel.sheet(new MessageKey(key), pack.texts(id.namespace()), locale);
                if (sheet.isPresent()) {
                    return sheet.get();
                }
            }
        }
        // Reached for an unknown id or when no pack is loaded; followed links never resolve to
        // empty.
        return CodexModel.empty(Texts.translatable("ui.telretra.codex.title").getString(), locale);
    }

    /** Resolves followed codex links through {@link #codexPage}. */
    static Function<ContentId, Optional<CodexModel>> follow(final Minecraft client) {
        // Always present, so a link to an unknown id opens an empty page rather than failing.
        return id -> Optional.of(codexPage(client, id));
    }

    /** The codex reader on one id; {@code back} runs when the reader goes back. */
    public static Screen codex(final Minecraft client, final ContentId id, final Runnable back) {
        return new CodexScreen(codexPage(client, id), back, follow(client), Util.backgroundExecutor());
    }

    /** The codex index over the bundled pack; empty when no pack is loaded. */
    static CodexIndexScreen codexIndex(final Minecraft client) {
        List<CodexIndexModel.Row> rows = BuiltinContent.pack()
                .map(pack -> CodexIndexModel.of(
                        pack.codexEntries().values(), pack.missions().values(),
                        TelretraClient::codexSeen, render(client)))
                .orElse(List.of());
        return new CodexIndexScreen(rows, follow(client), Util.backgroundExecutor(), hub(client), () -> Mc.setScreen(client, library(client)));
    }

    /** The library panel over the learned snippets; back returns to the codex index. */
    private static LibraryScreen library(final Minecraft client) {
        // A snapshot of the set at build time; a later sync does not change an open library.
        Set<String> learned = library;
        return new LibraryScreen(BuiltinContent.pack()
                .map(pack -> LibraryScreen.entries(pack, learned, render(client)))
                .orElse(List.of()), () -> Mc.setScreen(client, codexIndex(client)), hub(client));
    }

    /** The editor's palette rows: every known library entry that has code. */
    private static List<PaletteRow> libraryRows(final Minecraft client) {
        Set<String> learned = library;
        return BuiltinContent.pack()
                .map(pack -> LibraryScreen.entries(pack, learned, render(client)))
                .orElse(List.of()).stream()
                .filter(entry -> entry.known() && !entry.code().isEmpty())
                .map(entry -> new PaletteRow(entry.title(), entry.text(), entry.code()))
                .toList();
    }

    /** The stats panel over the synced progress, the bundled pack and the quest counts. */
    private static StatsScreen stats(final Minecraft client) {
        Optional<ContentPack> pack = BuiltinContent.pack();
        return new StatsScreen(
                StatsModel.of(
                        ClientProgress.current(),
                        pack.map(content -> content.missions().values()).orElse(List.of()),
                        pack.map(content -> content.codexEntries().values()).orElse(List.of()),
                        pack.map(content -> content.skillNodes().values()).orElse(List.of()),
                        TelretraClient::codexSeen,
                        QuestListModel.doneCount(quests(), ClientQuests.done()),
                        quests().size()),
                hub(client));
    }

    /** Every quest in the bundled pack; empty when no pack is loaded. */
    static Collection<Quest> quests() {
        return BuiltinContent.pack().map(pack -> pack.quests().values()).orElse(List.of());
    }

    /** The quests panel; its extra action opens the Telretra advancement tab. */
    private static QuestsScreen quests(final Minecraft client) {
        return new QuestsScreen(QuestListModel.tree(quests(), ClientQuests.done(), render(client)), hub(client),
                () -> {
                    ClientPacketListener connection = client.getConnection();
                    if (connection == null) {
                        // Without a connection there are no advancements, so the button does
                        // nothing.
                        return;
                    }
                    ClientAdvancements advancements = connection.getAdvancements();
                    AdvancementTab.open(client, advancements, TelretraMod.id("root"));
                });
    }

    private static void toast(final Minecraft client, final String key, final String text, final ItemStack icon) {
        ToastWindow.show(client, new TelretraToast(Texts.translatable(key), Texts.literal(text), icon));
    }

    /** Whether the synced progress counts {@code value} as seen in the codex. */
    private static boolean codexSeen(final String value) {
        // Codex progress combines server progress with the quest-synced codex ids.
        return ClientProgress.current().codex(value, ClientQuests.codex());
    }

    private static LanguageProfile profileOf(final Minecraft client, final String profileId, final String model, final int miner) {
        LanguageProfile base = EditorProfiles.byId(profileId);
        ClientLevel level = Mc.level(client);
        // The entity lookup needs a loaded level; otherwise it falls back to the model's profile.
        return model.isEmpty() && level != null && level.getEntity(miner) instanceof MinerEntity bot
                ? EditorProfiles.forKits(base, bot.kits())
                : EditorProfiles.forModel(base, model);
    }

    private static VisualState visualOf(final Minecraft client, final int id) {
        ClientLevel level = Mc.level(client);
        // An unloaded or non-miner entity reads as idle, with 0 for gauge and hardware below.
        return level != null && level.getEntity(id) instanceof MinerEntity miner ? miner.visual() : VisualState.IDLE;
    }

    private static int gaugeOf(final Minecraft client, final int id) {
        ClientLevel level = Mc.level(client);
        return level != null && level.getEntity(id) instanceof MinerEntity miner ? miner.gauge() : 0;
    }

    private static int hardwareOf(final Minecraft client, final int id) {
        ClientLevel level = Mc.level(client);
        return level != null && level.getEntity(id) instanceof MinerEntity miner ? miner.hardwareTiers() : 0;
    }

    /** Whether the linked miner is waiting for input. */
    private static boolean awaitingOf(final Minecraft client, final int id) {
        ClientLevel level = Mc.level(client);
        return level != null && level.getEntity(id) instanceof MinerEntity miner && miner.awaitingInput();
    }
}
