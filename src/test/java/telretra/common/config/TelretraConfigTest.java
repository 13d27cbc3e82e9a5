/*
 * Loads the server properties file. Keys that are set are read, while bad or absent keys take
 * DEFAULTS. A missing file is created holding the defaults.
 */
package telretra.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TelretraConfigTest {

    @Test
    void readsSettingsAndFallsBackForMissingOrBadOnes(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("telretra-server.properties");
        // Only three keys are given. watchdog_ticks is negative, and the budget and blocks
        // settings are absent.
        Files.writeString(file, "story_enabled=false\nwatchdog_ticks=-3\nplaytest_log=logs/play.jsonl\n");
        TelretraConfig config = TelretraConfig.load(file);
        assertFalse(config.storyEnabled());
        assertEquals("logs/play.jsonl", config.playtestLogPath());
        // A negative count and an absent key both take their defaults.
        assertEquals(TelretraConfig.DEFAULTS.watchdogTicks(), config.watchdogTicks());
        assertEquals(TelretraConfig.DEFAULTS.globalBudgetNanos(), config.globalBudgetNanos());
        // blocks_enabled is absent from the file and reads as true.
        assertTrue(config.blocksEnabled());
    }

    @Test
    void aMissingFileGivesTheDefaultsAndIsWrittenOut(@TempDir Path dir) {
        Path file = dir.resolve("config").resolve("telretra-server.properties");
        // Neither the file nor its config directory exists yet, yet loading still returns DEFAULTS
        // and writes the file.
        assertEquals(TelretraConfig.DEFAULTS, TelretraConfig.load(file));
        assertTrue(Files.exists(file));
        // Reading the written file back gives DEFAULTS again, so what is written round-trips.
        assertEquals(TelretraConfig.DEFAULTS, TelretraConfig.load(file));
    }
}
