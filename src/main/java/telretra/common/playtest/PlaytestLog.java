/*
 * Records playtest events as JSON lines in a file, behind one shared instance that start and stop
 * swap. start opens the file for appending and gives the new log a byte budget of the cap less the
 * file's current size. Each event method funnels into record, which builds an ordered map,
 * serializes it, and writes it only if it fits the remaining budget. Once the budget would be
 * exceeded or a write fails, close drops the writer, so later events on that instance return at
 * once. While nothing is started, the shared instance has no writer and ignores every event.
 */
package telretra.common.playtest;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.debug.DebugOp;
import telretra.content.ContentId;

/**
 * The playtest log: one JSON object a line, appended while the file stays under its size cap.
 * Writing never throws into the game; a failure is logged once and ends the log.
 */
public final class PlaytestLog {

    private static final Gson GSON = new Gson();

    /** The log that records nothing, in place while none is started. */
    private static final PlaytestLog NONE = new PlaytestLog(null, 0L);

    /**
     * Volatile so that a log swapped in by start or stop on one thread is seen by threads calling
     * global() on another.
     */
    private static volatile PlaytestLog global = NONE;

    private @Nullable Writer out;
    /**
     * Can start negative when the file already exceeds the cap, and then the first event closes
     * the log.
     */
    private long bytesLeft;

    private PlaytestLog(@Nullable Writer out, long bytesLeft) {
        this.out = out;
        this.bytesLeft = bytesLeft;
    }

    /** Starts appending to {@code file}, ending any log already open. */
    public static void start(Path file, long maxBytes) {
        // The previous writer is closed first, so if opening the new file fails, the shared log
        // stays the empty one.
        stop();
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // For example, a 1000-byte cap over an existing 400-byte file leaves 600 bytes for
            // this log.
            long size = Files.exists(file) ? Files.size(file) : 0L;
            global = new PlaytestLog(Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND), maxBytes - size);
        } catch (IOException e) {
            TelretraMod.LOGGER.warn("Playtest log {} not started: {}", file, e.getMessage());
        }
    }

    public static void stop() {
        PlaytestLog log = global;
        // Swapped out before closing, so any later global() returns the empty log; a caller still
        // holding the old one finds its writer null and records nothing.
        global = NONE;
        log.close();
    }

    /** The running log, or one that records nothing. */
    public static PlaytestLog global() {
        return global;
    }

    public void sandbox(long tick, UUID player, String event) {
        record(tick, player, "sandbox", event, null, Map.of());
    }

    public void firstRun(long tick, UUID player, @Nullable ContentId mission, String event, Map<String, ?> fields) {
        record(tick, player, "first_run", event, mission, fields);
    }

    public void debug(long tick, UUID player, @Nullable ContentId mission, DebugOp op) {
        record(tick, player, "debug", op.name().toLowerCase(Locale.ROOT), mission, Map.of());
    }

    public void hubOpened(long tick, UUID player) {
        record(tick, player, "hub", "opened", null, Map.of());
    }

    public void questCompleted(long tick, UUID player, ContentId quest) {
        record(tick, player, "quest", "completed", null, Map.of("quest", quest.toString()));
    }

    private synchronized void record(long tick, UUID player, String kind, String event,
            @Nullable ContentId mission, Map<String, ?> fields) {
        // out is null for the empty log and after close, which makes every event a no-op.
        Writer writer = out;
        if (writer == null) {
            return;
        }
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("tick", tick);
        line.put("player", player.toString());
        line.put("kind", kind);
        line.put("event", event);
        if (mission != null) {
            line.put("mission", mission.toString());
        }
        // Caller fields go in last, so a field named like tick or kind replaces that standard
        // value.
        line.putAll(fields);
        String text = GSON.toJson(line) + "\n";
        // The budget counts UTF-8 bytes, including the newline, not characters.
        long bytes = text.getBytes(StandardCharsets.UTF_8).length;
        if (bytes > bytesLeft) {
            TelretraMod.LOGGER.info("Playtest log full; later events are not recorded");
            close();
            return;
        }
        try {
            writer.write(text);
            writer.flush();
            bytesLeft -= bytes;
        } catch (IOException e) {
            TelretraMod.LOGGER.warn("Playtest log stopped: {}", e.getMessage());
            close();
        }
    }

    private synchronized void close() {
        Writer writer = out;
        // Clearing out before closing makes a second close do nothing, and, with both methods
        // synchronized, record never writes to a closed writer.
        out = null;
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                TelretraMod.LOGGER.warn("Playtest log not closed cleanly: {}", e.getMessage());
            }
        }
    }
}
