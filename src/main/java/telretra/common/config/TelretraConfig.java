package telretra.common.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import telretra.common.TelretraMod;
import telretra.content.runtime.VmWorkers;

/**
 * The server settings, read from {@code config/telretra-server.properties}. A missing file gives
 * the defaults and is written out with them; a missing or malformed setting takes its default.
 *
 * @param watchdogTicks     ticks of full budget without progress before a bot overheats; 0 is off
 * @param workerPoolSize    VM worker threads; 0 takes {@link VmWorkers#DEFAULT_SIZE}
 * @param globalBudgetNanos wall-clock time all bots together may run per server tick
 * @param playtestLogPath   the playtest log under the game directory; empty for none
 * @param maxFileChars      the most characters one project file may hold
 */
public record TelretraConfig(
        boolean storyEnabled,
        boolean blocksEnabled,
        boolean mirrorEnabled,
        int watchdogTicks,
        int workerPoolSize,
        long globalBudgetNanos,
        String playtestLogPath,
        long playtestLogMaxBytes,
        int maxFileChars) {

    /**
     * The defaults are a 200-tick watchdog, the default pool size, 10 ms per tick, a 10 MiB log
     * and 32767 characters.
     */
    public static final TelretraConfig DEFAULTS =
            new TelretraConfig(true, true, true, 200, 0, 10_000_000L, "", 10L * 1024 * 1024, 32767);

    /**
     * Volatile, so a thread reading the settings sees the ones last installed.
     */
    private static volatile TelretraConfig current = DEFAULTS;

    /** The installed settings; the defaults until {@link #install} runs. */
    public static TelretraConfig current() {
        return current;
    }

    public static void install(TelretraConfig config) {
        current = config;
    }

    public int workerPoolSizeOrDefault() {
        // Zero and, when built directly, negative sizes both take the default.
        return workerPoolSize > 0 ? workerPoolSize : VmWorkers.DEFAULT_SIZE;
    }

    /** Reads the file; a missing one is written with the defaults, an unreadable one warns. */
    public static TelretraConfig load(Path file) {
        if (!Files.exists(file)) {
            try {
                // The path is made absolute first, because a bare file name has no parent and
                // createDirectories would be given null.
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.writeString(file, DEFAULTS.text(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                TelretraMod.LOGGER.warn("Cannot write the default settings to {}: {}", file, e.getMessage());
            }
            // The defaults are returned even when writing them failed.
            return DEFAULTS;
        }
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(in);
        } catch (IOException | IllegalArgumentException e) {
            TelretraMod.LOGGER.warn("Cannot read {}, using the defaults: {}", file, e.getMessage());
            return DEFAULTS;
        }
        Setting read = new Setting(file, properties);
        // Each setting falls back on its own, so one bad line keeps the rest.
        return new TelretraConfig(
                read.get("story_enabled", DEFAULTS.storyEnabled, Setting::bool),
                read.get("blocks_enabled", DEFAULTS.blocksEnabled, Setting::bool),
                read.get("mirror_enabled", DEFAULTS.mirrorEnabled, Setting::bool),
                read.get("watchdog_ticks", DEFAULTS.watchdogTicks, Setting::count),
                read.get("worker_pool_size", DEFAULTS.workerPoolSize, Setting::count),
                read.get("global_budget_nanos", DEFAULTS.globalBudgetNanos, Setting::natural),
                read.get("playtest_log", DEFAULTS.playtestLogPath, String::strip),
                read.get("playtest_log_max_bytes", DEFAULTS.playtestLogMaxBytes, Setting::natural),
                read.get("max_file_chars", DEFAULTS.maxFileChars, Setting::count));
    }

    /** The settings in the file's form. */
    private String text() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("story_enabled", storyEnabled);
        values.put("blocks_enabled", blocksEnabled);
        values.put("mirror_enabled", mirrorEnabled);
        values.put("watchdog_ticks", watchdogTicks);
        values.put("worker_pool_size", workerPoolSize);
        values.put("global_budget_nanos", globalBudgetNanos);
        values.put("playtest_log", playtestLogPath);
        values.put("playtest_log_max_bytes", playtestLogMaxBytes);
        values.put("max_file_chars", maxFileChars);
        StringBuilder text = new StringBuilder("# Telretra server settings\n");
        values.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        return text.toString();
    }

    /** One file's settings, each parsed or left at its default with a warning. */
    private record Setting(Path file, Properties properties) {

        <T> T get(String key, T fallback, Function<String, T> parse) {
            // A missing key gives null and takes the default without a warning.
            String text = properties.getProperty(key);
            if (text == null) {
                return fallback;
            }
            try {
                return parse.apply(text.strip());
            } catch (IllegalArgumentException | ArithmeticException e) {
                TelretraMod.LOGGER.warn("{}: {}={} is not valid, using {}", file, key, text, fallback);
                return fallback;
            }
        }

        static boolean bool(String text) {
            // The match is case-sensitive, so "True" is rejected and takes the default.
            return switch (text) {
                case "true" -> true;
                case "false" -> false;
                default -> throw new IllegalArgumentException(text);
            };
        }

        static long natural(String text) {
            long value = Long.parseLong(text);
            if (value < 0) {
                throw new IllegalArgumentException(text);
            }
            return value;
        }

        static int count(String text) {
            // A value above Integer.MAX_VALUE, such as 3000000000, throws here and takes the
            // default.
            return Math.toIntExact(natural(text));
        }
    }
}
