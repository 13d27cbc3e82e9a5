/*
 * Checks WallClockBudget against a fake clock that each slice moves 10 forward, with a budget of
 * 25 per tick and a single-thread pool.
 */
package telretra.common.automaton;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class WallClockBudgetTest {

    @Test
    void slicesStartingAfterTheTicksTimeIsSpentWaitForTheNextTick() {
        AtomicLong now = new AtomicLong();
        ExecutorService pool = Executors.newSingleThreadExecutor();
        WallClockBudget budget = new WallClockBudget(25, now::get, pool);
        List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
        List<Runnable> slices = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            int slice = i;
            slices.add(() -> {
                ran.add(slice);
                now.addAndGet(10);
            });
        }
        // Slices start at 0, 10 and 20, all under 25. The fourth would start at 30, so it waits.
        budget.runSlices(slices);
        assertEquals(List.of(0, 1, 2), ran);
        // This tick's time is already spent, so a second call runs nothing.
        budget.runSlices(slices);
        assertEquals(3, ran.size());
        // endTick opens a new tick, and the slice that waited then runs.
        budget.endTick();
        budget.runSlices(slices.subList(3, 4));
        assertEquals(List.of(0, 1, 2, 3), ran);
        pool.shutdownNow();
    }
}
