package telretra.common.automaton;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.LongSupplier;

import telretra.content.runtime.SliceBudget;

/**
 * The wall-clock time one server tick lets the VM slices of all its levels run, spread over the
 * worker pool. A slice that would start after the tick's time is spent is skipped, and its
 * automaton waits for the next tick. Server thread only.
 */
public final class WallClockBudget implements SliceBudget {

	private final long globalBudgetNanos;
	private final LongSupplier clock;
	private final ExecutorService pool;
	/** Time spent on slices since the window opened. */
	private long spent;

	public WallClockBudget(long globalBudgetNanos, LongSupplier clock, ExecutorService pool) {
		this.globalBudgetNanos = globalBudgetNanos;
		this.clock = clock;
		this.pool = pool;
	}

	@Override
	public void runSlices(List<Runnable> slices) {
		long start = clock.getAsLong();
		// Once spent reaches the budget, left is zero or less and every slice in this call is
		// skipped.
		long left = globalBudgetNanos - spent;
		// Checked as each slice starts, so slices queued behind a long one can still be skipped.
		List<Runnable> timed = slices.stream().<Runnable>map(slice -> () -> {
			if (clock.getAsLong() - start < left) {
				slice.run();
			}
		}).toList();
		try {
			// invokeAll blocks until every slice finishes or is skipped.
			pool.invokeAll(timed.stream().map(Executors::callable).toList());
		} catch (RejectedExecutionException e) {
			// A pool shut down with its server: the last slices run here.
			timed.forEach(Runnable::run);
		} catch (InterruptedException e) {
			// On interrupt, invokeAll cancels the unfinished slices and the interrupt flag is
			// restored for the caller.
			Thread.currentThread().interrupt();
		}
		// This adds the wall time of the whole batch, not the sum of the slices. With a 10 ms
		// budget, a 6 ms call leaves 4 ms for the rest of the tick.
		spent += clock.getAsLong() - start;
	}

	/** Opens the next tick's window; called once per server tick. */
	public void endTick() {
		spent = 0;
	}
}
