/*
 * Runs the mod's launcher in a separate JVM per start, pipes a scripted session into its standard
 * input and checks the text it prints on standard output. start returns everything one run
 * printed, and reply cuts out the part that follows one command's prompt echo, "> " plus the
 * command. Each test starts twice on the same temporary game folder. The first run plays and
 * changes the game. The later run only reads, so its checks pass only if the first run's progress
 * or project is still in that folder.
 */
package telretra.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mod started by the launcher, each start in a JVM of its own, as the mod registers its content
 * once per process.
 */
class TelretraNeoForgeModTest {

    /**
     * The first run fails to place a workshop, installs a module, completes a quest, and starts,
     * hints and stops a mission. The second run only presses keys and looks, and must still see
     * two quests done and the placed miner.
     */
    @Test
    void aSessionPipedInPlaysTheModAndTheNextStartKeepsTheProgress(@TempDir Path game) throws Exception {
        // Each line of the text block is one command to the game. reply later finds a command's
        // output by the prompt echo "> " plus that exact line, so the checks below must spell
        // commands exactly as written here.
        String first = start(game, Launcher.class, """
                /telretra missions
                give telretra:workshop_beacon
                place 3 64 3
                give telretra:terminal
                place 2 64 0
                use 2 64 0
                screen
                give telretra:miner
                place 0 64 2
                give telretra:code_scroll
                useitem
                look
                give telretra:builder_module
                interact telretra:miner
                attack telretra:miner
                look 2
                /telretra start telretra:act1/tunnel
                look 12
                /telretra hint
                /telretra stop
                quit
                """);
        // The empty command selects what was printed before the first prompt, which is where the
        // start-up tip must appear.
        assertTrue(reply(first, "").contains("[chat] Tip: press K to open"), first);
        assertTrue(reply(first, "useitem").contains("[chat] Quest complete: Ancient Knowledge"), first);
        assertTrue(reply(first, "/telretra missions").contains("telretra:act1/tunnel: The Blocked Tunnel"), first);
        // Both checks read the reply to the first "place 3 64 3": the chat line and the FAIL
        // result must come from that same command.
        assertTrue(reply(first, "place 3 64 3").contains("[chat] The workshop does not fit here")
                && reply(first, "place 3 64 3").contains("[result] FAIL"), first);
        assertTrue(reply(first, "screen").contains("[screen] main.c  New file"), first);
        assertTrue(reply(first, "look").contains("telretra:miner at 0 64 2"), first);
        assertTrue(reply(first, "interact telretra:miner").contains("[chat] Installed Builder Module."), first);
        // The newline after the id keeps a longer id that begins with telretra:miner from
        // satisfying the check. It works because a reply always ends with the newline before the
        // next prompt.
        assertTrue(reply(first, "look 2").contains("1 telretra:miner\n") && !reply(first, "look 2").contains("entity"), first);
        // The reply to "look 12" is fetched once because three separate checks read it: the arena,
        // its dirt and the miner inside it.
        String arena = reply(first, "look 12");
        assertTrue(arena.contains("[look] telretra:arena") && arena.contains("minecraft:dirt") && arena.contains("telretra:miner at"), first);
        assertTrue(reply(first, "/telretra hint").contains("[chat] Hint 1 of 2"), first);
        assertTrue(reply(first, "/telretra stop").contains("[chat] Your mission The Blocked Tunnel has ended."), first);

        // This script has no quit line. start closes standard input after the last line, and the
        // game must then end on its own with exit code 0, or start fails the test.
        String second = start(game, Launcher.class, "key k\ntick\nscreen\nlook 0\n");
        assertFalse(reply(second, "").contains("Tip:"), second);
        assertTrue(reply(second, "screen").contains("2 of 6 quests done"), second);
        assertTrue(reply(second, "look 0").contains("1 telretra:miner\n"), second);
    }

