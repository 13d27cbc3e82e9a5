package telretra.editor.model;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.terminal.Marker;

/**
 * Compiles the edited text in the background and hands the markers back on the client thread.
 * A compile starts from {@link #tick} once the text has rested, one at a time; a result for text
 * that was edited again meanwhile is dropped.
 */
public final class LiveDiagnostics {

    /** How many ticks the text rests before it is compiled. */
    static final int QUIET_TICKS = 5;

    /** The markers last delivered and the text they were computed for. */
    public record Delivered(String text, List<Marker> markers) {}

    private static final AtomicInteger THREADS = new AtomicInteger();

    private final Function<String, List<Marker>> compile;
    private final Executor worker;
    private final Executor clientThread;
    private final Consumer<List<Marker>> deliver;
    private @Nullable String pending;
    private int quiet;
    private boolean running;
    /** Counts edits, so a result can tell whether its text is still the latest. */
    private int edits;
    private @Nullable Delivered last;

    public LiveDiagnostics(Function<String, List<Marker>> compile, Executor worker, Executor clientThread,
            Consumer<List<Marker>> deliver) {
        this.compile = compile;
        this.worker = worker;
        this.clientThread = clientThread;
        this.deliver = deliver;
    }

    /** Named daemon threads, so a running compile never keeps the game from closing. */
    public static ThreadFactory workerThreads() {
        return runnable -> {
            // The counter is shared by every instance, so threads are numbered 1, 2, … across
            // them.
            Thread thread = new Thread(runnable, "telretra-diagnostics-" + THREADS.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /** The text changed; nothing starts before the next ticks. */
    public void edited(String text) {
        pending = text;
        quiet = 0;
        edits++;
    }

    public void tick() {
        String text = pending;
        // ++quiet runs only when text waits and no compile runs. Rest is counted from the last
        // edit or the end of the last compile, and the compile starts on the fifth such tick.
        if (text == null || running || ++quiet < QUIET_TICKS) {
            return;
        }
        // Cleared before the compile starts. An edit during the compile sets it again, and that
        // text compiles after this one finishes.
        pending = null;
        running = true;
        // The edit count at start; finished drops the result if an edit came later.
        int edit = edits;
        try {
            worker.execute(() -> {
                List<Marker> markers = null;
                try {
                    markers = compile.apply(text);
                } catch (RuntimeException e) {
                    TelretraMod.LOGGER.warn("Live diagnostics failed", e);
                }
                List<Marker> found = markers;
                clientThread.execute(() -> finished(text, edit, found));
            });
        } catch (RejectedExecutionException e) {
            // The worker refused the task. running is cleared so a later edit can start a compile.
            running = false;
        }
    }

    private void finished(String text, int edit, @Nullable List<Marker> markers) {
        running = false;
        if (markers != null && edit == edits) {
            // Stored as an unmodifiable copy; deliver and lastDelivered get the same list.
            last = new Delivered(text, List.copyOf(markers));
            deliver.accept(last.markers());
        }
    }

    public Optional<Delivered> lastDelivered() {
        return Optional.ofNullable(last);
    }
}
