package telretra.content.runtime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The constructors for VM-phase worker pools: bounded, with threads that die with the JVM.
 *
 * <p>This is the factory, so the name of every such thread is fixed in one place.
 */
public final class VmWorkers {

    /** Every VM worker thread's name begins with this. */
    public static final String THREAD_PREFIX = "Telretra-VM-Worker-";

    /** Default pool size: at most four, and no more than the available processors. */
    public static final int DEFAULT_SIZE = Math.min(4, Runtime.getRuntime().availableProcessors());

    private VmWorkers() {}

    /** A fixed pool of {@code size} named daemon threads. */
    public static ExecutorService newPool(int size) {
        // Threads are named with the prefix plus a counter starting at 0, so the first one is the
        // prefix followed by 0. The pool keeps exactly size threads, and the queue has no bound.
        return Executors.newFixedThreadPool(
                size, Thread.ofPlatform().name(THREAD_PREFIX, 0).daemon(true).factory());
    }
}