    /**
     * The player builds, places a miner with stone in front of it, and runs a program that prints,
     * moves and digs. The player then saves a file with a stray character, fixes it and runs it
     * again with a breakpoint. After that the player plays the tunnel mission through the hub. A
     * third start must still show the program and the miner where it stopped.
     */
    @Test
    void thePlayerWritesRunsAndDebugsAProgramPlaysAMissionAndTheNextStartKeepsTheProject(@TempDir Path game) throws Exception {
        // In the Java text block, \\n becomes a backslash and an n. The game therefore receives
        // the C escape sequence inside printf's string rather than a line break.
        String out = start(game, Launcher.class, """
                give telretra:construction_beacon
                place -3 64 -3
                give telretra:terminal
                place 2 64 0
                give telretra:miner
                place 0 64 4
                give minecraft:stone
                place 0 64 2
                use 2 64 0
                key ctrl+b
                key ctrl+b
                key ctrl+a
                type #include <telretra/bot.h>
                key enter
                type #include <stdio.h>
                key enter
                type int main(void) { printf("Digging in\\n"); bot_move_forward(); bot_dig(); return 0; }
                key f5
                tick 40
                screen
                look 4
                key home
                type x
                key ctrl+s
                screen
                key backspace
                key ctrl+s
                key f9
                key f5
                tick 5
                screen
                close
                key k
                tick
                key ctrl+1
                key enter
                tick
                use -1 65 1
                key ctrl+a
                type #include <telretra/bot.h>
                key enter
                type int main(void) { bot_move_forward(); bot_dig(); bot_move_forward(); bot_dig(); bot_move_forward(); bot_move_forward(); bot_move_forward(); return 0; }
                key f5
                tick 60
                screen
                /telretra stop
                quit
                """);
        // "tick 40" occurs only once, so this is the reply to the first program run: moving
        // forward one block and digging the stone changes one block.
        assertTrue(reply(out, "tick 40").contains("1 block(s) changed"), out);
        // reply finds only the first prompt of a command. "screen" appears three times, so this
        // check reads the screen right after the first run.
        assertTrue(reply(out, "screen").contains("[screen] Digging in\n"), out);
        // The miner starts at 0 64 4 and ends at 0 64 3 after moving forward once, and the stone
        // at 0 64 2 must be gone from the look output.
        assertTrue(reply(out, "look 4").contains("telretra:miner at 0 64 3") && !reply(out, "look 4").contains("stone"), out);
        assertTrue(reply(out, "key ctrl+s").contains("main.c:3:1: error:"), out);
        // These two checks search the whole output rather than one reply, because the screens they
        // expect are the second and third "screen" commands, which reply cannot reach.
        assertTrue(out.contains("[screen] x  3  xint main"), out);
        assertTrue(out.contains("[screen] ▶  3  int main"), out);
        // The hub's key, its board's first row, and the mission's terminal lead to the report.
        assertTrue(out.contains("[screen] Mission passed: The Blocked Tunnel"), out);
        // The third start has no quit line either, and only opens the terminal, shows the screen
        // and looks. Its input ends after these lines.
        String next = start(game, Launcher.class, "use 2 64 0\nscreen\nlook 4\n");
        // The doubled backslash in this Java literal matches a backslash and n in the saved
        // source. Without it, the check would look for an actual line break.
        assertTrue(next.contains("printf(\"Digging in\\n\"); bot_move_forward();") && !next.contains("No bot is linked"), next);
        assertTrue(reply(next, "look 4").contains("telretra:miner at 0 64 3"), next);
    }

    /** What {@code main} of {@code type} prints on {@code input} in the game folder, run in a JVM of its own. */
    private static String start(Path game, Class<?> type, String input) throws IOException, InterruptedException {
        // The same java executable and class path as the test's own JVM are used, so the launcher
        // and the mod load from here. The class name and the game folder are main's arguments.
        // Standard error is thrown away, so only standard output reaches the checks.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), type.getName(), game.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Closing the stream after writing gives the game end of input once the script's last line
        // has been read.
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // readAllBytes returns only when the child closes its standard output. The exit code is
        // therefore checked after all output has been collected.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test, with the whole output as the failure message.
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    /** What the line {@code command} printed; for {@code ""}, what the start printed. */
    private static String reply(String output, String command) {
        // With output "tip\n> look\nA\n> quit\n", reply(output, "look") finds from = 4 and then to
        // = 12. It returns "> look\nA\n". For "" it takes from = 0 and returns "tip\n".
        int from = command.isEmpty() ? 0 : output.indexOf("> " + command + "\n");
        // A command that was never echoed fails here, and the message names the command and shows
        // the whole output.
        assertTrue(from >= 0, command + " in " + output);
        // Searching from from + 1 skips a prompt that starts exactly at from. Cutting at to + 1
        // keeps the newline that ends the reply's last line.
        int to = output.indexOf("\n> ", from + 1);
        // When no later prompt exists, the reply runs to the end of the output.
        return output.substring(from, to < 0 ? output.length() : to + 1);
    }
}
