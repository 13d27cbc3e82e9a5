/*
 * Loads mission content from a built-in pack root and a datapack path that does not exist. It then
 * builds the mission board and the progress sync data, once for empty progress and once for a
 * player who has finished the first mission. The board shows a mission locked until the missions
 * it requires are done. The sync data opens codex entries by completion or by membership in a
 * given set.
 */
package telretra.common.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.common.progression.BoardData;
import telretra.common.progression.ProgressSyncData;
import telretra.content.ContentId;
import telretra.content.pack.TestPacks;
import telretra.content.progression.PlayerProgress;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;

class LoadedContentTest {

    private static final ContentId TUNNEL = new ContentId("telretra", "act1/tunnel");

    @Test
    void theBoardOpensAMissionOnceTheOnesItRequiresAreDone(@TempDir Path world) {
        MinecraftServer server = new MinecraftServer(world, null);
        // Before any reload, the server's content has no missions.
        assertFalse(LoadedContent.of(server).missionIds().iterator().hasNext());
        // The missing datapacks directory does not stop the reload, and the result becomes what
        // of(server) returns.
        LoadedContent content = LoadedContent.reload(server,
                List.of(TestPacks.BUILTIN_ROOT, world.resolve("datapacks/missing")));
        assertEquals(content, LoadedContent.of(server));
        assertEquals(List.of(TUNNEL, new ContentId("telretra", "act2/wall")), content.missionIds());
        var messages = content.messages(TelretraLocale.EN_US);
        // A key without a message renders as its own value, so missing text shows the key instead
        // of failing.
        Function<MessageKey, String> render = key -> messages.format(key).orElse(key.value());

        // With empty progress the tunnel row is available with 0 stars earned. The second-act
        // mission, which requires the tunnel, stays locked.
        BoardData fresh = BoardData.of(content.missionOrder(), PlayerProgress.empty(), render);
        assertEquals(new BoardData.Row(TUNNEL.toString(), "The Blocked Tunnel", BoardData.State.AVAILABLE, 0, 3),
                fresh.chapters().get(0).rows().get(0));
        assertEquals(BoardData.State.LOCKED, fresh.chapters().get(1).rows().get(0).state());

        // The tunnel record is marked complete and lists two star names, yet both the board row
        // and the sync data count 1 star.
        PlayerProgress done = new PlayerProgress(
                Map.of(TUNNEL, new PlayerProgress.MissionRecord(2, true, Set.of("swift", "unknown"))), null);
        BoardData board = BoardData.of(content.missionOrder(), done, render);
        assertEquals(BoardData.State.COMPLETED, board.chapters().get(0).rows().get(0).state());
        assertEquals(1, board.chapters().get(0).rows().get(0).starsEarned());
        assertEquals(BoardData.State.AVAILABLE, board.chapters().get(1).rows().get(0).state());

        ProgressSyncData sync = ProgressSyncData.of(content.missionOrder(), done, true, false);
        assertEquals(1, sync.stars());
        // A finished mission opens its codex entry, and a codex key opens when it is in the given
        // set. The second-act mission is available but its entry stays closed.
        assertTrue(sync.codex("mission:" + TUNNEL, Set.of()));
        assertTrue(sync.codex("codex:telretra:loops", Set.of("codex:telretra:loops")));
        assertFalse(sync.codex("mission:telretra:act2/wall", Set.of()));
        LoadedContent.forget(server);
    }
}
