// Plain stand-in for the host's Util.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

public final class Util {
	private Util() {}

	/** A monotonic clock in milliseconds. */
	public static long getMillis() { return System.nanoTime() / 1_000_000; }

	/** Daemon workers for work off the game thread. */
	public static ExecutorService backgroundExecutor() { return ForkJoinPool.commonPool(); }
}
