package telretra.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.common.net.Payloads;
import telretra.compat.transport.TelretraPayload;

/**
 * The mod started by the launcher, each start in a JVM of its own, as the mod registers its content
 * once per process.
 */
class TelretraNeoForgeModTest {

    private static final String PROGRAM = """
            #include <telretra/bot.h>
            int main(void) { bot_say("Moving on"); bot_move_forward(); return 0; }
            """;

    @Test
    void aSessionPipedInPlaysTheModAndTheNextStartFindsTheTerminalAndTheProgress(@TempDir Path game) throws Exception {
        String first = start(game, Launcher.class, """
                /telretra missions
                give telretra:terminal
                place 2 64 0
                use 2 64 0
                give telretra:miner
                place 0 64 2
                look
                attack telretra:miner
                look 2
                /telretra start telretra:act1/tunnel
                look 12
                /telretra hint
                /telretra stop
                quit
                """);
        assertTrue(reply(first, "").contains("[chat] Tip:"), first);
        assertTrue(reply(first, "/telretra missions").contains("telretra:act1/tunnel: The Blocked Tunnel"), first);
        assertTrue(reply(first, "use 2 64 0").contains(
                "[payload] telretra:open_editor value=OpenEditor[terminal=BlockPos[x=2, y=64, z=0], path=main.c, files={main.c=#include"), first);
        assertTrue(reply(first, "look").contains("telretra:miner at 0 64 2"), first);
        assertTrue(reply(first, "look 2").contains("1 telretra:miner\n") && !reply(first, "look 2").contains("entity"), first);
        String arena = reply(first, "look 12");
        assertTrue(arena.contains("[look] telretra:arena") && arena.contains("minecraft:dirt") && arena.contains("telretra:miner at"), first);
        assertTrue(reply(first, "/telretra hint").contains("[chat] Hint 1 of 2"), first);
        assertTrue(reply(first, "/telretra stop").contains("[chat] Your mission The Blocked Tunnel has ended."), first);

        String second = start(game, Launcher.class, "use 2 64 0\n");
        assertFalse(reply(second, "").contains("Tip:"), second);
        assertTrue(reply(second, "").contains("done=[telretra:welcome/place_miner]"), second);
        assertTrue(reply(second, "use 2 64 0").contains("telretra:open_editor"), second);
    }

    @Test
    void aCompileAndRunRequestThroughTheModsHandlerMovesTheMinerAndItsProjectIsKept(@TempDir Path game) throws Exception {
        String run = start(game, CompileAndRun.class, "");
        assertTrue(reply(run, "tick 40").contains("[chat] <Bot> Moving on"), run);
        assertTrue(reply(run, "look").contains("telretra:miner at 0 64 1"), run);
        assertTrue(start(game, Launcher.class, "use 2 64 0\n").contains("bot_say(\"Moving on\")"));
    }

    /** Places a terminal and a miner, hands the mod's handler a compile-and-run request as the network does, and lets it run. */
    static final class CompileAndRun {
        public static void main(String[] args) throws Exception {
            Launcher host = new Launcher(Path.of(args[0]));
            for (String line : new String[] {"give telretra:terminal", "place 2 64 0", "give telretra:miner", "place 0 64 2"}) {
                host.run(line);
            }
            NetworkRegistry.deliver(TelretraPayload.of(new Payloads.CompileRequest(new BlockPos(2, 64, 0), "main.c", PROGRAM, true)),
                    true, host.player());
            host.run("tick 40");
            host.run("look");
            host.run("quit");
        }
    }

    /** What {@code main} of {@code type} prints on {@code input} in the game folder, run in a JVM of its own. */
    private static String start(Path game, Class<?> type, String input) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), type.getName(), game.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    /** What the line {@code command} printed; for {@code ""}, what the start printed. */
    private static String reply(String output, String command) {
        int from = command.isEmpty() ? 0 : output.indexOf("> " + command + "\n");
        assertTrue(from >= 0, command + " in " + output);
        int to = output.indexOf("\n> ", from + 1);
        return output.substring(from, to < 0 ? output.length() : to + 1);
    }
}
