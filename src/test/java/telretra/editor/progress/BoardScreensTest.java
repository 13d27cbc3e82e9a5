/*
 * Drives the mission board and skill tree screens through the game client in English. It renders
 * frames to text and feeds key and mouse events. Before each test, the built-in pack's en_us.json
 * is injected as the client language. After each test, the screen is cleared and an empty language
 * is injected, so tests don't carry state over. Both screens share one hub, which records every
 * tab it is asked to open in opened.
 */
package telretra.editor.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.locale.Language;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import telretra.common.content.LoadedContent;
import telretra.common.progression.BoardData;
import telretra.common.progression.ProgressSyncData;
import telretra.content.model.Mission;
import telretra.content.pack.ContentPack;
import telretra.content.pack.TestPacks;
import telretra.content.progression.PlayerProgress;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubTab;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;

/** The mission board and the skill tree on the client stand-in, in English. */
class BoardScreensTest {

    private static final ContentPack PACK = TestPacks.builtin();
    private static final Messages MESSAGES =
            new Messages(TelretraLocale.EN_US, List.of(PACK.catalogue(TelretraLocale.EN_US)));
    private static final LoadedContent.MissionOrder ORDER = new LoadedContent.MissionOrder(PACK.missions().values()
            .stream().sorted(Comparator.comparingInt(Mission::act).thenComparingInt(Mission::order)).toList());

    /**
     * One client instance is shared; each test sets its own screen.
     */
    private final Minecraft client = Minecraft.getInstance();
    private final List<HubTab> opened = new ArrayList<>();
    /**
     * The hub is built with the story tab shown. Its two lookups answer false and empty for every
     * key.
     */
    private final Hub hub = new Hub(HubTab.shown(true), opened::add, key -> false, key -> Optional.empty());

    /**
     * Reads en_us.json as a flat object of key to string pairs, so screen text renders in English.
     */
    @BeforeEach
    void english() throws Exception {
        Map<String, String> lang = new HashMap<>();
        JsonParser.parseString(Files.readString(TestPacks.BUILTIN_ROOT.resolve("assets/telretra/lang/en_us.json")))
                .getAsJsonObject().entrySet().forEach(entry -> lang.put(entry.getKey(), entry.getValue().getAsString()));
        Language.inject(new Language(lang));
    }

    /**
     * Clears the screen and the injected language after each test.
     */
    @AfterEach
    void close() {
        client.gui.setScreen(null);
        Language.inject(new Language(Map.of()));
    }

    /**
     * Presses key with the given modifiers on the open screen and returns whether the screen
     * handled it.
     */
    private boolean key(int key, int modifiers) {
        return client.gui.screen().keyPressed(new KeyEvent(key, 0, modifiers));
    }

    @Test
    void theBoardFocusesTheNextMissionAndStartsItOnEnter() {
        List<String> started = new ArrayList<>();
        // Empty progress leaves the tunnel open and the wall locked.
        BoardData board = BoardData.of(ORDER, PlayerProgress.empty(), key -> MESSAGES.format(key).orElse(key.value()));
        // Started missions are recorded by their id string.
        client.gui.setScreen(new MissionBoardScreen(MissionBoardModel.of(board), started::add, hub));
        // frame(0, 0) draws the screen, and print gives its text for matching.
        String shown = client.gui.frame(0, 0).print();
        assertTrue(shown.contains("Act 1"), shown);
        // The row shows the mission title and its stars as earned over total, here 0 of 3.
        assertTrue(shown.contains("The Blocked Tunnel  0/3 stars"), shown);

        // Ctrl+Tab goes to the next hub tab; the board itself stays open meanwhile.
        assertTrue(key(GLFW.GLFW_KEY_TAB, GLFW.GLFW_MOD_CONTROL));
        assertEquals(List.of(HubTab.SKILLS), opened);
        // The locked wall mission does nothing; the focused tunnel starts on Enter and closes the board.
        assertTrue(key(GLFW.GLFW_KEY_ENTER, 0));
        // Enter starts the focused tunnel by id and closes the screen, which becomes null.
        assertEquals(List.of("telretra:act1/tunnel"), started);
        assertNull(client.gui.screen());
    }

    @Test
    void theSkillTreeListsTheChosenBranch() {
        // The tree is built from every skill node and empty progress for the same mission order,
        // with text rendered through the English catalogue.
        SkillTreeModel model = SkillTreeModel.of(List.copyOf(PACK.skillNodes().values()),
                ProgressSyncData.of(ORDER, PlayerProgress.empty(), true, false),
                key -> MESSAGES.format(key).orElse(key.value()));
        client.gui.setScreen(new SkillTreeScreen(model, hub));
        String language = client.gui.frame(0, 0).print();
        // Each node shows its title with its status in brackets. The first branch shown holds
        // First Program and Pointers.
        assertTrue(language.contains("First Program (within reach)"), language);
        assertTrue(language.contains("Pointers (locked)"), language);

        // The branch tabs sit centred below the hub's; the middle one is Hardware.
        assertTrue(client.gui.screen().mouseClicked(new MouseButtonEvent(240, 35, 0, 0), false));
        // The redrawn frame lists the hardware branch, and Pointers from the language branch is
        // gone.
        String hardware = client.gui.frame(0, 0).print();
        assertTrue(hardware.contains("Faster Motors (within reach)"), hardware);
        assertTrue(!hardware.contains("Pointers"), hardware);
    }
}
